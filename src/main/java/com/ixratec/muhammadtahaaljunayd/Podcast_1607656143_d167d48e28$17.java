package com.ixratec.muhammadtahaaljunayd;

/**
 * Fallback that shows dialog 2 with only the item's title and description; every other track field
 * is blanked.
 */
final class Podcast_1607656143_d167d48e28$17 implements Runnable {
    final Podcast_1607656143_d167d48e28 this$0;
    final AudioItem val$item;

    Podcast_1607656143_d167d48e28$17(Podcast_1607656143_d167d48e28 podcast, AudioItem audioItem) {
        this.this$0 = podcast;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = this.val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        this$0.showingTrackInfo = true;
        // The flag is set before the dialog is shown.
        this$0.showDialog(2);
    }
}
