/*
 * Ends a track-info lookup for one item: it removes PROGRESS_DIALOG_TRACK_INFO and clears infoTask
 * and pendingItem. It fills title and description from the item and artist, album and year from
 * info, then shows SHOW_DIALOG_TRACK_INFO.
 */
package com.ixratec.muhammadtahaaljunayd;

/**
 * Fills the track-info fields for item from the returned tags and shows dialog 2 after removing
 * dialog 3.
 */
final class Podcast_1607661003_08d3427947_TrackInfoDialogCallback implements InfoCallback
{
    final Podcast_1607661003_08d3427947 podcast;
    final AudioItem item;

    Podcast_1607661003_08d3427947_TrackInfoDialogCallback(Podcast_1607661003_08d3427947 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        podcast.removeDialog(Podcast_1607661003_08d3427947.PROGRESS_DIALOG_TRACK_INFO);
        // The lookup is over, so saved state no longer asks to resume it.
        podcast.infoTask = null;
        podcast.pendingItem = null;
        podcast.trackInfoTitle = item.title;
        // A null info blanks artist, album and year, so values from an earlier item do not linger.
        if (info != null)
        {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        }
        else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Only artist, album and year come from info, so the stream-status field is blanked.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.showingTrackInfo = true;
        podcast.trackInfoScrollY = 0;
        podcast.showDialog(Podcast_1607661003_08d3427947.SHOW_DIALOG_TRACK_INFO);
    }
}
