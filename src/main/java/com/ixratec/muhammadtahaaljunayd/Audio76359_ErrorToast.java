package com.ixratec.muhammadtahaaljunayd;

import android.widget.Toast;

final class Audio76359_ErrorToast implements Runnable {

    final Audio76359 activity;

    Audio76359_ErrorToast(Audio76359 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed before the toast; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
