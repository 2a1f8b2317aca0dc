package com.ixratec.muhammadtahaaljunayd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manager responsible for (asynchronously) loading playlists.
 *
 */
public class Audio76359_PlaylistManager extends IntentService {

    /**
     * Playlist-loading/-saving and -expansion actions.
     */
    public static final String ACTION_LOAD = "com.ixratec.muhammadtahaaljunayd.Audio76359.PlaylistManager.action.LOAD";
    /**
     * Handled in onStartCommand() on the main thread, so it takes effect while the worker thread
     * is still busy with an earlier intent.
     */
    static final String ACTION_CANCEL = "com.ixratec.muhammadtahaaljunayd.Audio76359.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = "com.ixratec.muhammadtahaaljunayd.Audio76359.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.ixratec.muhammadtahaaljunayd.Audio76359.PlaylistManager.action.SAVE";

    /**
     * Names of various extras.
     */
    static final String EXTRA_FILENAME = "com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist(), so the playlist is loaded
     * however old it is.
     */
    static final String EXTRA_MAX_AGE_MILLISECONDS = "com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the name of a PlaylistStatus constant, not the enum itself.
     */
    static final String EXTRA_STATUS = "com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.STATUS";

    /**
     * Playlist loaded/not loaded broadcasts.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.ixratec.muhammadtahaaljunayd.Audio76359.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixratec.muhammadtahaaljunayd.Audio76359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Playlist saved broadcast.
     */
    static final String BROADCAST_PLAYLIST_SAVED = "com.ixratec.muhammadtahaaljunayd.Audio76359.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Playlist expanded broadcast.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixratec.muhammadtahaaljunayd.Audio76359.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Error broadcast.
     */
    static final String BROADCAST_ERROR = "com.ixratec.muhammadtahaaljunayd.Audio76359.PlaylistManager.broadcast.ERROR";

    /**
     * The name of the shared preferences file holding the status.
     */
    static final String PREFS_NAME = "com.ixratec.muhammadtahaaljunayd.Audio76359.PlaylistManager";

    /**
     * The default maximum age of a playlist in milliseconds.
     */
    static final long DAY_MILLISECONDS = 86400000L;

    /**
     * The key used for saving a playlist's status.
     */
    static final String KEY_STATUS = "STATUS";

    /**
     * Cancelled flag.
     */
    private volatile boolean cancelled;

    /**
     * Status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The builder.
     */
    private volatile Playlist.PlaylistExpander builder;

    /**
     * The active playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Local instance of the Local Broadcast Manager.
     */
    private LocalBroadcastManager bcastMgr;

    /**
     * Creates an <code>Audio76359_PlaylistManager</code> object.
     * <p>
     * &nbsp;
     */
    public Audio76359_PlaylistManager() {
        // Superclass constructor needs a name for the worker thread
        super("Audio76359_PlaylistManager");
    }

    /**
     * Builds the load intent.
     *
     * @param ctx the context
     * @param   fileName  the playlist filename
     * @return   the intent
     *
     */
    static Intent buildLoadIntent(Context ctx, String fileName) {
        Intent loadIntent = new Intent(Audio76359_PlaylistManager.ACTION_LOAD,
                                       null, ctx, Audio76359_PlaylistManager.class);
        loadIntent.putExtra(Audio76359_PlaylistManager.EXTRA_FILENAME, fileName);
        // 0 turns off the age check. Without this extra, onHandleIntent() falls back to
        // DAY_MILLISECONDS (24 × 60 × 60 × 1000 = 86400000), and a file saved more than a day
        // ago is rejected as stale.
        loadIntent.putExtra(Audio76359_PlaylistManager.EXTRA_MAX_AGE_MILLISECONDS, 0L);

        return loadIntent;
    }

    /**
     * Loads a playlist.
     *
     * @param filename
     *           the filename
     * @param maxAgeMilliSecs
     *           maximum allowed age of the playlist in milliseconds
     *
     * @return the playlist; <code>null</code> if the playlist could not be
     *         loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist loaded = null;

        // Create and initialize our local loader
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            PlaylistStatus status = null;

            // Age is measured from the time the file was saved. With maxAgeMilliSecs = 86400000
            // and a file saved 25 hours ago, age = 90000000, which is over the limit, so the
            // result is STALE and nothing is loaded.
            try {
                // Reference time for the age calculation
                long timeStart = System.currentTimeMillis();

                // Read the playlist file and the time it was saved
                this.loader.loadFile(this, filename);

                // Loader cancelled or failed?
                if (this.loader.isCancelled() ||
                    this.loader.hasFailed()) {
                    // A failed loader reports ERROR_LOADING; a cancelled one is marked
                    // CANCELLED_LOADING by onHandleIntent().
                    if (this.loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Calculate the age of the playlist in milliseconds
                long age = timeStart - this.loader.timestamp;

                // Is the playlist older than the allowed maximum age (or
                // dated in the future)...
                if ((maxAgeMilliSecs > 0) &&
                    ((age < 0) ||
                     (age > maxAgeMilliSecs))) {
                    // ...yes...mark it as stale
                    this.setStatus(PlaylistStatus.STALE);
                } else {
                    // ...no...so it is okay to load the playlist

                    // Load and parse the playlist file
                    loaded = this.loader.createPlaylist(this);

                    // Playlist successfully loaded
                    status = PlaylistStatus.FRESH;

                    // FRESH is committed before AudioService is told, so status queries made from
                    // that callback already see the loaded state.
                    this.setStatus(status);

                    // Runs before onHandleIntent() makes this playlist current and sends the
                    // 'loaded' broadcast.
                    AudioService.onPlaylistLoaded(loaded);
                }
            } catch (FileNotFoundException e) {
                // The null result makes onHandleIntent() send a 'not loaded' broadcast carrying
                // NOT_FOUND.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } // if
        // null when the playlist is stale, missing, unreadable, cancelled or failed. The status
        // tells these cases apart.
        return loaded;
    }

    /**
     * Reads the status from storage.
     *
     * @param ctx
     *          the context
     * @return the status
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The status is stored in preferences, so the static queries below can see what the worker
        // thread last committed without needing a service instance.
        SharedPreferences prefs =
                  ctx.getSharedPreferences(PREFS_NAME,
                                           Context.MODE_PRIVATE);

        if (prefs != null) {
            // Read the status
            if (prefs.contains (KEY_STATUS)) {
                String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf() throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus name.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Returns the prefix used by the playlist manager.
     *
     * @return the playlist manager prefix
     *
     */
    public static String getPrefix() {
        // Matches the prefix of the actions, broadcasts and PREFS_NAME. The extras use a different
        // prefix, without "Audio76359".
        return "com.ixratec.muhammadtahaaljunayd.Audio76359.PlaylistManager.";
    }

    /**
     * Sets the active playlist.
     *
     * @param playlist
     *          the playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist.
     *
     * @param playlist  the playlist
     * @param fileName  the playlist file name
     *
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null/empty filename skips straight to the ERROR_SAVING tail.
        if ((playlist != null) &&
            (fileName != null) &&
            (!"".equals(fileName))) {
            this.setStatus(PlaylistStatus.SAVING);

            this.loader = new Playlist.PlaylistLoader(playlist);

            // No loader?
            if (this.loader == null) {
                return;
            }

            try {
                this.loader.saveFile(this, fileName);

                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(fileName);
                // Returning here skips the error status and error broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } // if
        // Reached for invalid arguments or an IOException from save().
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * Updates the status (in memory) and sets the <code>KEY_STATUS</code>
     * preference in the shared preferences.
     *
     * @param status
     *          the status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Every change is written through, so other components polling readStatus() follow the
        // worker's progress.
        this.saveStatus(KEY_STATUS, this.status);
    }

    /**
     * Broadcasts that the playlist has been successfully saved.
     *
     * @param   fileName  the playlist file name
     *
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, fileName);

        // Broadcast the event
        this.bcastMgr.sendBroadcast(broadcast);
    }

    /**
     * Saves the value of the status variable in the shared preferences (with
     * the specified key).
     *
     * @param key
     *          the key
     * @param value
     *          the status variable's value
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs =
                  this.getSharedPreferences(PREFS_NAME,
                                            Context.MODE_PRIVATE);

        if (prefs != null) {
            // Open the shared preference file in 'edit' mode
            SharedPreferences.Editor prefEdit = prefs.edit();

            // commit() writes synchronously on the worker thread, so a readStatus() that runs
            // after this returns sees the new value.
            if (prefEdit != null) {
                // Save the new value
                prefEdit.putString(key, value.name());

                // Commit the edit
                prefEdit.commit();
            }
        }
    }

    /**
     * Sends a playlist manager error broadcast.
     *
     * @param   fileName  the playlist file name
     * @param   playlistID  the ID of the playlist
     *
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Reads the current status at send time, so callers must call setStatus() before
        // broadcastError().
        broadcast.putExtra(EXTRA_STATUS, this.status.name());

        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        // Broadcast the event
        this.bcastMgr.sendBroadcast(broadcast);
    }

    /**
     * Returns the active playlist.
     *
     * @return the active playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Is the active playlist being expanded?
     *
     * @param ctx
     *          the context
     * @return <code>true</code> if so; <code>false</code> if not
     *
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Is the active playlist loading or expanding?
     *
     * @param ctx
     *          the context
     * @return <code>true</code> if so; <code>false</code> if not
     *
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);

        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Is the active playlist saving or expanding?
     *
     * @param ctx
     *          the context
     * @return <code>true</code> if so; <code>false</code> if not
     *
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);

        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        // bcastMgr is set only here. All broadcast helpers depend on it.
        super.onCreate();

        // Get a reference to the Local Broadcast Manager
        this.bcastMgr = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a loader that is still at work (unless saving) and a
        // running builder
        if ((this.status != PlaylistStatus.SAVING) &&
            (this.loader != null) &&
            ((this.loader.isRunning()) ||
             (this.loader.isPending()))) {
            // Skipped while SAVING so an in-progress save is not interrupted. Only a loader that
            // is reading or parsing is cancelled.
            this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }

        if ((this.builder != null)  &&
            ((this.builder.isPending()) ||
             (this.builder.isRunning()))) {
           this.builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. Cancellation arrives through
     * onStartCommand() on the main thread, hence the volatile fields.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first. Every outcome below overwrites it.
                this.setStatus(PlaylistStatus.LOADING);

                // Get the playlist filename
                String fileName =
                    intent.getStringExtra(EXTRA_FILENAME);

                // Get the maximum age (milliseconds)
                long maxAgeMilliSecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS,
                                        DAY_MILLISECONDS);

                // Did we get a filename?
                if ((fileName == null) ||
                    ("".equals(fileName))) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }

                // Load the playlist
                Playlist playlist = this.loadPlaylist(fileName, maxAgeMilliSecs);

                // Playlist loading/saving/expanding cancelled?
                if ((this.cancelled) ||
                    ((this.loader != null) &&
                     (this.loader.isCancelled())) ||
                    ((this.builder != null) &&
                     (this.builder.isCancelled()))) {
                    // Cancellation wins even when loadPlaylist() returned a playlist. In that case
                    // the playlist is not made current.
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        // Send 'playlist loaded' broadcast
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set loaded playlist as current
                        Audio76359_PlaylistManager.currentPlaylist = playlist;

                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // Broadcast the event
                        this.bcastMgr.sendBroadcast(broadcast);
                    }
                } else {
                    // Send 'playlist not loaded' broadcast
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());

                    broadcast.putExtra(EXTRA_FILENAME, fileName);

                    // Broadcast the event
                    this.bcastMgr.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Make sure we actually have a playlist to expand!
                String playlistID = null;
                Playlist playlist;
                Playlist expanded = null;

                // Expansion works on the static current playlist, so an earlier successful LOAD or
                // a setCurrentPlaylist() call must come first.
                playlist = Audio76359_PlaylistManager.currentPlaylist;

                if (playlist != null) {
                    playlistID = playlist.id;
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                // Get the resource IDs of the track arrays
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // Each ID defaults to 0 when absent. 0 is not a valid resource ID, so
                // getStringArray() below throws Resources.NotFoundException unless all four IDs
                // are supplied.
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // Get the filename to save the expanded playlist to
                String expandedFileName =
                    intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // If the 'expanded' filename is empty, then we're not
                // 'saving-after-expanding'
                if ((saveAfterExpanding) &&
                    ("".equals(expandedFileName))) {
                    // Only an empty string clears the flag. A null filename keeps it set, and
                    // savePlaylist() then reports ERROR_SAVING.
                    saveAfterExpanding = false;
                }

                // Build the expanded playlist from the track resource arrays
                if (this.cancelled) {
                    // The flag is checked once before building. Cancellation after this point
                    // reaches the builder through builder.cancel().
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Send error/cancelled message.
                    this.broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = this.getResources();

                    if (resources != null) {
                        // Kept in a field so onStartCommand() and onDestroy() can cancel it from
                        // the main thread.
                        this.builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if (this.builder != null) {
                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] types = resources.getStringArray(trackTypesResID);

                            // Copies the source metadata so the expanded playlist keeps the same
                            // id, title, folder, owner, description, author and category.
                            Playlist.PlaylistExpander builder = this.builder;
                            builder.description = playlist.description;
                            builder.author = playlist.author;
                            builder.category = playlist.category;
                            builder.folder = playlist.folder;
                            builder.ownerClassName = playlist.ownerClassName;
                            expanded = builder.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }

                // Expanding cancelled?
                if ((this.builder != null) &&
                    (this.builder.isCancelled())) {
                    // Send error/cancelled message.
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistID);
                } else if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is notified before currentPlaylist is replaced with the
                    // expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    if (expanded != null) {
                        // Send 'playlist expanded' broadcast
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set expanded playlist as current
                        Audio76359_PlaylistManager.currentPlaylist = expanded;

                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                        // Broadcast the event
                        this.bcastMgr.sendBroadcast(broadcast);
                    }

                    if (saveAfterExpanding) {
                        // Runs after the 'expanded' broadcast, so status moves EXPANDED → SAVING →
                        // SAVED or ERROR_SAVING.
                        this.savePlaylist(expanded, expandedFileName);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Send error/cancelled message.
                    this.broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist() sets SAVING again when its arguments are valid. This earlier call
                // covers the status during the call itself.
                this.setStatus(PlaylistStatus.SAVING);

                // Save the current playlist
                String fileName =
                    intent.getStringExtra(EXTRA_FILENAME);

                this.savePlaylist(Audio76359_PlaylistManager.currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // We honor this request in onStartCommand()
            }
        } // if
    }

    /**
     * Runs on the main thread for every start request, before the intent is queued for the worker.
     * The flags set here are seen by the worker's checks, and stopSelf() then ends the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Did someone try to cancel the spawned thread?
        if ((intent != null) &&
            (ACTION_CANCEL.equals(intent.getAction()))) {
            // Notify the thread...
            this.cancelled = true;

            // Cancel the loader
            if (this.loader != null) {
                this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }

            // Cancel the builder
            if (this.builder != null) {
               this.builder.cancel();
            }

            // Stop.
            this.stopSelf();
        } // if
        // The cancel intent is still queued. onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
