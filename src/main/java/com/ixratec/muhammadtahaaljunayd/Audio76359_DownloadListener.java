package com.ixratec.muhammadtahaaljunayd;

/**
 * Passes download callbacks for one AudioItem to the activity.
 */
final class Audio76359_DownloadListener implements ProgressBarHelper.Callback {

    final AudioItem item;
    final Audio76359 activity;

    Audio76359_DownloadListener(Audio76359 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onComplete(TrackMetadata trackmetadata) {
        activity.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onResponse(String html, int code) {
        // Only codes -3 and -1 store the stream uri in lastHtml; other codes leave it unchanged.
        if (code == -3 || code == -1) {
            activity.lastHtml = html;
        }
    }
}
