/*
 * Links one AudioItem to the Audio76359 screen for a stream status lookup. Finished metadata is
 * shown against that item, and a failed query records the stream uri on the screen.
 */
package com.ixratec.muhammadtahaaljunayd;

/**
 * Passes a live stream's status for one AudioItem to the activity.
 */
final class Audio76359_TrackMetadataListener implements TrackInfoTask.Callback {

    final AudioItem item;
    final Audio76359 activity;

    Audio76359_TrackMetadataListener(Audio76359 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onComplete(TrackMetadata metadata) {
        // Passes the item captured at construction, whatever the screen is showing now.
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onResponse(String uri, int code) {
        // Only a failed status query stores the stream uri in lastBadStreamUri; other codes leave it unchanged.
        if (code == ShoutcastInfoTask.BAD_RESPONSE || code == ShoutcastInfoTask.NO_RESPONSE) {
            activity.lastBadStreamUri = uri;
        }
    }
}
