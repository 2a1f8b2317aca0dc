/*
 * Ends a lookup that produced no result for one item. It removes the progress dialog and clears
 * currentTask and pendingItem so the lookup counts as finished. The track info dialog then shows
 * only what the item itself holds.
 */
package com.ixratec.muhammadtahaaljunayd;

/**
 * Fallback that shows the track info dialog with only the item's title and description; every
 * other track field is blanked.
 */
final class Podcast_1607656143_d167d48e28_TrackInfoFallbackRunnable implements Runnable {
    final Podcast_1607656143_d167d48e28 podcast;
    final AudioItem item;

    Podcast_1607656143_d167d48e28_TrackInfoFallbackRunnable(Podcast_1607656143_d167d48e28 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast_1607656143_d167d48e28.TRACK_INFO_PROGRESS_DIALOG);
        podcast.currentTask = null;
        podcast.pendingItem = null;
        // Scroll is reset so the dialog opens at the top, not where an earlier item left it.
        podcast.trackInfoScrollY = 0;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.showingTrackInfo = true;
        // The flag is set before the dialog is shown.
        podcast.showDialog(Podcast_1607656143_d167d48e28.TRACK_INFO_DIALOG);
    }
}
