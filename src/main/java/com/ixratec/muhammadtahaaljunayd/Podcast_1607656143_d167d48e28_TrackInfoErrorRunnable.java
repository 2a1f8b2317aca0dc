/*
 * Ends a failed track-info lookup. Unlike the other endings, it sets no track-info field and
 * leaves currentTask and pendingItem as they were.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.widget.Toast;

/**
 * Failure path: removes the progress dialog and reports the error in a toast.
 */
final class Podcast_1607656143_d167d48e28_TrackInfoErrorRunnable implements Runnable {
    final Podcast_1607656143_d167d48e28 podcast;

    Podcast_1607656143_d167d48e28_TrackInfoErrorRunnable(Podcast_1607656143_d167d48e28 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast_1607656143_d167d48e28.TRACK_INFO_PROGRESS_DIALOG);
        Toast.makeText(podcast, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
