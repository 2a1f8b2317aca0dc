/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A LOAD reads a playlist file through a
 * PlaylistLoader and checks its age. An EXPAND adds tracks from string-array resources to the
 * current playlist through a PlaylistExpander, and a SAVE writes the current playlist to a file.
 * The static currentPlaylist carries results between these steps: successful loads and expansions
 * replace it, and EXPAND and SAVE read it. Each status change is kept in a volatile field and in
 * SharedPreferences, so static helpers can report progress without the service instance, while a
 * CANCEL intent is handled on the main thread and stops the running loader or expander.
 */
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

public class Audioplayer_1607656361_6244fae21a_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by every instance of the service and reachable through the static getter and setter;
     * set by successful loads and expansions and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    static final String KEY_STATUS = "STATUS";
    /**
     * Written by the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; savePlaylist reuses this field for its saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so any later LOAD or EXPAND
     * handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value persisted by setStatus; broadcastError and the not-loaded broadcast copy
     * it into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    @Override // android.app.IntentService, android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread rather than queued, because the worker thread
        // is busy with the request being cancelled; the intent still goes to super, and
        // onHandleIntent ignores it because no branch matches.
        if (intent != null && "com.ixratec.muhammadtahaaljunayd.Audioplayer_1607656361_6244fae21a.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override // android.app.IntentService, android.app.Service
    public void onDestroy() {
        // A running load is cancelled, a running save is left to finish
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        // Unlike the loader, a running or pending expansion is cancelled whatever the status.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.Audioplayer_1607656361_6244fae21a.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1607656361_6244fae21a_PlaylistManager.class);
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", filename);
        // Zero means no age limit in loadPlaylist, so intents built here accept a playlist of any
        // age; an intent without this extra gets the 24-hour default in onHandleIntent.
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String getActionPrefix() {
        // Common prefix of the action and broadcast strings used below; the extra keys use a
        // shorter form without the class part and do not start with it.
        return "com.ixratec.muhammadtahaaljunayd.Audioplayer_1607656361_6244fae21a.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static PlaylistStatus getSavedStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file that setStatus writes, so this reflects the last status committed
        // by any instance of the service.
        SharedPreferences sp = context.getSharedPreferences("com.ixratec.muhammadtahaaljunayd.Audioplayer_1607656361_6244fae21a.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains(KEY_STATUS)) {
            // setStatus only stores enum names, so valueOf succeeds on values written there; an
            // absent key leaves UNKNOWN.
            status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getSavedStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getSavedStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getSavedStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1607656361_6244fae21a_PlaylistManager() {
        // The name given to IntentService labels its worker thread.
        super(Audioplayer_1607656361_6244fae21a_PlaylistManager.class.getSimpleName());
    }

    @Override // android.app.IntentService, android.app.Service
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast in this class is sent
        // through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private Playlist expandPlaylist(Playlist playlist, Resources resources, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist expandedPlaylist = null;
        if (playlist != null && resources != null) {
            // Stored in the field before the resource arrays are read so that CANCEL or onDestroy
            // can reach this expander while addTracks runs.
            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (this.expander != null) {
                // Each id must name a string-array resource, as getStringArray throws
                // Resources.NotFoundException otherwise.
                String[] filenames = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander expander = this.expander;
                // The id and title go to the constructor and the other metadata is copied here, so
                // the new playlist keeps the source playlist's identity.
                expander.folder = playlist.folder;
                expander.ownerClassName = playlist.ownerClassName;
                expander.imageUrl = playlist.imageUrl;
                expander.description = playlist.description;
                expander.category = playlist.category;
                expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
            }
        }
        return expandedPlaylist;
    }

    /**
     * maxAgeMillis is the maximum age. The method returns null on cancel, loader failure,
     * a stale file, a missing file or an I/O error. Cancel and loader failure leave the status at
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Assigned before read so that a CANCEL arriving mid-read can mark this loader.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before loadFile so the time spent reading does not count towards the
                // playlist's age.
                long loadStartTimestamp = System.currentTimeMillis();
                this.loader.loadFile(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // A negative age means the saved timestamp lies after the load start. Unless
                    // maxAgeMillis <= 0, that counts as stale.
                    long playlistAge = loadStartTimestamp - this.loader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillis <= 0 || playlistAge >= 0 && playlistAge <= maxAgeMillis) {
                        // Example: a load starting at 1,000,000 ms on a file stamped 990,000 ms
                        // gives an age of 10,000 ms, accepted under the 86,400,000 ms default; a
                        // stamp of 1,005,000 gives -5,000 and is STALE unless maxAgeMillis is 0 or
                        // less.
                        playlist = this.loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts the result and
                        // before broadcastPlaylistLoaded replaces currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                } else {
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so this catch must stay before the
                // general one for NOT_FOUND to be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename becomes ERROR_SAVING without creating a
        // loader; a SAVE with no current playlist ends here.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the write so that onDestroy does not cancel this loader.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any earlier loading loader, so a later CANCEL or onDestroy sees this saving
        // loader.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                // Only IOException is caught; the status stays SAVING until saveFile returns.
                this.loader.saveFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ixratec.muhammadtahaaljunayd.Audioplayer_1607656361_6244fae21a.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so each caller sets the error status before calling
        // this.
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        // LocalBroadcastManager delivers only to receivers in this process.
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixratec.muhammadtahaaljunayd.Audioplayer_1607656361_6244fae21a.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ixratec.muhammadtahaaljunayd.Audioplayer_1607656361_6244fae21a.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86,400,000 ms, that is 24 hours.
                long maxAgeMillis = intent.getLongExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing filename is caught after LOADING was already persisted and ends at
                // ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel counts whether it came through the service flag, the loader or an
                // expander left from an earlier EXPAND; any one of them turns even a successful
                // load into CANCELLED_LOADING.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                        return;
                    }
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.ixratec.muhammadtahaaljunayd.Audioplayer_1607656361_6244fae21a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers tell the reason from STATUS: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING when the loader reported failure.
                    notLoadedIntent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if ("com.ixratec.muhammadtahaaljunayd.Audioplayer_1607656361_6244fae21a.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever playlist the last load, expansion or
                // setCurrentPlaylist left.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                int trackFilesArrayResId = intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILES_RES_ID", 0);
                int trackTitlesArrayResId = intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.TITLES_RES_ID", 0);
                int trackDescriptionsArrayResId = intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesArrayResId = intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                boolean saveAfterExpanding = false;
                String saveFilename = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, so with the flag set savePlaylist later
                // rejects it as ERROR_SAVING; an empty filename turns the save off.
                if (!"".equals(saveFilename) && intent.getBooleanExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                }
                Playlist expandedPlaylist = null;
                // Checked before expanding so that an earlier cancel skips the work; the check
                // after expandPlaylist catches a cancel during expansion.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    expandedPlaylist = expandPlaylist(playlist, getResources(), trackFilesArrayResId, trackTitlesArrayResId, trackDescriptionsArrayResId, trackTypesArrayResId);
                }
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // A null result means expandPlaylist had no playlist or resources, or build
                // returned null; it is reported as ERROR_EXPANDING.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion;
                    // currentPlaylist switches to the expanded one only below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.ixratec.muhammadtahaaljunayd.Audioplayer_1607656361_6244fae21a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before sending so that receivers calling getCurrentPlaylist
                        // find the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        // The save moves the status on to SAVING and then SAVED or ERROR_SAVING,
                        // so EXPANDED is not the final persisted value.
                        savePlaylist(expandedPlaylist, saveFilename);
                        return;
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else if ("com.ixratec.muhammadtahaaljunayd.Audioplayer_1607656361_6244fae21a.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again on a valid request, or overwrites it with
                // ERROR_SAVING when there is no current playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.ixratec.muhammadtahaaljunayd.Audioplayer_1607656361_6244fae21a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so that receivers calling getCurrentPlaylist find the loaded
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // commit writes synchronously, so the status is persisted before the next step runs and
        // the static helpers see it at once.
        SharedPreferences sp = getSharedPreferences("com.ixratec.muhammadtahaaljunayd.Audioplayer_1607656361_6244fae21a.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
}
