/*
 * Failure ending of a track-info lookup: it removes the progress dialog and shows a long toast,
 * setting no track-info field and leaving infoTask and pendingItem as they were.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.widget.Toast;

final class Podcast_1607661003_08d3427947_TrackInfoErrorRunnable implements Runnable
{
    final Podcast_1607661003_08d3427947 podcast;

    Podcast_1607661003_08d3427947_TrackInfoErrorRunnable(Podcast_1607661003_08d3427947 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast_1607661003_08d3427947.PROGRESS_DIALOG_TRACK_INFO);
        // Dialog 3 is closed first.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
