package com.ixratec.muhammadtahaaljunayd;

/**
 * Fills the track-info fields for item from the returned tags and shows dialog 2 after removing
 * dialog 3.
 */
final class Podcast_1607661003_08d3427947$16 implements TrackInfoCallback
{
    final Podcast_1607661003_08d3427947 podcast;
    final AudioItem item;

    Podcast_1607661003_08d3427947$16(Podcast_1607661003_08d3427947 paramPodcast, AudioItem paramAudioItem) {
        podcast = paramPodcast;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        podcast.removeDialog(3);
        Podcast_1607661003_08d3427947.access$4700(podcast);
        podcast.infoTitle = item.title;
        if (paramTrackInfo != null)
        {
            podcast.infoArtist = paramTrackInfo.artist;
            podcast.infoAlbum = paramTrackInfo.album;
            podcast.infoGenre = paramTrackInfo.genre;
        }
        else {
            podcast.infoArtist = "";
            podcast.infoAlbum = "";
            podcast.infoGenre = "";
        }
        podcast.infoComment = "";
        podcast.infoPath = item.path;
        Podcast_1607661003_08d3427947.access$4500(podcast);
        podcast.showingTrackInfo = true;
        Podcast_1607661003_08d3427947.access$4900(podcast);
        podcast.showDialog(2);
    }
}
