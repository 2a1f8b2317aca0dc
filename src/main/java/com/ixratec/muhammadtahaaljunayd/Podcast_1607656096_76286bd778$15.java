package com.ixratec.muhammadtahaaljunayd;

/**
 * Listener tied to one item, so resolved metadata is always shown for the item that was requested.
 */
final class Podcast_1607656096_76286bd778$15 implements ProgressBarHelper.Callback {
    final Podcast_1607656096_76286bd778 this$0;
    final AudioItem val$item;

    Podcast_1607656096_76286bd778$15(Podcast_1607656096_76286bd778 podcast, AudioItem audioItem) {
        this.this$0 = podcast;
        this.val$item = audioItem;
    }

    @Override
    public final void onComplete(TrackMetadata result) {
        this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onResponse(String aHtml, int focusChange) {
        // Only ShoutcastInfoTask.BAD_RESPONSE (-3) and NO_RESPONSE (-1) record the stream uri;
        // other codes leave lastBadHtml unchanged.
        if (focusChange == -3 || focusChange == -1) {
            this$0.lastBadHtml = aHtml;
        }
    }
}
