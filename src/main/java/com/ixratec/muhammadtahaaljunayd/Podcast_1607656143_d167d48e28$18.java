package com.ixratec.muhammadtahaaljunayd;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and reports the error in a toast.
 */
final class Podcast_1607656143_d167d48e28$18 implements Runnable {
    final Podcast_1607656143_d167d48e28 this$0;

    Podcast_1607656143_d167d48e28$18(Podcast_1607656143_d167d48e28 podcast) {
        this.this$0 = podcast;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info,
                1).show();
    }
}
