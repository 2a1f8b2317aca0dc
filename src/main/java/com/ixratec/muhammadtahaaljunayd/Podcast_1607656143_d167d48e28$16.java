package com.ixratec.muhammadtahaaljunayd;

/**
 * Fills the track info fields for one item and then shows dialog 2 in place of dialog 3.
 */
final class Podcast_1607656143_d167d48e28$16 implements InfoCallback {
    final Podcast_1607656143_d167d48e28 this$0;
    final AudioItem val$item;

    Podcast_1607656143_d167d48e28$16(Podcast_1607656143_d167d48e28 podcast, AudioItem audioItem) {
        this.this$0 = podcast;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        // The lookup is over, so saved state no longer asks to resume it.
        this$0.currentTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo blanks artist, album and year, so stale values from an earlier item are
        // not shown.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        // The fields are set before the dialog is prepared and shown, so the dialog reads the
        // final values, scrolled to the top.
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
    }
}
