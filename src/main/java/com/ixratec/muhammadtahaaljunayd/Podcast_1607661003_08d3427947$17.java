package com.ixratec.muhammadtahaaljunayd;

/**
 * Fallback that shows dialog 2 with only the item's title and path; artist, album, genre and
 * comment are left blank.
 */
final class Podcast_1607661003_08d3427947$17 implements Runnable
{
    final Podcast_1607661003_08d3427947 podcast;
    final AudioItem item;

    Podcast_1607661003_08d3427947$17(Podcast_1607661003_08d3427947 paramPodcast, AudioItem paramAudioItem) {
        podcast = paramPodcast;
        item = paramAudioItem;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast_1607661003_08d3427947.access$4700(podcast);
        Podcast_1607661003_08d3427947.access$4900(podcast);
        podcast.infoTitle = item.title;
        podcast.infoArtist = "";
        podcast.infoAlbum = "";
        podcast.infoGenre = "";
        podcast.infoComment = "";
        podcast.infoPath = item.path;
        Podcast_1607661003_08d3427947.access$4500(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
