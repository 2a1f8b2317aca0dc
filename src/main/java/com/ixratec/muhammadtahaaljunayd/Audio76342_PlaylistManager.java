/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Each action sets a PlaylistStatus that is
 * mirrored into shared preferences, so the static isExpanding-style checks can read progress from
 * any component without a service instance. LOAD reads a file through Playlist.PlaylistLoader.
 * EXPAND rebuilds the static currentPlaylist from string-array resources through
 * Playlist.PlaylistExpander and can chain into a save, and SAVE writes currentPlaylist to a file.
 * A CANCEL intent is acted on in onStartCommand on the main thread, which flags the loader or
 * expander in use; the volatile fields carry those flags across threads.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 * This service takes care of loading playlists asynchronously, which is a very
 * long-running process. It does so implicitly by listening for intents and by
 * broadcasting completion events to registered listeners through a
 * {@link LocalBroadcastManager}. Since this is a service, an intent should cause it to
 * stop when it finishes executing.
 *
 */
public class Audio76342_PlaylistManager extends IntentService {

    private static final String ACTION_BASE =
            "com.ixratec.muhammadtahaaljunayd.Audio76342.PlaylistManager.action.";

    private static final String BROADCAST_BASE =
            "com.ixratec.muhammadtahaaljunayd.Audio76342.PlaylistManager.broadcast.";

    static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    /**
     * Extras use this prefix, which lacks the Audio76342 segment that actions and broadcasts have,
     * so senders and receivers must use these constants rather than rebuild the strings.
     */
    private static final String EXTRA_BASE =
            "com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";

    private static final String ACTION_LOAD = ACTION_BASE + "LOAD";

    private static final String BROADCAST_LOADED = BROADCAST_BASE +
            "PLAYLIST_LOADED";

    private static final String BROADCAST_NOT_LOADED = BROADCAST_BASE +
            "PLAYLIST_NOT_LOADED";

    private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_BASE + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_BASE + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_BASE + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_BASE + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_EXPANDED = BROADCAST_BASE +
            "PLAYLIST_EXPANDED";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_BASE + "PLAYLIST_ID";

    private static final String ACTION_SAVE = ACTION_BASE + "SAVE";

    private static final String BROADCAST_SAVED = BROADCAST_BASE +
            "PLAYLIST_SAVED";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_BASE + "MAX_AGE_MILLISECS";

    /**
     * Both ACTION_BASE and BROADCAST_BASE begin with this prefix, and getActionPrefix returns it.
     */
    static final String ACTION_PREFIX =
            "com.ixratec.muhammadtahaaljunayd.Audio76342.PlaylistManager.";

    /**
     * Shared by all instances and callers. It is set after a successful LOAD or EXPAND and by
     * setCurrentPlaylist, and it is read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    private static final String STATUS_KEY = "STATUS";

    /**
     * The last status set on this instance. broadcastError and the NOT_LOADED broadcast copy its
     * name, so setStatus must run before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in a field so onStartCommand and onDestroy, which run on the main thread, can cancel
     * the loader while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only onStartCommand writes this, on a CANCEL intent, and the LOAD and EXPAND branches check
     * it. Nothing in this class clears it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    private static final String ERROR_BASE = ACTION_PREFIX +
            "broadcast.ERROR";

    /**
     * This is the same string as BROADCAST_BASE + "ERROR". Error and cancellation broadcasts go
     * out under this one action, and EXTRA_STATUS tells which case occurred.
     */
    static final String ERROR = ERROR_BASE;

    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

    public static final String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio76342_PlaylistManager() {
        super("Audio76342_PlaylistManager");
    }

    static final Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio76342_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a file of any age. An intent without this extra
        // gets one day instead, as set in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     *
     * Loads a playlist from file. If successful,
     * a new Playlist object is unarchived and returned. This method is blocking
     * so it should not be called on the UI thread.
     *
     * @param filename filename of the playlist resource
     * @param maxAgeMillis maximum accepted age of the file; zero or less accepts any age
     * @return new Playlist object or null if not loaded
     */
    private final Playlist loadPlaylist(String filename,
                                        long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (loader != null) {
            try {
                // Taken before loadFile, so the age compares the file timestamp against the start
                // of the load.
                long now = System.currentTimeMillis();

                loader.loadFile(this, filename);

                // If the loader was cancelled, or failed without throwing, no status is set here
                // and null is returned. onHandleIntent tells these cases apart afterwards.
                if (!loader.isCancelled() &&
                        !loader.hasFailed()) {

                    long fileAge = (now - loader.timestamp);

                    // Example: with maxAgeMillis at one day and a timestamp 30 hours old, fileAge
                    // is over the limit, so the status becomes STALE and null is returned. A
                    // future timestamp gives a negative age, which is also rejected unless
                    // maxAgeMillis is zero or less.
                    if (maxAgeMillis <= 0L ||
                            (fileAge >= 0L && fileAge <= maxAgeMillis)) {

                        playlist = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and sends LOADED.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static final String PREFS_NAME = "com.ixratec.muhammadtahaaljunayd.Audio76342.PlaylistManager";

    /**
     * Returns UNKNOWN when nothing is stored. Values are stored by enum name, so renaming a
     * PlaylistStatus constant makes valueOf throw on an older stored name.
     */
    static final PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref =
                context.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);

        if (pref != null &&
                pref.contains(STATUS_KEY)) {

            status = PlaylistStatus.valueOf(pref.
                    getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Replaces the shared playlist that a later EXPAND or SAVE intent will use.
     */
    static final void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    /**
     *
     * Saves playlist content to the given filename.
     *
     * @param filename the new persistent filename
     */
    private final void savePlaylist(Playlist playlist,
                                    String filename) {

        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. The error
        // broadcast carries the filename only when it is non-null.
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);

            // A loader built around the playlist does the writing. Storing it in the field makes
            // it visible to onDestroy, which leaves it running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;

            } else {
                try {
                    loader.saveFile(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     *
     * Sets the status of this playlist manager and saves it to a shared
     * preference for easy access later.
     *
     * @param status the current status of the playlist manager
     */
    private final void setStatus(final PlaylistStatus status) {
        this.status = status;

        // commit blocks until the value is written, so readStatus in another component sees it at
        // once. This runs on the worker thread inside onHandleIntent.
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Sent only after saveFile returns without an exception, with the filename that was written.
     */
    private final void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_SAVED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    private final void saveStatus(String key, PlaylistStatus value) {

        SharedPreferences pref =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putString(key, value.name());

                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field when the broadcast is sent. Filename and playlist id
     * are attached only when non-null, so receivers must allow either to be absent.
     */
    private final void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();

        intent.setAction(ERROR);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    static final Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not an instance field, so they work from any
     * component whether or not the service is running.
     */
    static final boolean isExpanding(ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static final boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static final boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method uses this, and IntentService calls onCreate before any
        // onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Any other running or pending load is switched to
        // cancel mode when the service is torn down.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isRunning() ||
                loader.isPending())) {

            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }

        if (expander != null &&
                (expander.isPending() ||
                expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread, so only one
        // load, expand or save runs per instance.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports busy for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.
                        getStringExtra(EXTRA_FILENAME);

                // One day is used when the extra is missing.
                final long maxFileAgeMillis = intent.
                        getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails before the loader is touched, and
                // ERROR_LOADING goes out on the error broadcast.
                if (filename == null ||
                        "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;

                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxFileAgeMillis);

                    // Cancellation is checked before the result. A playlist that loaded just
                    // before the cancel is therefore not stored in currentPlaylist, and the
                    // outcome is reported as CANCELLED_LOADING.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent bintent = new Intent();

                            bintent.setAction(BROADCAST_LOADED);

                            bintent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newPlaylist;

                            bintent.putExtra(EXTRA_FILENAME, filename);
                            bintent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            broadcastManager.sendBroadcast(bintent);
                        }

                    } else {
                        // Reached for a stale, missing, unreadable or failed file. EXTRA_STATUS
                        // then holds STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
                        // loader failed without an exception.
                        Intent bintent = new Intent();

                        bintent.setAction(BROADCAST_NOT_LOADED);

                        bintent.addCategory(Intent.CATEGORY_DEFAULT);

                        bintent.putExtra(EXTRA_STATUS, status.name());
                        bintent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(bintent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Rebuilds the current playlist with tracks from resource arrays, keeping its id,
                // title, folder, owner, author, artwork, description and category.
                setStatus(PlaylistStatus.EXPANDING);

                // Only the current playlist can be expanded. With none set, the request fails at
                // once with ERROR_EXPANDING and no filename or id.
                Playlist oldPlaylist = currentPlaylist;

                String id = null;

                if (oldPlaylist != null) {
                    id = oldPlaylist.id;

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }

                // Each of the four ids must name a string-array resource. The default 0 names
                // none, and getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // An empty filename turns saving off. For example, "" with the flag true gives
                // false, and "list1" with the flag true gives true. A null filename with the flag
                // set still reaches savePlaylist, which reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                String [] fileArray, titleArray, descArray, trackTypeArray;

                Playlist expandedPlaylist = null;

                // A cancel that arrived before this point stops the request before any arrays are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, oldPlaylist.id);

                    return;

                } else if (oldPlaylist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        // The expander keeps the old id and title. It is stored in the field so a
                        // CANCEL intent can reach it while addTracks runs.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                oldPlaylist.title);

                        if (expander != null) {
                            fileArray = resources.getStringArray(filesResId);

                            titleArray = resources.getStringArray(titlesResId);

                            descArray = resources.getStringArray(descriptionsResId);

                            trackTypeArray = resources.getStringArray(trackTypeResId);

                            expander.author = oldPlaylist.author;

                            expander.imageUrl = oldPlaylist.imageUrl;

                            expander.folder = oldPlaylist.folder;

                            expander.ownerClassName = oldPlaylist.ownerClassName;

                            expander.description = oldPlaylist.description;

                            expander.category = oldPlaylist.category;

                            expandedPlaylist = expander.addTracks(fileArray,
                                    titleArray, descArray, trackTypeArray).build();
                        }
                    }
                }

                // A cancel during building is checked before the result, so the built playlist is
                // dropped and currentPlaylist keeps the old one.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, id);

                    return;

                } else if (expandedPlaylist != null) {
                    // The order is: status EXPANDED, AudioService notified with the old playlist,
                    // currentPlaylist swapped, EXPANDED broadcast, then the optional save. The
                    // save moves the status on to SAVING, then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(oldPlaylist);

                    if (expandedPlaylist != null) {
                        Intent bintent = new Intent();

                        bintent.setAction(BROADCAST_EXPANDED);

                        bintent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expandedPlaylist;

                        bintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(bintent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, id);

                    return;
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is persisted before any checks, so a null currentPlaylist or a bad
                // filename briefly reads as saving until savePlaylist sets ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before super queues it for the worker. A
        // CANCEL therefore reaches the loader or expander still working on an earlier intent, and
        // the CANCEL intent itself later reaches onHandleIntent, where it does nothing.
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf with no start id asks the service to stop regardless of other started
            // intents. onDestroy then cancels whatever is still running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
