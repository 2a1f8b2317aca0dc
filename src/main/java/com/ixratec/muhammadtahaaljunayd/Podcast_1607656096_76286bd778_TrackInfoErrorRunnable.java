/*
 * Ends a track info request that has nothing to show: it discards the progress dialog and raises a
 * long toast with unable_to_get_track_info, leaving every track info field untouched.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and reports the error in a toast.
 */
final class Podcast_1607656096_76286bd778_TrackInfoErrorRunnable implements Runnable {
    final Podcast_1607656096_76286bd778 podcast;

    Podcast_1607656096_76286bd778_TrackInfoErrorRunnable(Podcast_1607656096_76286bd778 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast_1607656096_76286bd778.TRACK_INFO_PROGRESS_DIALOG);
        Toast.makeText(podcast, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
