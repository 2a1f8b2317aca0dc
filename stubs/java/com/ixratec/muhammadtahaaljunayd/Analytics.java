/*
 * Logs at debug priority through android.util.Log and returns.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.util.Log;

/**
 * Stand-in for the analytics service, which cannot be had here. It sends nothing and only
 * writes each screen view and event to the log.
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logScreenView(String type, String title) {
        Log.d(TAG, "screen " + type + ": " + title);
    }

    public static void logEvent(String category, String action, String label) {
        Log.d(TAG, "event " + category + "/" + action + ": " + label);
    }
}
