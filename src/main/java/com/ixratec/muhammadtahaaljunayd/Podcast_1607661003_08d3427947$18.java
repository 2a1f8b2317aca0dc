package com.ixratec.muhammadtahaaljunayd;

import android.widget.Toast;

final class Podcast_1607661003_08d3427947$18 implements Runnable
{
    final Podcast_1607661003_08d3427947 podcast;

    Podcast_1607661003_08d3427947$18(Podcast_1607661003_08d3427947 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
