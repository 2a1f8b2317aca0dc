/*
 * Receives the outcome of a track info lookup for one audio item and writes it into the podcast
 * screen's track info fields, then replaces the progress dialog with the info dialog. The item is
 * fixed at construction, so the title and description always come from the requested item,
 * whatever trackInfo holds.
 */
package com.ixratec.muhammadtahaaljunayd;

/**
 * Fills the track info fields for one item and then shows dialog 2 in place of dialog 3.
 */
final class Podcast_1607656096_76286bd778_TrackInfoDialogCallback implements InfoCallback {
    final Podcast_1607656096_76286bd778 podcast;
    final AudioItem item;

    Podcast_1607656096_76286bd778_TrackInfoDialogCallback(Podcast_1607656096_76286bd778 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // removeDialog discards the progress dialog instead of hiding it, so the next lookup gets
        // a newly created one.
        podcast.removeDialog(Podcast_1607656096_76286bd778.TRACK_INFO_PROGRESS_DIALOG);
        // The lookup is over, so saved state no longer asks to resume it.
        podcast.currentTask = null;
        podcast.pendingItem = null;
        podcast.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so stale values from an earlier item are
        // not shown.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // This path never has stream status, so that field is always blanked.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The fields are set before the dialog is prepared and shown, so the dialog reads the
        // final values, scrolled to the top.
        podcast.showingTrackInfo = true;
        podcast.trackInfoScrollY = 0;
        podcast.showDialog(Podcast_1607656096_76286bd778.TRACK_INFO_DIALOG);
    }
}
