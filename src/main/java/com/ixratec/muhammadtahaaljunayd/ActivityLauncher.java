/*
 * Wraps one startActivity call in a Runnable. The activity and intent are fixed at construction,
 * and the launch happens only when run() is called, on whatever thread calls it.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.Activity;
import android.content.Intent;

/** Starts an intent from an activity when run, e.g. once an interstitial ad has closed. */
public class ActivityLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
