/*
 * Answers connectivity and storage questions from one static context. init stores it,
 * activeNetwork asks ConnectivityManager for the current network, and the two connection checks
 * build on that. The storage checks read Environment and the context's folders.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * Network and storage state for the download cache. AudioCacheService hands it the application
 * context when it is created; before that it answers "not connected".
 */
public final class NetworkState {

    private static Context appContext;

    private NetworkState() { }

    /**
     * Keeping the application context rather than the caller's means the static field holds no
     * service or screen alive.
     */
    static void init(final Context context) { appContext = context.getApplicationContext(); }

    private static NetworkInfo activeNetwork() {
        if (appContext == null) { return null; }
        final ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected() {
        final NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        final NetworkInfo info = activeNetwork();
        // A connected network of another type, such as mobile data, gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isExternalStorageAvailable() {
        // Only MEDIA_MOUNTED counts; a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The app's external files folder, or its internal one when there is none. */
    static File getStorageFolder() {
        final File external = appContext.getExternalFilesDir(null);
        return external != null ? external : appContext.getFilesDir();
    }
}
