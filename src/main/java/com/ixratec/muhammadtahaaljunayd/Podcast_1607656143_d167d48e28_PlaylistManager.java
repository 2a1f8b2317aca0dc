/*
 * An IntentService that loads, expands and saves playlists on its worker thread. Each step's
 * PlaylistStatus is kept both in a volatile field and in private SharedPreferences, so other
 * components can query it through the static readers without holding an instance. onHandleIntent
 * dispatches LOAD, EXPAND and SAVE requests and reports each result as a local broadcast carrying
 * the filename, the playlist id or the status name. The static currentPlaylist is shared state: a
 * successful load or expand replaces it, and later expand and save requests work on whatever it
 * holds. Cancellation arrives through onStartCommand, which sets a flag and cancels the running
 * loader or expander; onDestroy does the same for unfinished work.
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

public class Podcast_1607656143_d167d48e28_PlaylistManager extends IntentService {
    private static final String SERVICE_NAME = "Podcast_1607656143_d167d48e28_PlaylistManager";
    private static final String PREFIX = "com.ixratec.muhammadtahaaljunayd.Podcast_1607656143_d167d48e28.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.ixratec.muhammadtahaaljunayd.PlaylistManager.";
    private static final String PREFS_NAME = "com.ixratec.muhammadtahaaljunayd.Podcast_1607656143_d167d48e28.PlaylistManager";
    /**
     * Action and broadcast names are built from PREFIX, so each action ends in "action." plus its
     * name, such as "action.LOAD". Extras use the shorter EXTRA_PREFIX, and the same extra keys
     * are used both in request intents and in the broadcasts sent back.
     */
    private static final String action_LOAD = PREFIX.concat("action.").concat("LOAD");
    private static final String action_SAVE = PREFIX.concat("action.").concat("SAVE");
    private static final String action_EXPAND = PREFIX.concat("action.").concat("EXPAND");
    private static final String action_CANCEL = PREFIX.concat("action.").concat("CANCEL");
    public static final String extra_FILENAME = EXTRA_PREFIX.concat("extra.FILENAME");
    static final String extra_FILES_RES_ID = EXTRA_PREFIX.concat("extra.FILES_RES_ID");
    static final String extra_TITLES_RES_ID = EXTRA_PREFIX.concat("extra.TITLES_RES_ID");
    static final String extra_DESCRIPTIONS_RES_ID = EXTRA_PREFIX.concat("extra.DESCRIPTIONS_RES_ID");
    static final String extra_TRACK_TYPES_RES_ID = EXTRA_PREFIX.concat("extra.TRACK_TYPES_RES_ID");
    static final String extra_MAX_AGE_MILLISECS = EXTRA_PREFIX.concat("extra.MAX_AGE_MILLISECS");
    static final String extra_SAVE_AFTER_EXPANDING = EXTRA_PREFIX.concat("extra.SAVE_AFTER_EXPANDING");
    private static final String BROADCAST_PREFIX = PREFIX.concat("broadcast.");
    private static final String broadcast_PLAYLIST_LOADED = BROADCAST_PREFIX.concat("PLAYLIST_LOADED");
    private static final String broadcast_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX.concat("PLAYLIST_NOT_LOADED");
    private static final String broadcast_PLAYLIST_SAVED = BROADCAST_PREFIX.concat("PLAYLIST_SAVED");
    public static final String broadcast_PLAYLIST_EXPANDED = BROADCAST_PREFIX.concat("PLAYLIST_EXPANDED");
    static final String broadcast_ERROR = BROADCAST_PREFIX.concat("ERROR");
    public static final String extra_STATUS = EXTRA_PREFIX.concat("extra.STATUS");
    public static final String extra_PLAYLIST_ID = EXTRA_PREFIX.concat("extra.PLAYLIST_ID");
    /**
     * This is the single key under PREFS_NAME, and it holds the PlaylistStatus constant's name().
     */
    static final String STATUS_KEY = "STATUS";
    // Default maximum age of a loaded playlist: one day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the IntentService worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every caller of getCurrentPlaylist and setCurrentPlaylist and
     * outlives any one service instance.
     */
    private static Playlist currentPlaylist;
    /**
     * Each new instance starts as UNKNOWN; the persisted copy in preferences is what the static
     * readers see.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander fields hold the job in progress, so that onStartCommand and
     * onDestroy can reach it to cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    public Podcast_1607656143_d167d48e28_PlaylistManager() {
        super(SERVICE_NAME);
    }

    /**
     * The max age is set to 0L, which turns off the staleness check in loadPlaylist because that
     * check needs maxAgeMillis > 0. The one-day default applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(action_LOAD, null, context, Podcast_1607656143_d167d48e28_PlaylistManager.class);
        intent.putExtra(extra_FILENAME, filename);
        intent.putExtra(extra_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns null when the load is cancelled, fails, is stale or throws. A cancelled or failed
     * load sets no status here, so the status stays LOADING until onHandleIntent sets it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the time the load takes is not counted in
                // the file's age.
                long nowMillis = System.currentTimeMillis();
                loader.loadFile(Podcast_1607656143_d167d48e28_PlaylistManager.this, filename);

                if (loader.isCancelled() || loader.hasFailed())
                    return null;

                long ageMillis = nowMillis - loader.timestamp;
                // For example, with maxAgeMillis = 86,400,000 (one day) and a timestamp 90,000,000
                // ms old, the age exceeds the limit and the result is STALE. A negative age, where
                // the timestamp lies in the future, also counts as stale.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.createPlaylist(Podcast_1607656143_d167d48e28_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told about the new playlist here, before onHandleIntent stores
                // it in currentPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Returns UNKNOWN when the key is missing. A stored string that is not a constant name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                String strStatus = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(strStatus);
            }
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }
    static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * commit writes synchronously, so a static reader in another component sees the new status as
     * soon as setStatus returns.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    /**
     * Keeps the field and the persisted copy in step. Broadcasts read the field, while the static
     * is* helpers read the preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }
    /**
     * These helpers read only preferences, so they work from any ContextWrapper without a service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (action_LOAD.equals(action)) {
            // LOADING is persisted before any work starts, so isLoadingOrExpanding reports true
            // for the whole load.
            Podcast_1607656143_d167d48e28_PlaylistManager.this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(extra_FILENAME);
            long maxAgeMillis = intent.getLongExtra(extra_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            Playlist playlist = null;
            // A null or empty filename skips loading and reports ERROR_LOADING through an error
            // broadcast.
            if (filename != null && !("".equals(filename))) {
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Three cancellation sources are checked: the service flag, the loader's own
                // state, and an expander left over from an earlier request. Any of them ends the
                // request as CANCELLED_LOADING.
                if (Podcast_1607656143_d167d48e28_PlaylistManager.this.cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    Podcast_1607656143_d167d48e28_PlaylistManager.this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Send the Broadcast message.
            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(broadcast_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced before the broadcast, so receivers that call
                // getCurrentPlaylist see the new playlist.
                Podcast_1607656143_d167d48e28_PlaylistManager.currentPlaylist = playlist;
                broadcastIntent.putExtra(extra_FILENAME, filename);
                broadcastIntent.putExtra(extra_PLAYLIST_ID, playlist.id);
                Podcast_1607656143_d167d48e28_PlaylistManager.this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(broadcast_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status name tells receivers why nothing loaded, for example "STALE" or
                // "NOT_FOUND".
                broadcastIntent.putExtra(extra_STATUS, status.name());
                broadcastIntent.putExtra(extra_FILENAME, filename);
                Podcast_1607656143_d167d48e28_PlaylistManager.this.broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if (action_EXPAND.equals(action))  {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever a previous LOAD or EXPAND stored in currentPlaylist.
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                boolean saveAfterExpanding = false;
                // A missing resource id extra defaults to 0.
                int filesResId = intent.getIntExtra(extra_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(extra_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
                int tracktypesResId = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(extra_FILENAME);
                // Saving after expansion happens only when a non-empty filename is given and the
                // boolean extra is true.
                if (! "".equals(filename))
                    saveAfterExpanding = intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // A cancel received before expansion starts ends the request as
                // CANCELLED_EXPANDING, without touching resources.
                if (Podcast_1607656143_d167d48e28_PlaylistManager.this.cancelled) {
                    Podcast_1607656143_d167d48e28_PlaylistManager.this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        // The expander gets the current playlist's id, title and metadata, so the
                        // expanded playlist keeps the same identity. Only the tracks come from the
                        // four string-array resources.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(tracktypesResId);
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.description = playlist.description;
                            expander.link = playlist.link;
                            expander.folder = playlist.folder;
                            expander.ownerClassName = playlist.ownerClassName;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // onStartCommand can cancel the expander on the main thread while addTracks or
                // build runs, so this check follows the build.
                if (expander != null && expander.isCancelled()) {
                    Podcast_1607656143_d167d48e28_PlaylistManager.this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // On success the status becomes EXPANDED, AudioService is notified,
                // currentPlaylist is replaced and the id is broadcast. An optional save then moves
                // the status on to SAVED or ERROR_SAVING.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    // Send the Broadcast message.
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(broadcast_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Podcast_1607656143_d167d48e28_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(extra_PLAYLIST_ID, expandedPlaylist.id);
                        Podcast_1607656143_d167d48e28_PlaylistManager.this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                // With no current playlist there is nothing to expand, so the error broadcast
                // carries neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (action_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever currentPlaylist holds to the given filename.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(extra_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (action_CANCEL.equals(action))  {
            // Cancellation is handled in onStartCommand.
        }
    }
    /**
     * A null playlist or a null or empty filename reports ERROR_SAVING without writing. Otherwise
     * the playlist is wrapped in a loader and written. Success sets SAVED and sends the saved
     * broadcast; an IOException falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.saveFile(Podcast_1607656143_d167d48e28_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Send the Broadcast message.
            broadcastPlaylistSaved(filename);
            // This return keeps a successful save from reaching the error reporting below.
            return;
        }
        catch (IOException ex) {ex.printStackTrace();}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcast_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extra_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * The status name is always included. The filename and playlist id are added only when
     * non-null, so receivers can use hasExtra to tell which are present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcast_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extra_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(extra_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(extra_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A loader in SAVING state is not cancelled here, so a write in progress can finish. A
        // pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)  {
        if (intent != null) {
            String action = intent.getAction();
            if (action_CANCEL.equals(action))  {
                Podcast_1607656143_d167d48e28_PlaylistManager.this.cancelled = true;
                if (loader != null)
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                if (expander != null)
                    expander.cancel();
                // Called after the flag is set and the loader and expander are cancelled, so any
                // work still running sees the cancellation.
                Podcast_1607656143_d167d48e28_PlaylistManager.this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
