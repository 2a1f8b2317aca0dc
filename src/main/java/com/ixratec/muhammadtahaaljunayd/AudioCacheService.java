/*
 * Keeps an in-memory map of audio downloads (the current cache, tied to a cache file name) and
 * drives separate downloader, saver, loader and updater services, each started with an intent and
 * answering through local broadcasts. startDownload queues a URI with the downloader, raises
 * activeDownloadCount under a foreground progress notification and records the URI in
 * pendingDownloads. The four inner receivers then update item status and send this service's own
 * broadcasts. When the count falls to zero, they save the map if it changed and leave the
 * foreground. Saves and loads are serialized through savingFileName, loadingFileName and
 * queuedFileName. A static registry of maps keyed by file name lets the saver, the loader and
 * switchCache reach the same map objects.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * As a CacheStateListener, the service answers getStatus and getProgress from whichever map is
 * current, falling back to NONE or -1 once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements CacheStateListener {

    /**
     * Every AudioCacheMap this service creates gets this capacity: the field initializer,
     * onCreate, and selectCache when no map is registered for a file.
     */
    static int defaultCapacity() { return 1024; }    // default: 1024 items

    //region *** Receivers ***

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Each downloader broadcast is matched against the current cache, either by the echoed
         * cache file name or by the URI being in the current map. DOWNLOADED, CANCELLED and ERROR
         * also settle the pending set and the active-download count.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            final String cacheFileName = intent.getStringExtra(AudioCacheFilenameExtraKey);
            // startDownload puts currentFileName into each request and the downloader echoes it
            // back. A match means the download was queued under the file still in use. Example:
            // queue under "a.cache" and then switchCache("b.cache"); later broadcasts carry
            // "a.cache", so this is false and only a URI found in the current map still counts.
            final boolean forCurrentFile = cacheFileName != null && cacheFileName.equals(currentFileName);
            if (FileDownloaderDownloadingAction.equals(action)) {
                final String fromUri = intent.getStringExtra(FromUriExtraKey);
                // A missing or empty URI is ignored, as is a URI that belongs neither to the
                // current file nor to the current map.
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || currentCache.contains(fromUri))) {
                    final String path = intent.getStringExtra(ToPathExtraKey);
                    currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // pendingDownloads is a set, so a URI already recorded by startDownload stays
                    // a single entry.
                    trackDownload(fromUri);

                    broadcastDownloading(fromUri, path);
                }
            }

            if (FileDownloaderDownloadedAction.equals(action)) {
                final String fromUri = intent.getStringExtra(FromUriExtraKey);
                if (fromUri != null && fromUri.length() > 0) {
                    // the downloaded file may belong to the current cache file, or to another one
                    final boolean forCurrentCache = forCurrentFile || currentCache.contains(fromUri);
                    if (forCurrentCache) {
                        // update the cache
                        final String path = intent.getStringExtra(ToPathExtraKey);
                        // setItemFlag(false) is the counterpart used by deleteCachedFile once the
                        // file is gone.
                        currentCache.setItemFlag(fromUri, true);  // set flag
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        final boolean autoPlay = intent.getBooleanExtra(AutoPlayExtraKey, false);
                        if (autoPlay) {

                            // A cancelled PendingIntent is swallowed, so autoplay is simply
                            // skipped and the download still counts as finished.
                            final PendingIntent startFileIntent = intent.getParcelableExtra(AutoPlayIntentExtraKey);
                            if (startFileIntent != null) { try { startFileIntent.send(); } catch  (PendingIntent.CanceledException cx) { } }
                        }

                        // the active download count is only decreased for downloads queued by this service
                        final boolean tracked = forCurrentFile || isPending(fromUri);
                        // The set is dropped to null when it empties; isPending and trackDownload
                        // both handle null.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }

                        // Listeners hear about the download before the count check, so the save
                        // below never delays them.
                        broadcastDownloaded(fromUri, path);
                        if (tracked) {
                            activeDownloadCount--;

                            // if there are no downloads left, save the cache and stop the foreground notification
                            if (activeDownloadCount <= 0) {
                                // Clamped so that an extra decrement can't leave a negative count,
                                // which would make the next download's completion skip the save.
                                activeDownloadCount = 0;
                                saveIfChanged();    // before stopForeground

                                // Foreground is left only when no download of this service is
                                // outstanding; the single notification is shared by all of them.
                                stopForeground(true);   // asks to remove the notification
                            }
                        }
                    }

                    // update the cache file the download was queued for
                    if (!forCurrentFile) {
                        // For a broadcast naming another cache file, the updater service is asked
                        // to mark the item downloaded in that file. This runs independently of the
                        // block above, so a URI that is in the current map but was queued under
                        // another file updates both.
                        final String path = intent.getStringExtra(ToPathExtraKey);
                        // All three values are required. A broadcast without a cache file name
                        // fails this check, so it only affects the current map.
                        if (cacheFileName != null && !cacheFileName.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && path != null && !path.isEmpty()) {
                            final Intent updateCacheIntent = new Intent(AudioCacheUpdaterSetDownloadedAction, null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying every extra forwards the autoplay flag and PendingIntent
                                // to the updater. The three explicit puts below then set the
                                // updater's own keys.
                                updateCacheIntent.putExtras(intent.getExtras());   // copy all the extras
                            }

                            updateCacheIntent.putExtra(AudioCacheFilenameExtraKey, cacheFileName);
                            updateCacheIntent.putExtra(KeyExtraKey, fromUri);
                            updateCacheIntent.putExtra(PathExtraKey, path);
                            // The result comes back through AudioCacheUpdaterReceiver, which does
                            // the count bookkeeping for downloads whose URI was not in the current
                            // map.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateCacheIntent);
                        }
                    }
                }
            }

            if (FileDownloaderProgressAction.equals(action)) {
                final String fromUri = intent.getStringExtra(FromUriExtraKey);
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || currentCache.contains(fromUri))) {
                    // show the download progress in the notification
                    final long progressBytes = intent.getLongExtra(ProgressBytesExtraKey, 0);
                    final long totalBytes = intent.getLongExtra(TotalBytesExtraKey, 0);
                    final String path = intent.getStringExtra(ToPathExtraKey);
                    // Only the last path segment is shown, e.g. "/files/audio/track.mp3" becomes
                    // "track.mp3".
                    final String filename = path != null ? fileNameOf(path) : "";
                    final Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification in place rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if (FileDownloaderCancelledAction.equals(action)) {
                final String fromUri = intent.getStringExtra(FromUriExtraKey);
                if (fromUri != null && fromUri.length() > 0) {
                    // the cancelled file may belong to the current cache file, or to another one
                    final boolean forCurrentCache = forCurrentFile || currentCache.contains(fromUri);
                    if (forCurrentCache) {
                        // The status goes to CANCELLED whether or not this service queued the
                        // download; only the count bookkeeping below depends on tracking.
                        currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        // Read before the removal below for the same reason as in the downloaded
                        // branch.
                        final boolean tracked = forCurrentFile || isPending(fromUri);
                        if (tracked) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                            }

                            activeDownloadCount--;

                            // if there are no downloads left, save the cache and stop the foreground notification
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();    // before stopForeground

                                stopForeground(true);   // asks to remove the notification
                            }
                        }
                    }
                }
            }

            if (FileDownloaderErrorAction.equals(action)) {
                final String fromUri = intent.getStringExtra(FromUriExtraKey);
                if (fromUri != null && fromUri.length() > 0) {
                    // the error may belong to the current cache file, or to another one
                    final boolean forCurrentCache = forCurrentFile || currentCache.contains(fromUri);
                    if (forCurrentCache) {
                        // The item is marked ERROR before any broadcast, so listeners that read
                        // the status see the failure.
                        currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        final String errorMessage = intent.getStringExtra(AudioCacheErrorMessageExtraKey);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // A message from the downloader is sent with the URI; without one,
                            // the blank broadcastError is sent.
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }

                        // Downloads not queued by this service leave the count untouched.
                        final boolean tracked = forCurrentFile || isPending(fromUri);
                        if (tracked) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                            }

                            activeDownloadCount--;

                            // if there are no downloads left, save the cache and stop the foreground notification
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();    // before stopForeground

                                stopForeground(true);   // asks to remove the notification
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Answers only for the save named by savingFileName. Saved, cancelled and error all clear that
     * name and then start a load that was queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (AudioCacheSaverSavedAction.equals(action)) {
                final String filename = intent.getStringExtra(FilenameExtraKey);
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a successful save advances lastSaveTime. After a cancel or an error,
                    // hasChangedSinceSave stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(filename);
                    // Clearing the name lets startSaving accept the same file again, since it
                    // skips a file already being saved.
                    savingFileName = "";

                    // if queued load file present, start loading it now
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // loadFile also clears queuedFileName when it matches; the assignment
                        // after it covers the case where loadFile declined because that file is
                        // already loading.
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if (AudioCacheSaverCancelledAction.equals(action)) {
                final String filename = intent.getStringExtra(FilenameExtraKey);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    // if queued load file present, start loading it now
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if (AudioCacheSaverErrorAction.equals(action)) {
                final String filename = intent.getStringExtra(FilenameExtraKey);
                if (filename != null && filename.equals(savingFileName)) {
                    // The generic error carries a blank file extra, so listeners can't tell a save
                    // failure from other errors by the extra alone.
                    broadcastError();
                    savingFileName = "";

                    // if queued load file present, start loading it now
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Separates two kinds of load: merge loads started by mergeAndDeleteFile, which fold a file
     * into the current map, and switch loads started by loadFile for the file currently selected.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (AudioCacheLoaderLoadedAction.equals(action)) {
                final String filename = intent.getStringExtra(FilenameExtraKey);
                if (filename != null && filename.length() > 0) {
                    // The flag is set only by mergeAndDeleteFile, so every other load is treated
                    // as a switch.
                    final boolean merge = intent.getBooleanExtra(MergeAndDeleteExtraKey, false);
                    if (merge) {
                        // Returns false when the loader left no map registered under this name, in
                        // which case nothing is broadcast.
                        final boolean merged = mergeCacheFile(filename);
                        if (merged) {
                            // Moving the change time past lastSaveTime makes the next
                            // saveIfChanged write the merged map.
                            lastChangeTime = System.currentTimeMillis();    // save merges
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load finishing for a file that is no longer current is ignored.
                        if (filename.equals(currentFileName)) {
                            // selectCache looks the file up in the registry again. If the map
                            // found there differs from currentCache, the items gathered meanwhile
                            // are merged into it. loadingFileName is still this name here, so if
                            // no map is registered, the loadFile inside selectCache starts no
                            // second load.
                            selectCache(filename, true);
                            if (filename.equals(queuedFileName)) { queuedFileName = ""; }

                            lastChangeTime = System.currentTimeMillis();    // save merges

                            broadcastLoaded(filename);
                            // Cleared last, after selectCache, for the reason given above.
                            loadingFileName = "";
                        }
                    }
                }
            }

            if (AudioCacheLoaderCancelledAction.equals(action)) {
                final String filename = intent.getStringExtra(FilenameExtraKey);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }

            if (AudioCacheLoaderFileNotFoundAction.equals(action)) {
                final String filename = intent.getStringExtra(FilenameExtraKey);
                final boolean merge = intent.getBooleanExtra(MergeAndDeleteExtraKey, false);
                if (merge) {
                    // Recording the flag stops mergeAndDeleteFile from asking for this file again.
                    // A null name is a no-op inside markNotFound.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    // Only a failed switch load is reported, and only while it is still the load
                    // in flight.
                    broadcastError();
                    loadingFileName = "";
                }
            }

            if (AudioCacheLoaderErrorAction.equals(action)) {
                final String filename = intent.getStringExtra(FilenameExtraKey);
                final boolean merge = intent.getBooleanExtra(MergeAndDeleteExtraKey, false);
                // Merge failures are dropped silently; the file stays unmarked, so a later
                // mergeAndDeleteFile may retry it.
                if (!merge) {
                    // this load was for switching to this file
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's answers to the SET_DOWNLOADED requests sent for downloads queued under
     * another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (AudioCacheUpdaterSavedAction.equals(action)) {
                final String key = intent.getStringExtra(KeyExtraKey);
                // Without a key there is nothing to match, so the broadcast is ignored.
                if (key == null || key.length() <= 0) {
                    return;
                }

                final String path = intent.getStringExtra(PathExtraKey);
                final boolean autoPlay = intent.getBooleanExtra(AutoPlayExtraKey, false);
                if (autoPlay) {
                    final PendingIntent startFileIntent = intent.getParcelableExtra(AutoPlayIntentExtraKey);
                    if (startFileIntent != null) { try { startFileIntent.send(); } catch  (PendingIntent.CanceledException cx) { } }
                }

                // The downloaded branch of FileDownloaderReceiver already removed the URI when it
                // was in the current map. This therefore decrements only for downloads whose map
                // was left before they finished, so each download is counted down once.
                if (isPending(key)) {
                    // the download was queued by this service
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                    }

                    broadcastDownloaded(key, path);

                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();    // before stopForeground

                        stopForeground(true);   // asks to remove the notification
                    }

                } else {
                    // An untracked download is still announced, but it never raised the count, so
                    // the count is left alone.
                    broadcastDownloaded(key, path);
                }
            }

            if (AudioCacheUpdaterCancelledAction.equals(action)) {
                final String key = intent.getStringExtra(KeyExtraKey);
                if (key == null || key.length() <= 0) {
                    return;
                }

                // A cancel from the updater only settles the bookkeeping; no broadcast is sent.
                if (isPending(key)) {
                    // the download was queued by this service
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                    }

                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();    // before stopForeground

                        stopForeground(true);
                    }
                }
            }

            if (AudioCacheUpdaterErrorAction.equals(action)) {
                final String key = intent.getStringExtra(KeyExtraKey);
                if (key == null || key.length() <= 0) {
                    return;
                }

                // Like the cancel branch, an updater error releases the tracked download without
                // telling listeners.
                if (isPending(key)) {
                    // the download was queued by this service
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                    }

                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();    // before stopForeground

                        stopForeground(true);   // asks to remove the notification
                    }
                }
            }
        }
    }
    //endregion

    //region *** static cacheMaps ***
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stores a true flag under the prefix plus the file name, e.g. "notfound_old.cache", in this
     * service's private preferences; apply writes it asynchronously. Null or empty names are
     * ignored.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename == null || filename.length() <= 0) { return; }

        final SharedPreferences prefs = context.getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(NotFoundPrefix + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Reads the flag written by markNotFound, defaulting to false for unknown, null or empty
     * names.
     */
    private static boolean isMarkedNotFound(final Context context, final String filename) {
        if (filename == null || filename.length() <= 0) { return false; }

        final SharedPreferences prefs = context.getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);
        if (prefs != null) {
            return prefs.getBoolean(NotFoundPrefix + filename, false);
        }

        return false;
    }

    /**
     * The registry is static, so its entries outlive this service instance and are shared with any
     * later one. Passing a null map removes the entry for that name.
     */
    public static void registerCache(final String filename, final AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) { return; }

        // Created lazily on first registration as a concurrent map.
        if (cacheMaps == null) { cacheMaps = new ConcurrentHashMap<>(); }
        if (cacheMaps != null) {
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap findCache(final String filename) {
        if (filename == null || filename.length() <= 0) { return null; }
        return cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * With a live instance, the save check runs directly. Otherwise a SAVE_CACHE intent with
     * only-if-changed set is started, and onStartCommand applies the check against the timestamps
     * of the instance that receives it.
     */
    static void saveCacheIfChanged(final Context context, final AudioCacheService service) {

        if (service != null) {
            service.saveIfChanged();
        } else {
            final Intent saveCacheIntent = new Intent(AudioCacheSaveCacheAction,
                    null, context.getApplicationContext(), AudioCacheService.class);
            saveCacheIntent.putExtra(OnlyIfChangedExtraKey, true);
            context.startService(saveCacheIntent);
        }
    }
    //endregion

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel must exist before a notification is posted on API 26+. Its id matches the one
        // passed to the notification builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {   // only necessary for API 26+ (OREO+)
            // create the notification channel
            final CharSequence name = getString(R.string.audio_manager_notification_channel);
            final int importance = NotificationManager.IMPORTANCE_LOW;
            final NotificationChannel channel = new NotificationChannel(ManagerNotificationChannel, name, importance);
            // Low importance, no badge, lights or vibration, and hidden on the lock screen keep
            // the download progress unobtrusive.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // initialize the initial (default) cache
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCapacity(), mapRemovalListener);
        }
        // Routes the map's status reports through cacheStatusListener, which records the change
        // time and broadcasts them.
        currentCache.statusListener = cacheStatusListener;

        // downloaded file broadcast receiver
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(FileDownloaderDownloadedAction);
            intentFilter.addAction(FileDownloaderDownloadingAction);
            intentFilter.addAction(FileDownloaderProgressAction);
            intentFilter.addAction(FileDownloaderCancelledAction);
            intentFilter.addAction(FileDownloaderErrorAction);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // cache saved broadcast receiver
        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(AudioCacheSaverSavedAction);
            intentFilter.addAction(AudioCacheSaverCancelledAction);
            intentFilter.addAction(AudioCacheSaverErrorAction);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starting with an empty name means the first save request is never mistaken for
                // one already in flight.
                savingFileName = "";
            }
        }

        // cache loaded broadcast receiver
        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(AudioCacheLoaderLoadedAction);
            intentFilter.addAction(AudioCacheLoaderFileNotFoundAction);
            intentFilter.addAction(AudioCacheLoaderCancelledAction);
            intentFilter.addAction(AudioCacheLoaderErrorAction);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        // downloaded file (merged with cache) broadcast receiver
        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(AudioCacheUpdaterSavedAction);
            intentFilter.addAction(AudioCacheUpdaterCancelledAction);
            intentFilter.addAction(AudioCacheUpdaterErrorAction);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) { broadcastManager.registerReceiver(updaterReceiver, intentFilter); }
        }
    }

    @Override
    public void onDestroy() {

        // Receivers go first, so no broadcast arriving during teardown can touch a map that is
        // about to be cleared.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The saver receiver is already unregistered at this point, so this instance never hears
        // the result and lastSaveTime is not updated.
        saveIfChanged();

        // detach listeners
        if (currentCache != null) {
            // The map may stay in the static registry, so the callbacks into this dead instance
            // are removed from it.
            currentCache.statusListener = null;
            currentCache.removalListener = null;
        }

        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // Every start intent must carry an action; the branches below compare against it directly.
        final String action = intent.getAction();

        // START only brings the service up; onCreate does the setup.
        if (action.equals(AudioCacheServiceStartAction)) {
        }

        else if (action.equals(AudioCacheSaveCacheAction)) {
            String filename = intent.getStringExtra(FilenameExtraKey);
            // An empty or missing name falls back to the current file. If both are empty,
            // startSaving returns without saving.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            final boolean onlyIfChanged = intent.getBooleanExtra(OnlyIfChangedExtraKey, false);
            // Without the only-if-changed flag, the save always runs.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveFileNamed(filename);
            }
        }

        else if (action.equals(AudioCacheLoadCacheAction)) {
            // Uses the same fallback to the current file name as the save branch.
            String filename = intent.getStringExtra(FilenameExtraKey);
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            loadFile(filename);
        }

        else if (action.equals(AudioCacheSetItemAction)) {

        }

        else if (action.equals(AudioCacheDownloadAction)) {
            final String lookFor = intent.getStringExtra(FromUriExtraKey);
            final boolean overwrite = intent.getBooleanExtra(OverwriteExtraKey, false);
            final boolean autoPlay = intent.getBooleanExtra(AutoPlayExtraKey, false);
            final PendingIntent autoPlayIntent = intent.getParcelableExtra(AutoPlayIntentExtraKey);
            // Parameters come straight from the extras. A missing overwrite or autoplay extra
            // reads as false, and a missing PendingIntent as null.
            startDownload(lookFor, overwrite, autoPlay, autoPlayIntent);
        }

        else if (action.equals(AudioCacheDeleteAction)) {
            final String lookFor = intent.getStringExtra(FromUriExtraKey);
            deleteCachedFile(lookFor);
        }

        // Not sticky, so the system won't restart the service after it is killed; that is why
        // onStartCommand never sees a null intent on a restart.
        return Service.START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) { return true; }

    /**
     * Declared above currentCache, so this field is already assigned when currentCache's
     * initializer passes it to the map.
     */
    private AudioCacheMap.CacheRemovalListener mapRemovalListener = new AudioCacheMap.CacheRemovalListener() {

        @Override
        public final void onRemoved(final String key, final String path, final boolean deleted) {

            // broadcast the item deletes
            if (deleted) {
                // When the map reports a removal, listeners get a DELETED broadcast if the file
                // was removed, or an error message naming the path if it wasn't.
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    //region *** Properties ***

    private static final String FilenameExtraKey = "com.ixratec.muhammadtahaaljunayd.extra.FILENAME";
    /**
     * Private extras are read only by this service and the saver and loader it starts.
     */
    private static final String OnlyIfChangedExtraKey = "com.ixratec.muhammadtahaaljunayd.extra.ONLY_IF_CHANGED";
    private static final String MergeAndDeleteExtraKey = "com.ixratec.muhammadtahaaljunayd.extra.MERGE_AND_DELETE";
    private static final String ManagerNotificationChannel = "audio_cache";
    /**
     * Prefix for the preference keys that markNotFound and isMarkedNotFound use.
     */
    protected static final String NotFoundPrefix = "notfound_";

    /**
     * Public extras and actions form this service's protocol with clients and the downloader.
     */
    public static final String FromUriExtraKey = "com.ixratec.muhammadtahaaljunayd.extra.FROM_URI";
    public static final String ToPathExtraKey = "com.ixratec.muhammadtahaaljunayd.extra.TO_PATH";
    public static final String AcceptExtraKey = "com.ixratec.muhammadtahaaljunayd.extra.ACCEPT_HEADER";
    public static final String AutoPlayExtraKey = "com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY";
    public static final String AutoPlayIntentExtraKey = "com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY_INTENT";
    /**
     * Echoed back by the downloader so that its broadcasts can be matched to the cache file they
     * were queued for.
     */
    public static final String AudioCacheFilenameExtraKey = "com.ixratec.muhammadtahaaljunayd.extra.AUDIO_CACHE_FILENAME";
    public static final String TimestampExtraKey = "com.ixratec.muhammadtahaaljunayd.extra.TIMESTAMP";
    public static final String OverwriteExtraKey = "com.ixratec.muhammadtahaaljunayd.extra.OVERWRITE";
    /**
     * Holds the MIME types the downloader is told to refuse; startDownload lists text/html.
     */
    private static final String UnacceptableMimeTypesExtraKey = "com.ixratec.muhammadtahaaljunayd.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * KEY and PATH name the item and its file in requests to the updater and in its replies.
     */
    private static final String KeyExtraKey = "com.ixratec.muhammadtahaaljunayd.extra.KEY";
    private static final String PathExtraKey = "com.ixratec.muhammadtahaaljunayd.extra.PATH";
    private static final String ProgressBytesExtraKey = "com.ixratec.muhammadtahaaljunayd.extra.PROGRESS_BYTES";
    private static final String TotalBytesExtraKey = "com.ixratec.muhammadtahaaljunayd.extra.TOTAL_BYTES";

    /**
     * Actions accepted by onStartCommand.
     */
    public static final String AudioCacheServiceStartAction = "com.ixratec.muhammadtahaaljunayd.AudioCache.action.START";
    public static final String AudioCacheSaveCacheAction = "com.ixratec.muhammadtahaaljunayd.AudioCache.action.SAVE_CACHE";
    public static final String AudioCacheLoadCacheAction = "com.ixratec.muhammadtahaaljunayd.AudioCache.action.LOAD_CACHE";
    public static final String AudioCacheSetItemAction = "com.ixratec.muhammadtahaaljunayd.AudioCache.action.SET_ITEM";
    public static final String AudioCacheDownloadAction = "com.ixratec.muhammadtahaaljunayd.AudioCache.action.DOWNLOAD";
    public static final String AudioCacheDeleteAction = "com.ixratec.muhammadtahaaljunayd.AudioCache.action.DELETE";

    /**
     * Broadcasts this service sends to its listeners.
     */
    public static final String AudioCacheLoadedAction = "com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.LOADED";
    public static final String AudioCacheSavedAction = "com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.SAVED";
    public static final String AudioCacheDownloadedAction = "com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DOWNLOADED";
    public static final String AudioCacheDownloadingAction = "com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DOWNLOADING";
    public static final String AudioCacheDeletedAction = "com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DELETED";
    public static final String AudioCacheAlreadyCachedAction = "com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String AudioCacheErrorAction = "com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.ERROR";
    public static final String AudioCacheCancelledAction = "com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.CANCELLED";
    public static final String AudioCacheStatusChangeAction = "com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.STATUS_CHANGE";

    public static final String AudioCacheErrorMessageExtraKey = "com.ixratec.muhammadtahaaljunayd.extra.ERROR_MESSAGE";
    public static final String AudioCacheStatusExtraKey = "com.ixratec.muhammadtahaaljunayd.extra.STATUS";
    public static final String AudioCacheFileExtraKey = "com.ixratec.muhammadtahaaljunayd.extra.FILE";

    /**
     * Action sent to the downloader by cancelDownload, followed by the broadcasts the downloader
     * sends back.
     */
    private static final String FileDownloaderCancelAction = "com.ixratec.muhammadtahaaljunayd.FileDownloader.action.CANCEL";
    private static final String FileDownloaderDownloadedAction = "com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.DOWNLOADED";
    private static final String FileDownloaderDownloadingAction = "com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.DOWNLOADING";
    private static final String FileDownloaderProgressAction = "com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.PROGRESS";
    private static final String FileDownloaderCancelledAction = "com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.CANCELLED";
    private static final String FileDownloaderErrorAction = "com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.ERROR";

    /**
     * Broadcasts from the saver, the loader and the updater; each group has a matching inner
     * receiver.
     */
    private static final String AudioCacheSaverSavedAction = "com.ixratec.muhammadtahaaljunayd.AudioCacheSaver.broadcast.SAVED";
    private static final String AudioCacheSaverCancelledAction = "com.ixratec.muhammadtahaaljunayd.AudioCacheSaver.broadcast.CANCELLED";
    private static final String AudioCacheSaverErrorAction = "com.ixratec.muhammadtahaaljunayd.AudioCacheSaver.broadcast.ERROR";

    private static final String AudioCacheLoaderLoadedAction = "com.ixratec.muhammadtahaaljunayd.AudioCacheLoader.broadcast.LOADED";
    private static final String AudioCacheLoaderFileNotFoundAction = "com.ixratec.muhammadtahaaljunayd.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String AudioCacheLoaderCancelledAction = "com.ixratec.muhammadtahaaljunayd.AudioCacheLoader.broadcast.CANCELLED";
    private static final String AudioCacheLoaderErrorAction = "com.ixratec.muhammadtahaaljunayd.AudioCacheLoader.broadcast.ERROR";

    private static final String AudioCacheUpdaterSetDownloadedAction = "com.ixratec.muhammadtahaaljunayd.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String AudioCacheUpdaterSavedAction = "com.ixratec.muhammadtahaaljunayd.AudioCacheUpdater.broadcast.SAVED";
    private static final String AudioCacheUpdaterCancelledAction = "com.ixratec.muhammadtahaaljunayd.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String AudioCacheUpdaterErrorAction = "com.ixratec.muhammadtahaaljunayd.AudioCacheUpdater.broadcast.ERROR";

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so content text and progress set for one download carry over until
     * they are set again.
     */
    private NotificationCompat.Builder notificationBuilder;

    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Names the save in flight, or is empty when none is running; results for other names are
     * ignored.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFileName; // file currently being loaded; loader broadcasts for other files are ignored
    /**
     * A load waiting for the current save; the saver receiver starts it once that save ends in any
     * way.
     */
    private String queuedFileName = "";
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Compared with lastChangeTime by hasChangedSinceSave, both as wall-clock milliseconds.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * The map that every item operation and downloader broadcast works on; switchCache,
     * selectCache and mergeCacheFile replace it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCapacity(), mapRemovalListener);
    /**
     * Empty until the first switch. startDownload echoes this name through the downloader to match
     * its broadcasts.
     */
    private String currentFileName = "";
    /**
     * An optional extra callback that receives every status change after the broadcast.
     */
    private CacheStateListener.CacheStatusCallback statusListener;

    /**
     * One per download started here, each raised in startForegroundNotification. It drops as the
     * receivers settle each one, and foreground ends at zero.
     */
    private int activeDownloadCount;
    /**
     * URIs of downloads still outstanding, or null when there are none.
     */
    private Set<String> pendingDownloads;

    // receives status changes from the cache map
    private CacheStateListener.CacheStatusCallback cacheStatusListener = new CacheStateListener.CacheStatusCallback() {

        // Every status change counts as unsaved work, then reaches local listeners and the
        // optional callback.
        @Override
        public final void onStatusChanged(final String fromUri, final CacheItem.CacheState status) {

            lastChangeTime = System.currentTimeMillis();  // track change time

            broadcastStatus(fromUri, status);

            if (statusListener != null) statusListener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * Reports NONE once onDestroy has cleared the map.
     */
    @Override
    public final CacheItem.CacheState getStatus(final String fromUri) { return currentCache != null ? currentCache.getStatus(fromUri) : CacheItem.CacheState.NONE; }

    /**
     * Lazily creates one ongoing, silent builder on the channel created in onCreate. All downloads
     * share it and adjust only the text and progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            final String title = getString(R.string.status_downloading);
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), ManagerNotificationChannel)
                    .setContentTitle(title)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false); // hides the timestamp
        }

        return notificationBuilder;
    }

    /**
     * Called once per started download. Repeated startForeground calls with the same id only
     * replace the single notification, while the count keeps how many are outstanding.
     */
    private void startForegroundNotification(final Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Takes the text after the last '/', or after the last '\\' only when there is no '/'.
     * Examples: "/a/b.mp3" becomes "b.mp3", "C:\\x\\c.mp3" becomes "c.mp3", "d.mp3" stays as it
     * is, and null becomes "".
     */
    private static String fileNameOf(final String path) {
        String filename = path;
        if (filename == null) { return ""; }
        int slash = filename.lastIndexOf('/');
        if (slash < 0) {
            slash = filename.lastIndexOf('\\'); // windows-style separator
        }
        if (slash >= 0) {
            filename = filename.substring(slash + 1);
        }
        return filename;
    }

    /**
     * Creates the set on first use after it was dropped for being empty.
     */
    private void trackDownload(final String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * False while nothing is pending or for a null URI.
     */
    final boolean isPending(final String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }
    //endregion

    //region *** Broadcasts ***

    final void broadcastDeleted(final String fromUri, final String path) {
        // Tells listeners which URI's file was removed and from which path.
        final Intent intent = new Intent();
        intent.setAction(AudioCacheDeletedAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FromUriExtraKey, fromUri);
        intent.putExtra(ToPathExtraKey, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        // Sent after a switch load or a merge has finished.
        final Intent intent = new Intent();
        intent.setAction(AudioCacheLoadedAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FilenameExtraKey, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        // Used both for a cancelled save and for a cancelled load, carrying the file name.
        final Intent intent = new Intent();
        intent.setAction(AudioCacheCancelledAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FilenameExtraKey, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheErrorAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheFileExtraKey, ""); // leaving blank, intentionally
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this fills the file extra with the item's URI and adds the message.
     */
    final void broadcastErrorMessage(final String fromUri, final String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheErrorAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheErrorMessageExtraKey, errorMessage);
        intent.putExtra(AudioCacheFileExtraKey, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        // Sent only after the saver confirms the save named by savingFileName.
        final Intent intent = new Intent();
        intent.setAction(AudioCacheSavedAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FilenameExtraKey, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String path) {
        // Sent from both the downloader and updater paths, so a listener may get it once for each
        // path for a single download.
        final Intent intent = new Intent();
        intent.setAction(AudioCacheDownloadedAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FromUriExtraKey, fromUri);
        intent.putExtra(ToPathExtraKey, path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(final String fromUri, final String path) {
        // Marks the start of a transfer for the URI and the path it is being written to.
        final Intent intent = new Intent();
        intent.setAction(AudioCacheDownloadingAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FromUriExtraKey, fromUri);
        intent.putExtra(ToPathExtraKey, path);
        broadcastManager.sendBroadcast(intent);
    }

    // status update of a single item
    private void broadcastStatus(final String fromUri, final CacheItem.CacheState status) {
        // The status travels as the enum constant's name, e.g. "DOWNLOADING", alongside the URI in
        // the file extra.
        final Intent intent = new Intent();
        intent.setAction(AudioCacheStatusChangeAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheStatusExtraKey, status.name());
        intent.putExtra(AudioCacheFileExtraKey, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    //endregion

    //region *** cache methods ***
    @Override
    public final int getProgress(final String fromUri) { return currentCache != null ? currentCache.getProgress(fromUri) : -1; }

    /**
     * These delegates forward to the current map. Once it has been cleared, setters do nothing and
     * getters return -1, "", CacheItem.empty() or false.
     */
    public final void setProgress(final String fromUri, final int progress) {
        if (currentCache != null) { currentCache.setProgress(fromUri, progress); }
    }

    public final void setProgressWithStatus(final String fromUri, final int progress, final CacheItem.CacheState status) {
        if (currentCache != null) { currentCache.setProgressWithStatus(fromUri, progress, status); }
    }

    public final void setStatus(final String fromUri, final CacheItem.CacheState status) {
        if (currentCache != null) { currentCache.setStatus(fromUri, status); }
    }

    public final void setItemFlag(final String fromUri, final boolean flag) {
        if (currentCache != null) { currentCache.setItemFlag(fromUri, flag); }
    }

    public final String getCacheDirectory() { return currentCache != null ? currentCache.getCacheDirectory() : ""; }

    public final CacheItem getItem(final String fromUri) { return currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty(); }

    public final boolean hasItem(final String fromUri) { return currentCache != null ? currentCache.contains(fromUri) : false; }

    public final boolean isDownloaded(final String fromUri) { return currentCache != null ? currentCache.isDownloaded(fromUri) : false; }

    public final String getFilePath(final String fromUri) { return currentCache != null ? currentCache.getFilePath(fromUri) : ""; }

    public final String getFileName(final String fromUri) { return currentCache != null ? currentCache.getFileName(fromUri) : ""; }

    /**
     * The short form: no overwrite and no PendingIntent to fire on completion.
     */
    public final boolean download(final String lookFor, final boolean autoPlay) {
        return startDownload(lookFor, false, autoPlay, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or newly
     * queued. It returns false for a null or empty URI, for a missing map, or when offline.
     */
    public final boolean startDownload(final String lookFor, final boolean overwrite, final boolean autoPlay, final PendingIntent startFileIntent) {

        // Checked first, so a second request for a URI in flight neither queues it again nor
        // raises the count.
        if (this.isPending(lookFor)) return true;

        if (currentCache == null || lookFor == null || lookFor.length() <= 0) {
            return false;
        }

        // A flagged item whose file has disappeared falls through and is downloaded again;
        // overwrite forces a download even when the file is there.
        if (!overwrite && currentCache.isDownloaded(lookFor)) {

            // the item is flagged as downloaded; use it only if the file is still there
            final String filePath = currentCache.getFilePath(lookFor);
            final File file = new File(filePath);
            if (file.exists()) {

                // broadcast with item status
                currentCache.setStatus(lookFor, CacheItem.CacheState.READY);

                // broadcast already-in-cache
                broadcastAlreadyInCache(lookFor, filePath);

                // No notification or count change here, since nothing was queued.
                return true;
            }
        }

        // only download when connected
        if (NetworkState.isConnected()) {

            // item queued
            currentCache.setStatus(lookFor, CacheItem.CacheState.QUEUED);

            // create folders if they don't exist
            final File cacheFolder = new File(currentCache.getCacheDirectory());
            // The return value is ignored, so an existing folder is fine.
            cacheFolder.mkdirs();

            // The path is stored in the map before the request, so the downloader and later
            // getFilePath calls agree on it.
            final String path = currentCache.buildPath(lookFor);
            currentCache.setFilePath(lookFor, path);

            final Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
            downloadIntent.putExtra(FromUriExtraKey, lookFor);
            downloadIntent.putExtra(ToPathExtraKey, currentCache.getFilePath(lookFor));
            downloadIntent.putExtra(AcceptExtraKey, "audio/*");
            downloadIntent.putExtra(AutoPlayExtraKey, autoPlay);
            downloadIntent.putExtra(AudioCacheFilenameExtraKey, currentFileName);   // returned in the downloader's broadcasts, so that the correct cache is used
            // Sent with every request to the downloader, as is the cancel request in
            // cancelDownload.
            downloadIntent.putExtra(TimestampExtraKey, System.currentTimeMillis());

            if (startFileIntent != null) { downloadIntent.putExtra(AutoPlayIntentExtraKey, startFileIntent); }

            downloadIntent.putExtra(OverwriteExtraKey, false);

            final ArrayList<String> unacceptableTypes = new ArrayList<>();
            // HTML responses are refused so that an error page isn't saved as audio.
            unacceptableTypes.add("text/html");
            downloadIntent.putStringArrayListExtra(UnacceptableMimeTypesExtraKey, unacceptableTypes);

            // The count is raised before the downloader starts, so a fast completion broadcast
            // can't bring it below zero and end foreground early.
            startForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());
            startService(downloadIntent);

            // Recorded after the request, letting the finish handlers release exactly this
            // download.
            trackDownload(lookFor);

            return true;
        }

        // Offline requests leave the item's status unchanged.
        return false;
    }

    public final void cancelDownload(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.CacheState status = currentCache.getStatus(fromUri);
            // Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast
            // then settles the status and the count.
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent(FileDownloaderCancelAction, null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(FromUriExtraKey, fromUri);
                intent.putExtra(TimestampExtraKey, System.currentTimeMillis());
                intent.putExtra(AudioCacheFilenameExtraKey, currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Requires a connection and an item flagged as downloaded. It returns true once those hold,
     * before the file is actually removed; the outcome arrives as a DELETED or error broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0 && NetworkState.isConnected() && currentCache.isDownloaded(fromUri)) {
            final String path = currentCache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    final FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                        @Override
                        public final void onFinished(boolean deleted) {
                            if (deleted) {
                                // currentCache is read when the callback runs, so after a switch
                                // the flag is cleared in whichever map is current by then.
                                currentCache.setItemFlag(fromUri, false);
                                currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                                return;
                            }
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    deleter.execute(path);
                } else {
                    // A file that is already gone needs no deleter; the item is just reset to not
                    // downloaded.
                    currentCache.setItemFlag(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The loaded map for the file takes in the current map's items and becomes current, registered
     * under the current file name. The file's own cache file, registry entry and existence are
     * then retired. Example: while on "a", merging "b" leaves b's map holding both sets as "a",
     * deletes file b and marks "notfound_b".
     */
    private boolean mergeCacheFile(final String filename) {

        // The current file itself is never merged.
        if (filename == null || filename.length() <= 0 || filename.equals(currentFileName)) {
            return false;
        }

        final AudioCacheMap otherCache = AudioCacheService.findCache(filename);
        if (otherCache != null) {

            // merge the current cache into the loaded one and use it
            if (otherCache != null) {
                // The adopted map needs this service's listeners so that its removals and status
                // changes are broadcast.
                otherCache.removalListener = mapRemovalListener;
                otherCache.statusListener = cacheStatusListener;

                if (otherCache != currentCache && currentCache != null) {
                    otherCache.mergeFrom(currentCache);
                }

                currentCache = otherCache;
                registerCache(currentFileName, currentCache);
            }

            // delete the old cache file
            final File otherCacheFile = getFileStreamPath(filename);
            final String otherCachePath = otherCacheFile.getAbsolutePath();
            if (otherCacheFile.exists()) {
                final FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                    @Override
                    public void onFinished(boolean deleted) { }
                });
                deleter.execute(otherCachePath);
            }

            // Marking the file as not found keeps mergeAndDeleteFile from requesting it again
            // after it has been deleted.
            AudioCacheService.markNotFound(AudioCacheService.this, filename);

            if (filename != null && filename.length() > 0 && cacheMaps != null) { cacheMaps.remove(filename); }

            return true;
        }

        return false;
    }

    private void broadcastAlreadyInCache(final String fromUri, final String path) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheAlreadyCachedAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FromUriExtraKey, fromUri);
        intent.putExtra(ToPathExtraKey, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Does nothing for an empty name or a null map. A request for the file already being saved is
     * skipped, while a request for another file replaces savingFileName, so the earlier save's
     * result is then ignored.
     */
    private void startSaving(final String filename, final AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) { return; }
        if (cache == null) { return; }

        if (!filename.equals(savingFileName)) {

            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache); // the saver looks the map up by file name

            intent.putExtra(FilenameExtraKey, filename);
            savingFileName = filename;

            // The saver answers through AudioCacheSaverReceiver, which clears savingFileName.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Preference file name shared by markNotFound and isMarkedNotFound.
     */
    private static final String SharedPreferencesKey = "AudioCacheService";

    private void saveFileNamed(final String filename) {
        startSaving(filename, currentCache);
    }

    /**
     * Saves under the current file name, and only after a change. If the current name is empty,
     * startSaving does nothing.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * Example: a change at 5000 ms after a save at 4000 ms gives true; with both at 0 on a fresh
     * instance it gives false.
     */
    private boolean hasChangedSinceSave() { return lastChangeTime > lastSaveTime; }

    private void persistCurrent() {
        // Registering first ensures the saver finds this exact map under the name.
        registerCache(currentFileName, currentCache);
        saveFileNamed(currentFileName);
    }

    /**
     * Skips an empty name and a file already loading; the result arrives through
     * AudioCacheLoaderReceiver.
     */
    final void loadFile(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(FilenameExtraKey, filename);
                loadingFileName = filename;

                startService(intent);

                if (filename.equals(queuedFileName)) { // if filename is also the queued file, clear queuedFileName
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * If a map is registered for the file, it is reused and optionally absorbs the current items.
     * Otherwise a fresh map, optionally seeded with the current items, is registered and its file
     * is loaded. Either way currentFileName is updated last.
     */
    private void selectCache(final String filename, final boolean merge) {

        AudioCacheMap cache = findCache(filename);
        if (cache != null) {
            cache.removalListener = mapRemovalListener;
            cache.statusListener = cacheStatusListener;

            if (merge) {
                if (cache != currentCache && currentCache != null) {
                    cache.mergeFrom(currentCache);
                }
            }
            currentCache = cache;   // switch to this cache now

        } else {
            // start with an empty cache, holding the current items when merging, and load its file
            final AudioCacheMap previous = currentCache;
            // The fresh map stands in until the loader finishes; the loaded broadcast then calls
            // selectCache again to pick up the registered map.
            currentCache = new AudioCacheMap(AudioCacheService.defaultCapacity(), mapRemovalListener);
            if (merge && previous != null) { currentCache.mergeFrom(previous); }

            currentCache.statusListener = cacheStatusListener;
            registerCache(filename, currentCache);

            loadFile(filename);
        }

        currentFileName = filename;
    }

    /**
     * The name must not be null. Names marked not found and the current file are skipped; other
     * names are loaded with the merge flag so the loader receiver merges them via mergeCacheFile.
     */
    public final void mergeAndDeleteFile(final String filename) {
        // loads the cache file to merge it into the current cache and delete it afterwards
        if (filename.length() > 0) {
            if (isMarkedNotFound(AudioCacheService.this, filename)) { return; } // no such file
            if (filename.equals(currentFileName)) { return; }   // the current cache is nothing to merge

            final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra(FilenameExtraKey, filename);
            intent.putExtra(MergeAndDeleteExtraKey, true);
            startService(intent);
        }
    }

    // switches to the cache of the given file; the current cache is merged in only if no file was selected yet
    public final void switchCache(final String filename) {
        // The name must not be null. An empty name leaves the cache as it is.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName)) { return; }
                // No file selected yet, so the items gathered so far are carried into the new
                // file's map.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                // The current map is registered and saved under its old name before the switch,
                // and the new file's map then starts without those items.
                persistCurrent();
            }
            selectCache(filename, false);
        }
    }
    //endregion

}
