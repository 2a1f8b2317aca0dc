/*
 * Loads a saved cache file on the IntentService worker thread, then switches to the main thread to
 * register the parsed map and announce it. Every outcome is reported by a local broadcast of one
 * reply intent, whose action records what happened.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app file named FILENAME into a new cache map, registers it under that name
 * (AudioCacheService.registerCache) and broadcasts LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it cannot be read. MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService {

    static final String LoadedAction = "com.ixratec.muhammadtahaaljunayd.AudioCacheLoader.broadcast.LOADED";
    static final String FileNotFoundAction = "com.ixratec.muhammadtahaaljunayd.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String ErrorAction = "com.ixratec.muhammadtahaaljunayd.AudioCacheLoader.broadcast.ERROR";
    static final String MergeAndDeleteExtraKey = "com.ixratec.muhammadtahaaljunayd.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() { super("AudioCacheLoader"); }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The filename extra uses AudioCacheSaver's key, so load and save requests are built the
        // same way. It also names the app-private file read below.
        final String filename = intent.getStringExtra(AudioCacheSaver.FilenameExtraKey);
        final Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheSaver.FilenameExtraKey, filename);
        // Echoed as false when the request does not carry it.
        reply.putExtra(MergeAndDeleteExtraKey, intent.getBooleanExtra(MergeAndDeleteExtraKey, false));

        final File file = getFileStreamPath(filename);
        if (!file.exists()) {
            reply.setAction(FileNotFoundAction);
            // Sent straight from the worker thread, since there is no map to register.
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
            return;
        }
        try {
            // Parsing happens here, off the main thread. A file with more entries than the default
            // capacity keeps only the most recent ones, as AudioCacheMap.fromJson inserts them in
            // order.
            final AudioCacheMap cache = AudioCacheMap.readFrom(file, AudioCacheService.defaultCapacity());
            reply.setAction(LoadedAction);
            // registered on the main thread, where the service looks it up on LOADED
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AudioCacheService.registerCache(filename, cache);
                    // Sent only after registerCache, in the same main-thread task, so a receiver
                    // of LOADED always finds the map.
                    LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(reply);
                }
            });
        } catch (IOException | JSONException e) {
            // IO and JSON failures both end as ERROR, and nothing is registered.
            reply.setAction(ErrorAction);
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        }
    }
}
