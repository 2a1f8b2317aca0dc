package com.ixratec.muhammadtahaaljunayd;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and reports the error in a toast.
 */
final class Podcast_1607656096_76286bd778$18 implements Runnable {
    final Podcast_1607656096_76286bd778 podcast;

    Podcast_1607656096_76286bd778$18(Podcast_1607656096_76286bd778 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
