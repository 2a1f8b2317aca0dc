/*
 * A background IntentService that loads, expands and saves a playlist one intent at a time,
 * posting each outcome as a local broadcast. A LOAD intent reads a playlist file through
 * Playlist.PlaylistLoader and can reject it as stale by age. EXPAND builds a fuller playlist from
 * string-array resources through Playlist.PlaylistExpander, and SAVE writes the current playlist
 * to a file. The playlist produced by LOAD or EXPAND is kept in a static field so other components
 * and later intents can read it. Each stage's PlaylistStatus is also stored in private shared
 * preferences, which lets the static helpers report status without a service instance, while a
 * CANCEL intent is acted on in onStartCommand before it is queued.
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

public class Podcast_1607656096_76286bd778_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the latest status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read it, and setStatus keeps it in step with the stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent,
     * on the worker thread, replaces these objects.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent; LOAD and EXPAND check it to take their cancelled branches.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; it is set by LOAD, by EXPAND, or directly
     * through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;


        public Podcast_1607656096_76286bd778_PlaylistManager() {
            super("Podcast_1607656096_76286bd778_PlaylistManager");
        }

        /**
         * The max age of 0 turns off the staleness check in loadPlaylist, whereas an intent
         * without that extra gets one day.
         */
        static Intent createLoadIntent(Context context, String filename) {
            Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                      context, Podcast_1607656096_76286bd778_PlaylistManager.class);
            intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
            return intent;
        }

        /**
         * Returns a playlist only when the file loads, is neither cancelled nor failed, and passes
         * the age test. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING,
         * or with status left at LOADING when the loader was cancelled or failed without throwing.
         */
        private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
            loader = new Playlist.PlaylistLoader();
            if (loader == null) {
                return null;
            }
            Playlist result = null;
            try {
                // Sampled before loadFile, so age is measured from the start of loading.
                long now = System.currentTimeMillis();
                loader.loadFile(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the default one-day limit of 86,400,000 ms, a file stamped two
                    // days ago gives fileAge 172,800,000, which exceeds it, so STALE is set and
                    // null returned; a timestamp later than now gives a negative age and is also
                    // stale.
                    long fileAge = now - loader.timestamp;
                    // With a positive maximum age, files that are too old or dated in the future are stale
                    if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the new playlist before onHandleIntent stores it
                        // in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return result;
        }

        /**
         * Reads the value persisted by putStatus, returning UNKNOWN when nothing is stored;
         * valueOf throws if the stored string is not a PlaylistStatus name.
         */
        static PlaylistStatus getStatus(ContextWrapper context) {
            PlaylistStatus result = PlaylistStatus.UNKNOWN;
            SharedPreferences prefs = context.getSharedPreferences("com.ixratec.muhammadtahaaljunayd.Podcast_1607656096_76286bd778.PlaylistManager", Context.MODE_PRIVATE);
            if (prefs != null && prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
            return result;
        }

        /**
         * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
         * broadcast.ERROR, so senders and receivers must build names the same way to match.
         */
        public static String getActionPrefix() {
            return "com.ixratec.muhammadtahaaljunayd.Podcast_1607656096_76286bd778.PlaylistManager.";
        }

        static void setCurrentPlaylist(Playlist playlist) {
            currentPlaylist = playlist;
        }

        /**
         * On success it sets SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
         * filename, or an IOException each end in ERROR_SAVING and an ERROR broadcast carrying the
         * filename.
         */
        private void savePlaylist(Playlist playlist, String filename) {
            boolean success = false;
            if ((playlist != null) && (filename != null) && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                }
                try {
                    loader.saveFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (!success) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

        /**
         * Writing both copies lets the static queries, which read only the stored copy, agree with
         * the broadcasts, which read the field.
         */
        private void setStatus(PlaylistStatus status) {
            this.status = status;
            putStatus("STATUS", status);
        }

        private void broadcastPlaylistSaved(String filename) {
            Intent broadcast = new Intent();
            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcast);
        }

        private void putStatus(String key, PlaylistStatus value) {
            SharedPreferences prefs = getSharedPreferences("com.ixratec.muhammadtahaaljunayd.Podcast_1607656096_76286bd778.PlaylistManager", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putString(key, value.name());
                    // commit writes synchronously on the worker thread, so the status is persisted
                    // before the handler moves on.
                    prefsEditor.commit();
                }
            }
        }

        /**
         * Carries the current status name so receivers can tell which stage failed; filename and
         * playlist id are added only when non-null.
         */
        private void broadcastError(String filename, String playlistId) {
            Intent broadcast = new Intent();
            broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.STATUS", status.name());
            if (filename != null) {
                broadcast.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", filename);
            }
            if (playlistId != null) {
                broadcast.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
            }
            broadcastManager.sendBroadcast(broadcast);
        }

        static Playlist getCurrentPlaylist() {
            return currentPlaylist;
        }

        static boolean isExpanding(ContextWrapper activity) {
            return (getStatus(activity) == PlaylistStatus.EXPANDING);
        }

        /**
         * LOADING and EXPANDING both count as loading.
         */
        static boolean isLoading(ContextWrapper activity) {
            PlaylistStatus s = getStatus(activity);
            return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
        }

         /**
          * SAVING and also EXPANDING count as saving.
          */
         static boolean isSaving(ContextWrapper activity) {
            PlaylistStatus s = getStatus(activity);
            return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
        }

        /////////////////////
        // Lifecycle Hooks //
        /////////////////////
        @Override
        public void onCreate() {
            super.onCreate();
            // Every broadcast helper uses this manager, so broadcasts depend on onCreate having
            // run.
            this.broadcastManager = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public void onDestroy() {
            // A loader still running or pending is flagged to cancel unless status is SAVING,
            // which leaves a save's loader untouched.
            if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                    (loader.isRunning() || loader.isPending())) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if ((expander != null) && (expander.isPending() || expander.isRunning())) {
                expander.cancel();
            }
            super.onDestroy();
        }

        //////////////
        // Services //
        //////////////

        @Override
        protected void onHandleIntent(Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
                // LOAD fails at once with ERROR_LOADING on a missing or empty filename. Otherwise
                // it ends in PLAYLIST_LOADED, in PLAYLIST_NOT_LOADED with the status naming why,
                // or, after a cancel, in CANCELLED_LOADING plus an ERROR broadcast.
                if ((getActionPrefix() + "action.LOAD").equals(action)) {
                    setStatus(PlaylistStatus.LOADING);
                    String filename = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME");
                    // A missing extra means one day; intents from createLoadIntent carry 0, which
                    // disables the age check.
                    long maxAgeMillisecs = intent.getLongExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.MAX_AGE_MILLISECS",
                             DateUtils.DAY_IN_MILLIS);
                    if ((filename != null) && !"".equals(filename)) {
                        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                        // Cancellation is read from the service flag and from both helpers, since
                        // a CANCEL can arrive while loadPlaylist is running.
                        if (!cancelled &&
                                ((loader == null) || !loader.isCancelled()) &&
                                ((expander == null) || !expander.isCancelled())) {
                             if (playlist != null) {
                                 Intent broadcast = new Intent();
                                 broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                 broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                 // The static playlist is replaced before the broadcast goes out,
                                 // so receivers can fetch it with getCurrentPlaylist.
                                 Podcast_1607656096_76286bd778_PlaylistManager.currentPlaylist = playlist;
                                 broadcast.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", filename);
                                 broadcast.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                 broadcastManager.sendBroadcast(broadcast);
                            }  else {
                                 Intent broadcast = new Intent();
                                 broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                                 broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                 // Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still
                                 // LOADING if the loader stopped without an exception.
                                 broadcast.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.STATUS", status.name());
                                 broadcast.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", filename);
                                 broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    }
                } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                    // EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist;
                    // it keeps that playlist's id, title and metadata and adds tracks from four
                    // string-array resources whose ids come from the extras.
                    Playlist result = null;
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist currentPlaylist = getCurrentPlaylist();
                    if (currentPlaylist != null) {
                        // Get details from Android resources
                        String id = currentPlaylist.id;
                        int filenamesResId = intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResId = intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String filename = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME");
                        // A null filename passes this test; savePlaylist then rejects it and
                        // reports ERROR_SAVING.
                        boolean save = (!"".equals(filename) &&
                                intent.getBooleanExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, currentPlaylist.id);
                            return;
                        } else {
                            if (currentPlaylist != null) {
                                Resources resources = getResources();
                                 if (resources != null) {
                                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                    if (expander != null) {
                                         String[] filenames = resources.getStringArray(filenamesResId);
                                         String[] titles = resources.getStringArray(titlesResId);
                                         String[] descriptions = resources.getStringArray(descriptionsResId);
                                         String[] trackTypes = resources.getStringArray(trackTypesResId);
                                         // Metadata is copied from the current playlist so the
                                         // expanded playlist keeps it alongside the new tracks.
                                         expander.description = currentPlaylist.description;
                                         expander.imageUrl = currentPlaylist.imageUrl;
                                         expander.author = currentPlaylist.author;
                                         expander.link = currentPlaylist.link;
                                         expander.folder = currentPlaylist.folder;
                                         expander.ownerClassName = currentPlaylist.ownerClassName;
                                         result = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                                     }
                                }
                            }
                        }
                        // A cancellation reported by the expander overrides a built result, which
                        // is then dropped.
                        if ((expander != null) && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, id);
                        } else if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(currentPlaylist);
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with LOAD, the static playlist is swapped before
                            // PLAYLIST_EXPANDED is sent; any requested save runs after that
                            // broadcast.
                            Podcast_1607656096_76286bd778_PlaylistManager.currentPlaylist = result;
                            broadcast.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcastManager.sendBroadcast(broadcast);
                            if (save) {
                                savePlaylist(result, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    } else {
                        // With no current playlist, the error broadcast carries neither filename
                        // nor id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                    // Saves whatever getCurrentPlaylist holds; when it holds none, savePlaylist
                    // ends in ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    Playlist playlist = getCurrentPlaylist();
                    String filename = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME");
                    savePlaylist(playlist, filename);
                } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                    // Cancellation is handled in onStartCommand
                }
            }
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Runs on the main thread as each intent arrives, before IntentService queues it, so a
            // CANCEL reaches the loader and expander while an earlier intent is still running on
            // the worker thread.
            if ((intent != null)
                    && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id does not wait for later start requests, and
                // onDestroy then repeats the loader and expander cancellation.
                stopSelf();
            }
            // The CANCEL intent is still queued; onHandleIntent ignores it.
            return super.onStartCommand(intent, flags, startId);
        }
    }
