/*
 * Ends a lookup that produced no result for one item. It removes the progress dialog, clears
 * infoTask and pendingItem so the lookup counts as finished, and resets the scroll. It then shows
 * the track info dialog from the item's own title and description.
 */
package com.ixratec.muhammadtahaaljunayd;

/**
 * Fallback that shows dialog 2 with only the item's title and description; artist, album, year
 * and stream status are left blank.
 */
final class Podcast_1607661003_08d3427947_TrackInfoFallbackRunnable implements Runnable
{
    final Podcast_1607661003_08d3427947 podcast;
    final AudioItem item;

    Podcast_1607661003_08d3427947_TrackInfoFallbackRunnable(Podcast_1607661003_08d3427947 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast_1607661003_08d3427947.PROGRESS_DIALOG_TRACK_INFO);
        podcast.infoTask = null;
        podcast.pendingItem = null;
        podcast.trackInfoScrollY = 0;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Set before showDialog, so the flag is already true when the dialog is built.
        podcast.showingTrackInfo = true;
        podcast.showDialog(Podcast_1607661003_08d3427947.SHOW_DIALOG_TRACK_INFO);
    }
}
