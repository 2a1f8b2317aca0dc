/*
 * Removes the track-info waiting dialog and shows a long toast saying track info could not be
 * fetched. Toast needs a Looper thread, so run it on the UI thread.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.widget.Toast;

final class Audio76359_ErrorToast implements Runnable {

    final Audio76359 activity;

    Audio76359_ErrorToast(Audio76359 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio76359.GET_TRACK_INFO_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
