/*
 * Applies one finished download to a cache file on the IntentService worker thread. It uses the
 * map already registered in memory if there is one, otherwise reads the file, otherwise starts an
 * empty map. It then marks the item and writes the whole map back. The reply copies every request
 * extra, so the receiver can carry on where the request left off.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download finished for a cache file that is not the current one: the
 * item KEY of the map registered under AUDIO_CACHE_FILENAME, else of that file's contents, is
 * flagged downloaded at PATH and the file is written. The reply, SAVED or ERROR, carries the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    static final String SetDownloadedAction = "com.ixratec.muhammadtahaaljunayd.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String SavedAction = "com.ixratec.muhammadtahaaljunayd.AudioCacheUpdater.broadcast.SAVED";
    static final String ErrorAction = "com.ixratec.muhammadtahaaljunayd.AudioCacheUpdater.broadcast.ERROR";
    private static final String KeyExtraKey = "com.ixratec.muhammadtahaaljunayd.extra.KEY";
    private static final String PathExtraKey = "com.ixratec.muhammadtahaaljunayd.extra.PATH";

    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    /** Started through startForegroundService, so it runs in the foreground while it writes. */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Any other action is ignored and gets no reply.
        if (!SetDownloadedAction.equals(intent.getAction())) { return; }
        final String filename = intent.getStringExtra(AudioCacheService.AudioCacheFilenameExtraKey);
        final String key = intent.getStringExtra(KeyExtraKey);
        final String path = intent.getStringExtra(PathExtraKey);
        final Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply gets its action only once the outcome is known.
        reply.putExtras(intent);
        try {
            final File file = getFileStreamPath(filename);
            // Updating the registered map, when there is one, keeps the in-memory copy and the
            // file in agreement.
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                cache = file.exists() ? AudioCacheMap.readFrom(file, AudioCacheService.defaultCapacity())
                        : new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            }
            // The flag and file name are set before setStatus, because setStatus notifies
            // statusListener, which then already sees the download as complete.
            cache.setItemFlag(key, true);
            // Only the last path element is stored: "/x/audio_cache/a.mp3" is kept as "a.mp3", and
            // getFilePath later resolves it against the cache directory.
            cache.setFilePath(key, path);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The whole map is rewritten, replacing the file's previous contents.
            cache.writeTo(file);
            reply.setAction(SavedAction);
        } catch (IOException | JSONException e) {
            reply.setAction(ErrorAction);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
