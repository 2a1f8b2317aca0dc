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
 * The {@link android.app.IntentService} that handles several actions
 * related to the playlist.
 *
 */
public class Audio149180_PlaylistManager extends IntentService {
	// Intent actions:

	// action - loads the playlist. Requires the FILENAME extra.
	public static final String ACTION_LOAD = "com.ixratec.muhammadtahaaljunayd.Audio149180.PlaylistManager.action.LOAD";

	// action - expands the playlist from the resource arrays given in the extras.
	public static final String ACTION_EXPAND = "com.ixratec.muhammadtahaaljunayd.Audio149180.PlaylistManager.action.EXPAND";

	// action - saves the playlist as the file specified in the file name extra.
	public static final String ACTION_SAVE = "com.ixratec.muhammadtahaaljunayd.Audio149180.PlaylistManager.action.SAVE";

	// action - cancels the current loading or expanding task.
	public static final String ACTION_CANCEL = "com.ixratec.muhammadtahaaljunayd.Audio149180.PlaylistManager.action.CANCEL";

	// Broadcast actions:

	// action - playlist loaded
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ixratec.muhammadtahaaljunayd.Audio149180.PlaylistManager.broadcast.PLAYLIST_LOADED";

	// action - playlist not loaded
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixratec.muhammadtahaaljunayd.Audio149180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// action - playlist expanded
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixratec.muhammadtahaaljunayd.Audio149180.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// action - playlist saved
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ixratec.muhammadtahaaljunayd.Audio149180.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// action - error
	public static final String BROADCAST_ERROR = "com.ixratec.muhammadtahaaljunayd.Audio149180.PlaylistManager.broadcast.ERROR";

	/**
	 * Returns the action prefix.
	 *
	 * @return The prefix.
	 */
	public static String getActionPrefix() {
		// Matches the start of every ACTION_ and BROADCAST_ constant above. The EXTRA_ keys use a
		// different prefix and do not start with it.
		return "com.ixratec.muhammadtahaaljunayd.Audio149180.PlaylistManager.";
	}

	// Intent extras:
	public static final String EXTRA_FILENAME = "com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum age of the saved playlist in milliseconds. Zero or less skips the age check in
	 * loadPlaylist. Without the extra the default is 24*60*60*1000 = 86,400,000 ms, one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLIS = "com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Defaults:
	public static final long DEFAULT_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000;
	public static final boolean DEFAULT_SAVE_AFTER_EXPANDING = false;

	// Fields for keeping track of the playlist

	// The playlist
	private static Playlist loadedPlaylist;

	/**
	 * In-memory copy of the "STATUS" preference, kept in step by setStatus. The static query
	 * methods read the preference, not this field. onStartCommand and onDestroy run on the main
	 * thread while onHandleIntent runs on the worker thread, so these fields are volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// PlaylistLoader is saved as a field so the computation can be canceled.
	private volatile Playlist.PlaylistLoader loader;

	// PlaylistExpander is saved as a field so the computation can be canceled.
	private volatile Playlist.PlaylistExpander expander;

	// Set to true when cancelling
	private volatile boolean cancelled;

	// The local broadcast manager
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an intent for the load playlist action with the given
	 * parameters.
	 * 
	 * @param context
	 *            The context to use.
	 * @param filename
	 *            The filename of the playlist.
	 * @return Returns the created intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio149180_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An age of 0 turns off the age check, so an old file still loads.
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);

		return intent;
	}

	/**
	 * Loads the playlist. Returns the playlist if successful or null otherwise.
	 * Sets the status accordingly.
	 * 
	 * @param filename
	 *            The name of the file to load.
	 * @param maxAgeMillis
	 *            The maximum age of the file in milliseconds.
	 * @return The loaded playlist, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load starts, so the age is measured from the start of loading.
				long currentTimeMillis = System.currentTimeMillis();
				loader.loadFile(this, filename);
				// A cancelled or failed load returns null and leaves the status as the caller set
				// it.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: saved at 1,000 ms, now 86,401,001 ms, so elapsed is 86,400,001,
					// over one day, and the playlist is STALE. A negative value, a save time later
					// than now, also counts as STALE.
					long elapsedMillis = currentTimeMillis - loader.timestamp;
					if (maxAgeMillis > 0 && (elapsedMillis < 0 || elapsedMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the status stored in preferences.
	 *
	 * @return The status.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.ixratec.muhammadtahaaljunayd.Audio149180.PlaylistManager", Context.MODE_PRIVATE);
		// With no stored key the result is UNKNOWN. valueOf throws IllegalArgumentException if the
		// stored string names no constant.
		if (preferences != null && preferences.contains("STATUS")) { // If STATUS was set
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sets the loaded playlist.
	 * 
	 * @param playlist
	 *            The playlist.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		// Static, so this is shared by every service instance and caller. onHandleIntent replaces
		// it after a successful load or expand.
		loadedPlaylist = playlist;
	}

	/**
	 * Saves the playlist.
	 * 
	 * @param playlist
	 *            The playlist.
	 * @param filename
	 *            The file name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty file name, ends as ERROR_SAVING with an error
		// broadcast, and nothing is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Save the playlist
		setStatus(PlaylistStatus.SAVING);
		// Saving also goes through the loader field. onDestroy therefore skips cancelling it while
		// the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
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

	/**
	 * Sets the current status and saves it in preferences.
	 *
	 * @param status The status to save.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it right after.
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Saves the status in preferences.
	 *
	 * @param key The name of the key of the status.
	 * @param status The playlist status.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = this.getSharedPreferences("com.ixratec.muhammadtahaaljunayd.Audio149180.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on this worker thread, so the stored status is in
				// place before any following broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts PLAYLIST_SAVED.
	 *
	 * @param filename The name of the file.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts an error.
	 *
	 * @param filename The file name if related to a file
	 * @param playlistId The playlist ID, if related to one.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status last given to setStatus, so set the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the loaded playlist.
	 * 
	 * @return The loaded playlist, or null.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns true if the stored status is EXPANDING.
	 * 
	 * @param contextWrapper
	 *            The context to use.
	 * @return True if a playlist is being expanded, False otherwise.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the stored status is LOADING or EXPANDING.
	 * 
	 * @param contextWrapper
	 *            The context to use.
	 * @return True if a playlist is being loaded or expanded, False otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the stored status is SAVING or EXPANDING.
	 * 
	 * @param contextWrapper
	 *            The context to use.
	 * @return True if a playlist is being saved or expanded, False otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	public Audio149180_PlaylistManager() {
		// Name of the worker thread that runs onHandleIntent.
		super("Audio149180_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel loading or expanding
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Intents are handled one at a time on the single worker thread.
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set before validation, so even a rejected file name replaces the previous
				// status.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is missing. createLoadIntent passes 0
				// instead.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// A cancel takes precedence over a result, so a cancelled load never replaces
					// loadedPlaylist.
					if (cancelled ||
							(loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast PLAYLIST_LOADED
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast, so receivers calling
							// getLoadedPlaylist get the new playlist.
							loadedPlaylist = playlist;
							intentBroadcast
									.putExtra(EXTRA_FILENAME, filename);
							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(intentBroadcast);
						}
					} else {
						// Broadcast PLAYLIST_NOT_LOADED
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// STALE, NOT_FOUND or ERROR_LOADING here, or still LOADING when the loader
						// reported failure.
						intentBroadcast.putExtra(EXTRA_STATUS, status.name());
						intentBroadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so a concurrent setLoadedPlaylist cannot change the source partway
				// through.
				Playlist currentPlaylist = loadedPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = currentPlaylist;
				String playlistId = playlist.id;

				// Get arguments from the intent
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this check, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(saveFilename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								DEFAULT_SAVE_AFTER_EXPANDING);

				// Expand the playlist

				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expanded playlist keeps the source's id and title. Its folder, owner,
						// description and author are carried over below.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							// A missing res-id extra gives 0, and getStringArray throws
							// Resources.NotFoundException for that id.
							String[] filenames = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							expander.folder = playlist.folder;
							expander.ownerClassName = playlist.ownerClassName;
							expander.description = playlist.description;
							expander.author = playlist.author;
							playlist = expander.addTracks(filenames, titles, descriptions,
									trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}

				// A cancelled expander takes precedence over any built playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(currentPlaylist);

					if (playlist != null) {
						// Broadcast EXPANDED
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						intentBroadcast.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(intentBroadcast);
					}

					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast, so the status moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						savePlaylist(playlist, saveFilename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// A null loadedPlaylist ends as ERROR_SAVING in savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Ignore. This is handled by onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Runs on the main thread when the intent arrives, so it reaches the task now in
			// onHandleIntent rather than waiting behind it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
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
		// The cancel intent is still queued and reaches the empty ACTION_CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}
}
