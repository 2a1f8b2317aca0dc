/*
 * Saves a registered in-memory cache map on request. The intent names both the map and the file,
 * and the work runs on the IntentService worker thread, which handles requests one at a time. A
 * local broadcast tells the requester how it went. The notification builder is shared with
 * AudioCacheUpdater.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.findCache) to the app file of
 * that name, then broadcasts SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    static final String SavedAction = "com.ixratec.muhammadtahaaljunayd.AudioCacheSaver.broadcast.SAVED";
    static final String ErrorAction = "com.ixratec.muhammadtahaaljunayd.AudioCacheSaver.broadcast.ERROR";
    static final String FilenameExtraKey = "com.ixratec.muhammadtahaaljunayd.extra.FILENAME";

    public AudioCacheSaver() { super("AudioCacheSaver"); }

    /** Started through startForegroundService, so it runs in the foreground while it writes. */
    @Override
    public void onCreate() {
        super.onCreate();
        // Done before any intent is handled, as a service begun with startForegroundService must
        // call startForeground shortly after it starts.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
    }

    static Notification buildNotification(final Context context) {
        // Uses the "audio_cache" channel id. The notification is ongoing, so the user cannot swipe
        // it away while the write runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_updating_downloads))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(FilenameExtraKey);
        final AudioCacheMap cache = AudioCacheService.findCache(filename);
        // ERROR is the default and becomes SAVED only after writeTo returns, so a missing map and
        // a failed write are reported the same way.
        String action = ErrorAction;
        if (cache != null) {
            try {
                // The same app-private path AudioCacheLoader reads, so a saved file loads back
                // under the same name.
                cache.writeTo(getFileStreamPath(filename));
                action = SavedAction;
            } catch (IOException | JSONException e) {
                // reported as ERROR
            }
        }
        final Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(FilenameExtraKey, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
