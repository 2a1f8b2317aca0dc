/*
 * Hooks and loadAd have empty bodies; showAdThen calls then.run() on the caller's thread before
 * returning.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which cannot be had here. It shows no ad: an ad slot stays
 * empty and an interstitial is skipped, so the continuation runs at once.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void onActivityCreate(Activity activity) {
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityDestroy(Activity activity) {
    }

    /** Would reset the ad pacing when a screen comes back; there is none to reset. */
    public static void onActivityRestart() {
    }

    /** Would show an interstitial first; with no ad, runs the continuation directly. */
    public static void showAdThen(Activity activity, Runnable then) {
        then.run();
    }

    /** Would fill the slot with a content ad; the slot stays empty. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }
}
