/*
 * Loads, expands and saves one shared playlist in response to queued intents. LOAD reads a file
 * through a PlaylistLoader, rejects it if it is stale, and publishes the result as
 * currentPlaylist. EXPAND needs an earlier load or a setCurrentPlaylist call: it rebuilds
 * currentPlaylist from four parallel string-array resources and can save the result afterwards.
 * SAVE writes currentPlaylist to a file. CANCEL is acted on at once from the main thread through
 * the volatile fields, while the worker thread checks those fields after each long step.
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
 * IntentService that runs LOAD, EXPAND and SAVE one intent at a time on its worker thread. Each
 * step writes its status to shared preferences, so the static getters work without a live
 * instance, and sends results through broadcastManager.
 */
public class Podcast_1607661003_08d3427947_PlaylistManager extends IntentService {

    /**
     * Set in onCreate. Every result and error goes out through this manager, so receivers must
     * register with LocalBroadcastManager in the same process to see them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These three fields are volatile because onStartCommand and onDestroy read or change them on
     * the main thread while onHandleIntent works on the worker thread. Each load and save replaces
     * loader with a new instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing in this class clears this flag. Once a CANCEL arrives, every later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so every instance and thread shares it. broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setCurrentPlaylist write it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Podcast_1607661003_08d3427947_PlaylistManager() {
        super("Podcast_1607661003_08d3427947_PlaylistManager");
    }


    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra, the
     * default is one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent("com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947.PlaylistManager.action.LOAD",
                null, context, Podcast_1607661003_08d3427947_PlaylistManager.class);
        result.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }


    /**
     * Returns null until a load, an expand or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * The status is read from shared preferences, not from a running instance. A status left by an
     * instance that stopped partway stays there, because nothing resets it when a new instance
     * starts.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {

        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // CANCEL is handled here because onStartCommand runs on the main thread right away.
        // onHandleIntent would only reach it after the current job finishes. The loader is told
        // through cancelMode and the expander through cancel().
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The superclass queues every intent, CANCEL included. The queued CANCEL then reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if ("com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947.PlaylistManager.action.LOAD".equals(action)) {
                // The status is set before the filename is checked, so a bad filename still moves
                // it from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME");
                // If the extra is missing, a file older than one day counts as stale.
                final long maxAgeMillis = intent.getLongExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets the status itself (STALE, FRESH, NOT_FOUND or ERROR_LOADING)
                // and returns null in every case except success.
                Playlist result = loadPlaylist(filename, maxAgeMillis);

                // Checked after loading because the main thread may cancel during the load. A
                // successful result is then thrown away, and currentPlaylist keeps its old value
                // because broadcastPlaylistLoaded is never reached.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (result != null) {
                    broadcastPlaylistLoaded(filename, result);
                } else {
                    // The status name goes with this broadcast, so receivers can tell STALE from
                    // NOT_FOUND. If the loader failed or was cancelled without throwing, the
                    // status sent is still LOADING.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if ("com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist inputPlaylist = getCurrentPlaylist();
                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = inputPlaylist.id;

                // A missing extra yields 0, and getStringArray(0) throws
                // Resources.NotFoundException. All four resource-id extras are therefore needed.
                final int filesResId = intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME");
                // Only an empty filename turns saving off. A null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (inputPlaylist != null) {

                    // build the expanded playlist from the resource arrays
                    Resources resources = getResources();
                    if (resources != null) {

                        // The expander is stored in the field before tracks are added, so
                        // onStartCommand or onDestroy can cancel it while it builds.
                        expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);

                        if (expander != null) {

                            String[] resourceFiles = resources.getStringArray(filesResId);
                            String[] resourceTitles = resources.getStringArray(titlesResId);
                            String[] resourceDescriptions = resources.getStringArray(descriptionsResId);
                            String[] resourceTrackTypes = resources.getStringArray(trackTypesResId);

                            Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.folder = inputPlaylist.folder;
                            currentExpander.ownerClassName = inputPlaylist.ownerClassName;

                            // The four arrays are passed together, in order, as parallel inputs to
                            // addTracks.
                            expandedPlaylist = currentExpander.addTracks(resourceFiles, resourceTitles, resourceDescriptions, resourceTrackTypes).build();
                        }
                    }
                }

                // Checked after build because the main thread may have cancelled the expander
                // during addTracks or build.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the input playlist, while the broadcast below replaces
                    // currentPlaylist with the expanded one.
                    AudioService.onPlaylistExpanded(inputPlaylist);

                    broadcastPlaylistExpanded(expandedPlaylist);

                    // Saving happens after the expanded broadcast, so the status then goes on to
                    // SAVING and SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME");

                // Saves whatever currentPlaylist holds when this intent is handled.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947.PlaylistManager.action.CANCEL".equals(action)) {

                // cancelling is handled in onStartCommand
            }
        }
    }


    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        Playlist result = null;

        // The new loader is stored in the field so a CANCEL or onDestroy can set its cancelMode
        // during loadFile.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loadFile, so the time spent reading the file does not
                // count toward the file's age.
                long nowTimeStamp = System.currentTimeMillis();
                loader.loadFile(this, filename);
                // Returns null without changing the status, which stays LOADING. The caller's
                // cancellation check then decides what is reported.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return result;
                }

                // treat the file as stale when it is older than maxAgeMillis
                long lastModifiedOffset = nowTimeStamp - loader.timestamp;
                if (maxAgeMillis > 0 && (lastModifiedOffset < 0
                        || lastModifiedOffset > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }

                result = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }


    private void savePlaylist(final Playlist inputPlaylist, final String filename) {

        if (inputPlaylist == null
                || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again here because EXPAND also calls this method. onDestroy reads SAVING to avoid
        // cancelling a save that is in progress.
        setStatus(PlaylistStatus.SAVING);

        // This replaces the loader field, so a CANCEL that arrives during saveFile sets cancelMode
        // on the loader doing the save.
        loader = new Playlist.PlaylistLoader(inputPlaylist);
        if (loader == null) {
            return;
        }

        try {
            loader.saveFile(this, filename);
            // SAVED is set only if saveFile returns without throwing.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    private void setStatus(PlaylistStatus status) {

        // The field serves readers in this instance, such as onDestroy and the STATUS extra in
        // broadcasts. The preference serves the static getters.
        this.status = status;
        putStatus("STATUS", status);
    }


    private void putStatus(String key, PlaylistStatus status) {

        // Uses the same preferences name as getStatus. commit writes synchronously, so the new
        // value is stored before any broadcast that follows it.
        SharedPreferences sharedPrefs = getSharedPreferences("com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs == null) {
            return;
        }

        SharedPreferences.Editor editor = sharedPrefs.edit();
        if (editor != null) {
            editor.putString(key, status.name());
            editor.commit();
        }
    }


    /**
     * Returns UNKNOWN when nothing has been stored yet. Any other value is an enum name written by
     * putStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null
                && sharedPrefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }


    @Override
    public void onDestroy() {
        // The loader is left alone during SAVING, so a save in progress finishes. A running or
        // pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Every action and broadcast name in this class starts with this prefix. The extra keys use a
     * shorter prefix and do not.
     */
    public static String getActionPrefix() {
        return "com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947.PlaylistManager.";
    }


    private void broadcastPlaylistLoaded(final String filename, Playlist inputPlaylist) {

        Intent intent = new Intent();
        intent.setAction("com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // set the current playlist
        currentPlaylist = inputPlaylist;

        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", filename);

        if (inputPlaylist != null) {
            intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.PLAYLIST_ID", inputPlaylist.id);
        }

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Also publishes the expanded playlist as currentPlaylist before sending, which replaces the
     * one that was expanded.
     */
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {

        Intent intent = new Intent();
        intent.setAction("com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // set the current playlist
        currentPlaylist = expandedPlaylist;

        if (expandedPlaylist != null) {
            intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        }

        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastPlaylistSaved(final String filename) {

        Intent intent = new Intent();
        intent.setAction("com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastPlaylistNotLoaded(final String filename) {

        Intent intent = new Intent();
        intent.setAction("com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so it holds whatever loadPlaylist last set.
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * The STATUS extra is read from the field, so each caller sets the status first. The filename
     * and playlist id are added only when non-null: EXPAND errors send no filename, and LOAD and
     * SAVE errors send no id.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction("com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Lets other code supply the playlist that EXPAND and SAVE will use, without going through a
     * load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
