/*
 * Shows a podcast track list in a RecyclerView, keeps its Playlist in step with a bound
 * AudioService for playback and a bound AudioCacheService for downloads, and turns list taps and
 * long-press menus into service intents. onStart binds both services and registers four local
 * broadcast receivers; onStop saves the playlist file when it is expandable, cancels the cache
 * sync, unbinds, and unregisters. An expandable playlist arrives from the playlist manager
 * service: load or expand intents go out, and its broadcasts replace the playlist field, sync it
 * into the player and redraw the list. Setting a track as a ringtone, notification or alarm sound
 * asks for write-settings access first and storage permission second, then hands off to
 * SetRingtoneService.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as the click listener for the player buttons and as the PlaylistAdapter's item-click and
 * context-menu listener; refreshList passes this activity to the adapter in both roles.
 */
public class Podcast_1607656096_76286bd778 extends AndromoActivity implements
		View.OnClickListener,
		PlaybackListeners.PlaybackEventListener,
		PlaybackListeners.PlaybackStateListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Gates the download and download-and-play entries in the track context menu.
	 */
	private static boolean downloadOptionsEnabled = true;
	/**
	 * Used by isParentReachable to test whether the material theme is supported.
	 */
	private static AndromoActivity.MaterialThemeChecker themeChecker = new AndromoActivity.MaterialThemeChecker();
	/**
	 * Each receiver field is created and registered in onStart only while null, and is
	 * unregistered and set back to null in onStop, so every start registers a fresh set.
	 */
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private TextView titleView;
	private TextView timeCurrentView;
	/**
	 * Last text put in the title view; saved as "StatusText" and put back on screen by onCreate.
	 */
	private String statusText;
	/**
	 * Stays -1 until onCreate looks it up through ThemeUtils; used to name this screen in fallback
	 * share text.
	 */
	int activityIndex = -1;
	/**
	 * The trackInfo fields hold the info dialog's content: setTrackInfoFields fills them,
	 * onPrepareDialog reads them, and the instance state carries them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private int titleColor = -536870913;
	private int subtitleColor = -536870913;
	private boolean retainingInstance;
	/**
	 * True when Playlist.isExpandable accepts the track resources; the playlist then comes from
	 * the manager service, the refresh action is shown, and onStop saves the list file.
	 */
	private boolean playlistExpandable;
	/**
	 * Cleared in onCreate; while set, refreshList or the audio connection plays track 0.
	 */
	private boolean autoPlayPending;
	private int toolbarSwatch;
	/**
	 * Ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int TRACK_INFO_PROGRESS_DIALOG = 3;
	/**
	 * Item whose info is being fetched; saved as "GettingTrackInfo" so a recreated activity shows
	 * the progress dialog again.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch; it is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask currentTask;
	/**
	 * Vertical scroll of the info dialog, read live in onSaveInstanceState and applied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * One request code per sound type. Each serves both as pendingRequestCode and as the
	 * permission request code, so onRequestPermissionsResult knows which sound to set.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND = 3;
	/**
	 * -1 means no request is pending. Both fields are set before any permission dialog and reset
	 * on decline, cancel, or after a result.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * These gate the ringtone, notification and alarm actions of context groups 1, 2 and 3 in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	protected RecyclerView trackList;
	protected LinearLayoutManager trackListLayoutManager;
	private Playlist playlist;
	/**
	 * Replaced in onStart with the value from PodcastPreferences.getPlayerType.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Holds the newest sync task only; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * A single Toast reused by setRepeatMode, which changes its text and shows it again.
	 */
	private Toast toast = null;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * audioServiceBinding is set when bindService is called; audioServiceBound is set in
	 * onServiceConnected. onStop unbinds when either is set, and both flags keep onStart from
	 * binding twice.
	 */
	private AudioService audioService;
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none, and it is used
	 * once, then reset.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When progress is requested before the menu exists, refreshInProgress remembers it and
	 * onCreateOptionsMenu starts the spinner.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress;
	private SeekBar seekBar;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; saved as "NeedRefreshAction".
	 */
	private boolean needRefreshAction;
	private boolean statusTextVisible = false;
	/**
	 * Same bound/binding pattern as the audio service fields; cacheService is set to null on
	 * unbind in onStop.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	/**
	 * Created during construction, so it posts to the thread that built the activity; dialog work
	 * from the info tasks goes through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Last stream uri whose status page failed. It is compared with live-stream uris by isNewStreamUri
	 * and kept in saved state.
	 */
	volatile String lastBadStreamUri;
	/**
	 * True while the info dialog should show. It is saved so the dialog comes back after
	 * recreation, and it makes onCreate load the playlist with max age 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll view.
	 */
	private View trackInfoView;
	/**
	 * Recorded from the default display in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheStateListener cacheStateListener;

	/**
	 * requestCode must differ per track for the same reason; onContextItemSelected takes it from
	 * IdGenerator.nextId().
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int idx, String title, int requestCode) {
		// The PendingIntent targets AudioService, so firing it later starts the service with the
		// play action and this track's extras.
		Intent intent = buildPlayIntent(context, playlist, idx, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Play intent for AudioService carrying the track index, an optional playlist id and title,
	 * and a PendingIntent that reloads the playlist file. That PendingIntent gets a fresh request
	 * code from IdGenerator.nextId(). PendingIntents are matched without their extras, so reusing a
	 * code with flag 0 would return an earlier one with its old extras.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int idx, String title) {
		Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX", idx);
		// The same player type value 2 is assigned to audioService.playerType elsewhere in this
		// class.
		intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1607656096_76286bd778_PlaylistManager.getActionPrefix());
		// The title extra is added only when it is non-empty.
		if (title != null && ! title.isEmpty()) {
			intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TITLE", title);
		}
		// The load intent names the same JSON file that loadPlaylist and savePlaylistFile use.
		Intent loadIntent = Podcast_1607656096_76286bd778_PlaylistManager.createLoadIntent(context, "Podcast_1607656096_76286bd778_playlist.json");
		intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
		return intent;
	}

	/**
	 * Builds the share text as: title (artist, album, date) uri. For example, title "Ep 1" with
	 * artist "Host" and no album or date gives "Ep 1 (Host) " followed by the uri. With no title
	 * only the uri is used, and with neither, listening_to gets an empty argument. A date that
	 * DateParser reads is shown abbreviated; one it cannot read is left out.
	 */
	private String describeItem(AudioItem item) {
		boolean hasArtist;
		boolean hasAlbum;
		boolean hasDate;
		String s = "";
		if (item != null) {
			String title = item.title, artist = item.artist, album = item.album, date = item.date;
			if (title != null && title.length() > 0) {
				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				// A null or unreadable date gives false here; each branch below parses the date
				// again for formatting.
				hasDate = DateParser.parse(date) != null;
				if (hasArtist || hasAlbum || hasDate) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += (", " + album);
						}
						if (hasDate) {
							Date d = DateParser.parse(date);
							// With an artist, each further part is added after a comma, e.g. "Ep 1
							// (Host, Album, <date>)".
							title += (", " + DateUtils.formatDateTime(this, d.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)));
						}
					} else if (hasAlbum) {
						// With no artist, the album comes first, e.g. "Ep 1 (Album, <date>)".
						title += album;
						if (hasDate) {
							Date d = DateParser.parse(date);
							title += (", " + DateUtils.formatDateTime(this, d.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)));
						}
					} else if (hasDate) {
						Date d = DateParser.parse(date);
						// A date alone follows the parenthesis with no comma, e.g. "Ep 1
						// (<date>)".
						title += DateUtils.formatDateTime(this, d.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
					}
					title += ")";
				}
				// The title is non-empty at this point, so a space always separates the
				// description from the uri.
				if (title.length() > 0) {
					title += " ";
				}
				title += item.uri;
				s = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					s = item.uri;
				}
			}
		}
		// s is the format argument; it is empty when the item is null or has neither a title nor a
		// uri.
		return getString(R.string.listening_to, s);
	}

	/**
	 * Records the request type and track before any prompt, so the dialog listeners and
	 * onRequestPermissionsResult can read them. When storage permission is already granted, it
	 * sets the sound at once and clears the pending pair. Otherwise it shows a rationale dialog
	 * whose OK asks for the permission, or asks straight away. The request type doubles as the
	 * permission request code.
	 */
	private void requestStoragePermissionAndSet(int requestType, final int trackIndex) {
		pendingRequestCode = requestType;
		pendingTrackIndex = trackIndex;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Uses pendingRequestCode, which still holds requestType unless
								// another request replaced it while the dialog was open.
								ActivityCompat.requestPermissions(Podcast_1607656096_76286bd778.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							// showConfirmDialog attaches this listener to both buttons, so Cancel
							// arrives here and clears the pending pair.
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			// An unknown request type matches no case but still clears the pending pair below.
			switch (requestType) {
				case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE: {
					playTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND: {
					playTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND: {
					playTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON, passing maxAgeMillis on
	 * as its max age. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.Podcast_1607656096_76286bd778.PlaylistManager.action.LOAD", null, this, Podcast_1607656096_76286bd778_PlaylistManager.class);
		intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", "Podcast_1607656096_76286bd778_playlist.json");
		intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called once a fetch has produced its result. It clears the task and pending item at once,
	 * then, on the handler, replaces the progress dialog with a filled info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) handler.post(new Runnable() {
			@Override public void run() {
				// removeDialog drops the managed progress dialog, so the next showDialog for that
				// id builds a fresh one.
				Podcast_1607656096_76286bd778.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
				Podcast_1607656096_76286bd778.this.setTrackInfoFields(item, metadata);
				// Scroll resets to the top for a newly fetched item; only a restored dialog keeps
				// its old offset.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(TRACK_INFO_DIALOG);
				isNewStreamUri(item.uri);
			}});
	}

	/**
	 * Applies the mode to the player, to the playlist field, and to shared preferences under
	 * "REPEAT_MODE" by enum name. It then shows toastText when that is non-empty; the options menu
	 * passes null, so it shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.ixratec.muhammadtahaaljunayd.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously and returns once the value is stored.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			// Creating the Toast once and changing its text lets a new message take over the one
			// on screen.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * With metadata other than TrackMetadata.empty(), which is compared by reference, the title
	 * gets the song title after a blank line, and the stream status block gets one line each for
	 * status, listeners, peak, maximum and bitrate. Artist, album and year are always cleared, so
	 * onPrepareDialog hides those rows.
	 */
	private void setTrackInfoFields(AudioItem item, TrackMetadata metadata) {
		boolean hasMetadata = (metadata != null && metadata != TrackMetadata.empty());
		if (hasMetadata) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + newline + newline + metadata.getSongTitle() : item.title;
			// A streamStatus of 0 shows the offline string; any other value shows online.
			trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
				+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
				+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
				+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
				+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by its button argument; the
	 * cancel listener covers back press or a tap outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * False whenever the cache service is unbound or the name is null or empty; otherwise true
	 * only if a file exists at the path the service gives.
	 */
	private boolean hasCachedFile(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * False for null and for the uri that last failed, so onPrepareDialog skips a fetch for a
	 * stream already known to fail.
	 */
	private boolean isNewStreamUri(String uri) {
		return uri != null && ! uri.equals(lastBadStreamUri);
	}

	/**
	 * The text is stored even if no view is found, so onSaveInstanceState keeps it. The view is
	 * looked up lazily and cached until onStop or playTrack sets the field back to null.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(text);
	}

	/**
	 * Records the type and track, then offers to open the system write-settings screen for this
	 * package. The result comes back to onActivityResult with request code 50, which goes on to
	 * the storage-permission step. Declining or cancelling clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		this.pendingRequestCode = type;
		this.pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixratec.muhammadtahaaljunayd"));
						Podcast_1607656096_76286bd778.this.startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
	}

	/**
	 * Gives a freshly loaded playlist to the player while keeping the player's place in it. It
	 * returns without change when the player is unbound, or when the player holds a list that is
	 * not identical to the field and not the same playlist as newPlaylist. A player with no list
	 * just takes the new one.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.verifyState();
			if (! servicePlaylist.isIdenticalTo(playlist)) {
				if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				// Carry the player's current track over into the new list. The player's own index
				// is used only while it points at the item being played in the new list too.
				// Otherwise the item is looked up there, first as an object and then by uri. An
				// index of -1, or one the new list rejects, leaves the list's current index as it
				// was.
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || ! AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						index = newPlaylist.indexOf(item);
						if (index == -1) index = newPlaylist.indexOfUri(item.uri);
					} else {
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The new list takes the player's playback state, so the adapter shows what the player
			// is doing.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 2;
	}

	/**
	 * Looked up lazily like the title view; the text is dropped while the view is missing.
	 */
	private void setTimeCurrentText(String text) {
		if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(text);
	}

	/**
	 * Before API 23 no special access is needed; from 23 on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Each call starts a new task and keeps only the newest one, which is the one onStop cancels.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) cacheSyncTask.execute(new Void[0]);
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
	 * false. playTrackAs refuses ringtones on such devices.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		// MEDIA_MOUNTED means readable and writable storage; a read-only mount returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * With the refresh item present, it shows the progress layout as the item's action view.
	 * Without the item, the menu is not built yet, so refreshInProgress records the request and
	 * onCreateOptionsMenu calls this again.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.webview_refresh_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Clears both the action view and the deferred flag, so a spinner requested before the menu
	 * existed is also cancelled.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshInProgress = false;
	}

	/**
	 * The intent carries only the file name; the list itself is published with setCurrentPlaylist
	 * just before the service starts.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.Podcast_1607656096_76286bd778.PlaylistManager.action.SAVE", null, this, Podcast_1607656096_76286bd778_PlaylistManager.class);
		intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", "Podcast_1607656096_76286bd778_playlist.json");
		Podcast_1607656096_76286bd778_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Opens the episode screen for the tapped index, and ignores negative indexes. The playlist is
	 * published through setCurrentPlaylist because the intent carries only the index.
	 * FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already in the task by closing those above
	 * it, and AdLoader.showAdThen runs the launch through ActivityLauncher.
	 */
	@Override
	public void onItemClick(int idx) {
		if (idx < 0) return;
		Intent intent = new Intent().setClassName(this, "com.ixratec.muhammadtahaaljunayd.Podcast_1607656096_76286bd778_Episode");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", idx);
		Podcast_1607656096_76286bd778_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showAdThen(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Builds the long-press menu for a single track. Each entry's group id names the action and
	 * its item id carries the track index, and onContextItemSelected reads both back. Remote items
	 * not yet downloaded get download, stream, pause, stop and rewind entries chosen by cache and
	 * player state. Other items get play, pause, stop, rewind and delete chosen by the playlist's
	 * playback state. All of these need a bound cache service; share does not.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int idx) {
		if (playlist != null && playlist.isValidIndex(idx)) {
			AudioItem item = playlist.getItem(idx);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The track-info entry is offered only for a non-null item.
				menu.add(6, idx, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
				if (item != null && item.hasUri() && ! item.isLocal() && ! cacheService.isDownloaded(item.uri)) {
					if (downloadOptionsEnabled) {
						String uri = item.uri;
						CacheItem.CacheState state;
						// Download entries are offered only when the item is not queued,
						// downloading, downloaded or playing.
						boolean canDownloadAndPlay =
							(cacheService != null
								&& (state = cacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING);
						if (canDownloadAndPlay) {
							// While the item streams, only plain download is offered. For example,
							// STREAMING passes the test above but gets group 12 alone.
							if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, idx, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, idx, 0, R.string.audio_context_menu_download);
						}
					}
					boolean isDownloading =
						(cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING);
					if (isDownloading) {
						menu.add(13, idx, 0, R.string.audio_context_menu_cancel_download);
					}
					String uri = item.uri;
					CacheItem.CacheState state;
					// Stream is offered unless the item is streaming, downloading, downloaded or
					// playing, so a QUEUED item can still be streamed.
					boolean canStreamAndPlay =
						(cacheService != null
							&& (state = cacheService.getStatus(uri)) != CacheItem.CacheState.STREAMING
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING);
					if (canStreamAndPlay) {
						menu.add(14, idx, 0, R.string.audio_context_menu_stream);
					}
					// Current means the player holds this playlist and idx is its current index;
					// pause and stop ask the player directly in this branch.
					boolean isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(idx);
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(16, idx, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, idx, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, idx, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						// For a track that is not current, rewind appears when the cache holds a
						// saved position above 0.
						if (cacheService.getProgress(item.uri) > 0) {
							menu.add(18, idx, 0, R.string.audio_context_menu_rewind);
						}
					}
				} else {
					boolean isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(idx);
					// Uses the playback state that syncPlaylist copies from the player into the
					// playlist.
					AudioService.PlaybackState playbackState = playlist.playbackState;
					// Play is shown for any other track, and for the current one unless it is
					// Playing.
					if (! isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(15, idx, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						// Pause while Playing or Preparing; Stop in any state but Stopped.
						if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing)) {
							menu.add(16, idx, 0, R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(17, idx, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, idx, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if (cacheService.getProgress(item.uri) > 0) {
							menu.add(18, idx, 0, R.string.audio_context_menu_rewind);
						}
					}
					// Delete appears only when the cache holds a downloaded file for the uri.
					if (item != null && cacheService.isDownloaded(item.uri)) {
						menu.add(19, idx, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			// Share is added for any valid index, even with no cache service.
			if (shareEnabled) {
				menu.add(4, idx, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast_1607656096_76286bd778_activity_title); }
	@Override protected String getActivityTypeForAnalytics() { return "Podcast"; }
	@Override protected boolean getHandleCustomWindowColor() { return false; }
	/**
	 * Parent class names come from a string array resource.
	 */
	@Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	@Override protected boolean isDetailActivity() { return false; }
	/**
	 * The parent is reachable only when the material theme is supported.
	 */
	@Override protected boolean isParentReachable() { return themeChecker.isThemeSupported(this, "material"); }
	@Override protected boolean isToolbarEnabled() { return true; }
	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
	 * result code is not read; canWriteSettings decides. If access is now granted and a type and
	 * track are pending, the storage-permission step runs; otherwise the pending pair is cleared.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override public void onBackPressed() {
		super.onBackPressed(); 
	}

	/**
	 * Handles the player buttons by view id; play, pause and stop do nothing while the player is
	 * unbound.
	 */
	@Override public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The player gets this playlist before the intent, so the track index refers
					// to this list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the playlist's current index, or 0 when there is no playlist.
					intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 2);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast_1607656096_76286bd778");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the player holds this playlist, previous goes to the service. Otherwise
				// only the list's current index moves and the list redraws, with nothing played.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Same split as previous: the service skips when it holds this playlist, or else
				// the list advances with reason MANUAL.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * Item id -1 goes to super; any other id is a track index set in onCreateItemContextMenu.
	 * Group 6 records the item and shows the progress dialog, whose onPrepareDialog starts the
	 * fetch. Handled groups return true, and unknown groups fall through to super.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
		int idx = item.getItemId();
		if (idx == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(idx);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(TRACK_INFO_PROGRESS_DIALOG);
				}
			}
			return true;
		}
		switch (groupId) {
			// With write-settings access the flow goes straight to the storage step; without it,
			// that access is asked for first and the type travels in pendingRequestCode.
			case 1: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE, idx);
					} else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE, idx);
					}
				}
				break;
			}
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND, idx);
					} else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND, idx);
					}
				}
				break;
			}
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND, idx);
					} else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND, idx);
					}
				}
				break;
			}
			case 4: {
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(idx);
						if (audioItem != null) {
							String text = describeItem(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ThemeUtils.getActivityName(this, activityIndex));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			}
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(idx);
					// Live streams and items without a uri are never downloaded.
					if (audioItem != null && audioItem.hasUri() && ! audioItem.type.isLiveStream()) {
						// A fresh request code keeps this PendingIntent distinct from earlier ones
						// for other tracks.
						int requestCode = IdGenerator.nextId();
						PendingIntent playIntent = buildPlayPendingIntent(this, playlist, idx, audioItem.title, requestCode);
						if (playIntent != null) {
							// With the service bound it is called directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY true and the PendingIntent starts the cache
							// service.
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, playIntent);
							} else {
								Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY", true);
								intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Podcast", "Play", "Podcast_1607656096_76286bd778");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(idx);
					if (audioItem != null && audioItem.hasUri() && ! audioItem.type.isLiveStream()) {
						// Without a bound cache service, a DOWNLOAD intent with AUTOPLAY false
						// starts it.
						if (cacheService == null) {
							Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.download(audioItem.uri, false);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancel acts only while the cache service is bound.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(idx);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Stream and Play both go through playTrack, which resumes at any cached position.
			case 14:
			case 15: {
				playTrack(idx);
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Play", "Podcast_1607656096_76286bd778");
				break;
			}
			case 16: {
				// Acts only when idx is the player's current track in this playlist; the player is
				// marked active before the pause action is sent.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
					audioService.playerType = 2;
					audioService.setPlaylistActive(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
					audioService.playerType = 2;
					audioService.setPlaylistActive(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// For the player's current track, the player seeks to 0 and the cached position is
			// cleared. For any other track only the cached position is cleared. The list redraws
			// only when something changed, so with no cache service a track that is not current is
			// left as it is.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
						audioService.playerType = 2;
						audioService.setPlaylistActive(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(idx), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(idx), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(idx);
					if (audioItem != null) {
						// Without a bound cache service, a DELETE intent starts it with the uri.
						if (cacheService == null) {
							Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							cacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Sets up the list, restores dialog and refresh state, and reads AutoPlayTrack from the launch
	 * intent. It then gets the playlist in one of three ways: wait for the manager's broadcast
	 * when it is already loading, load the saved JSON for expandable resources, or build the list
	 * from fixed resources and show it now.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1607656096_76286bd778_activity_title);
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// Changes in the list's content do not change the RecyclerView's own size, so it skips a
		// relayout for them.
		trackList.setHasFixedSize(true);
		trackListLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackListLayoutManager);
		// The index is looked up only once per instance.
		if (activityIndex == -1) {
			activityIndex = ThemeUtils.getActivityIndex(this, getClass().getName());
		}
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress also counts as restoring track info, so the load below uses max
			// age 0.
			if (pendingItem != null) restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setStatusText(statusText);
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is loading, its broadcast brings the playlist, so no new request goes
		// out.
		if (! Podcast_1607656096_76286bd778_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1607656096_76286bd778_track_types, R.array.Podcast_1607656096_76286bd778_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A track info dialog that was open or being fetched forces max age 0. Otherwise
				// the max age is one day.
				long maxAge = (showingTrackInfo || restoringTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			} else {
				Playlist.Builder playlistBuilder = new Playlist.Builder(this);
				playlistBuilder.path = "Podcast_1607656096_76286bd778/podcast_playlist_7";
				playlistBuilder = playlistBuilder.withResources(this, R.array.Podcast_1607656096_76286bd778_track_files, R.array.Podcast_1607656096_76286bd778_track_titles, R.array.Podcast_1607656096_76286bd778_track_descriptions, R.array.Podcast_1607656096_76286bd778_track_types);
				playlistBuilder.expandMode = Playlist.ExpandMode.MANUAL;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.ownerClassName = "com.ixratec.muhammadtahaaljunayd.Podcast_1607656096_76286bd778_Episode";
				playlist = playlistBuilder.build();
				// No broadcast will come for a locally built list, so the adapter is created here.
				refreshList();
			}
		} else {
			// After recreation these values come from saved state; only a fresh start computes
			// them here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1607656096_76286bd778_track_types, R.array.Podcast_1607656096_76286bd778_track_files);
				needRefreshAction = playlistExpandable;
			}
			// startRefreshProgress defers the spinner until onCreateOptionsMenu when the menu is
			// not built yet.
			if (Podcast_1607656096_76286bd778_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// The volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display defaultDisplay = wm.getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
	}
	/**
	 * Builds the two managed dialogs. The info dialog keeps its view in trackInfoView so
	 * onPrepareDialog and onSaveInstanceState can reach its fields. OK or cancel clears
	 * showingTrackInfo, so a recreated activity does not show it again. Cancelling the progress
	 * dialog cancels the running fetch and removes the dialog; with no task running, cancel does
	 * nothing more.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case TRACK_INFO_DIALOG: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						Podcast_1607656096_76286bd778.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case TRACK_INFO_PROGRESS_DIALOG: {
				ProgressDialog d = new ProgressDialog(this);
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface d) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});
				dialog = d;
				break;
			}
			default: { dialog = super.onCreateDialog(id); break; }
		}
		return dialog;
	}
	/**
	 * Inflates the options menu, then either pins the share action with its icon or removes it.
	 * With needRefreshAction the refresh item is kept and any spinner deferred by
	 * startRefreshProgress starts now. Otherwise the item is removed and refreshMenuItem is set to
	 * null, so later progress calls only set the flag.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) startRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the ad into the same layout that onCreate used.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	/**
	 * Cancels any info fetch and drops the service reference; the binding itself was released in
	 * onStop.
	 */
	@Override public void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	@Override public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.preferences: {
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				// Requires the player to hold this playlist and the list to have a current index;
				// onPrepareOptionsMenu uses the same test to show the item.
				boolean isCurrentPlaylist = (playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				int idx = (playlist != null && audioService != null) ? playlist.getCurrentIndex() : -1;
				if (isCurrentPlaylist && idx != -1) {
					Intent intent = new Intent().setClassName(this, "com.ixratec.muhammadtahaaljunayd.Podcast_1607656096_76286bd778_Episode");
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", idx);
					Podcast_1607656096_76286bd778_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
			case R.id.refresh: {
				// Saves the scroll position before the playlist is rebuilt.
				savePreferences();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Refresh", "Podcast_1607656096_76286bd778");
				handled = true;
				break;
			}
			// Prefers the player's track: "listening to" its title, unless that equals no_track,
			// followed by the current item's uri. Without a player track it describes the
			// playlist's current item. An empty result falls back to the screen's name.
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0
					    && ! title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (text.length() > 0) text += " ";
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeItem(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, ThemeUtils.getActivityName(this, activityIndex));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
		}
		// Items handled here return true without calling super.
		return handled || super.onOptionsItemSelected(item);
	}
	@Override public void onPause() {
		super.onPause();
		// Saves the scroll position and playback state each time the screen leaves the foreground.
		savePreferences();
		retainingInstance = false;
	}
	/**
	 * Runs before each showing. For the info dialog it fills the title and shows artist, album,
	 * year, stream status and description, each with its heading and divider, only when that text
	 * is non-empty, and hides all three otherwise. For the progress dialog it starts the fetch for
	 * pendingItem.
	 */
	@Override protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					// An empty or missing title shows track_has_no_title instead.
					if (tv != null) tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					View heading = trackInfoView.findViewById(R.id.artist_heading), line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								// Posted, so the scroll is applied after the dialog lays out its
								// content.
								sv.post(new Runnable() {
									@Override public void run() {
										sv.scrollTo(0, trackInfoScrollY);
									}});
							}
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
				}
				break;
			}
			case TRACK_INFO_PROGRESS_DIALOG: {
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams fetch stream status through ShoutcastInfoTask; other items read
					// asset or file info.
					if (item.type.isLiveStream()) {
						// For a live stream whose uri equals lastBadStreamUri, the fetch is skipped and
						// empty metadata is shown at once.
						boolean isNewUri = isNewStreamUri(item.uri);
						if (isNewUri) {
							pendingItem = item;
							// The listener keeps a stream uri whose status page failed in
							// lastBadStreamUri, which isNewStreamUri compares against the next live-stream uri.
							final TrackInfoTask.Callback task = new Podcast_1607656096_76286bd778_TrackMetadataListener(this, item);
							ShoutcastInfoTask downloader = new ShoutcastInfoTask(task);
							currentTask = downloader;
							downloader.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						pendingItem = item;
						final InfoCallback task = new Podcast_1607656096_76286bd778_TrackInfoDialogCallback(this, item);
						if (item.isAsset()) {
							AssetInfoFetchTask assetTask = new AssetInfoFetchTask(task);
							currentTask = assetTask;
							try {
								String fileName = item.uri;
								// Assets sit under the playlist folder when one is set; for
								// example uri "a.mp3" with folder "p" opens "p/a.mp3".
								String folder = playlist.folder;
								if (folder != null && ! "".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							} catch (IOException e) {
								e.printStackTrace();
								currentTask = null;
								pendingItem = null;
								if (handler != null) handler.post(new Podcast_1607656096_76286bd778_TrackInfoFallbackRunnable(this, item));
							}
						} else {
							// Items that are not assets are read from their uri by FileInfoTask.
							FileInfoTask fileInfoTask = new FileInfoTask(task);
							currentTask = fileInfoTask;
							fileInfoTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// Nothing to fetch: the progress dialog is removed, and the failure reported, in a
					// posted runnable, not while the dialog is being prepared.
					if (handler != null) handler.post(new Podcast_1607656096_76286bd778_TrackInfoErrorRunnable(this));
				}
				break;
			}
		}
	}
	/**
	 * Shows go-to-current-track only under the same test that onOptionsItemSelected applies.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackMenuItem != null) {
			boolean isCurrentPlaylist = (playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			int idx = (playlist != null && audioService != null) ? playlist.getCurrentIndex() : -1;
			gotoCurrentTrackMenuItem.setVisible(isCurrentPlaylist && idx != -1);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Sets the pending track's sound when storage permission was granted. A denial does nothing,
	 * and so does an interrupted request, which arrives with empty arrays. The pending pair is
	 * cleared in every case, including codes passed to super.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					playTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					playTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					playTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	/**
	 * For expandable playlists it checks the manager's status on return: EXPANDED expands again,
	 * SAVED reloads with a one-day max age, and other states do nothing.
	 */
	@Override protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast_1607656096_76286bd778_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override public void onResume() {
		super.onResume();
	}
	@Override public Object onRetainCustomNonConfigurationInstance() {
		// Set when a configuration change keeps the instance; onPause sets it back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Saves dialog and refresh state under the keys onCreate reads. The info scroll position is
	 * read from the dialog only while it shows. pendingItem is saved only while a fetch is under
	 * way, so onCreate reads null otherwise.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	/**
	 * Binds the audio service, and both starts and binds the cache service, using the bound and
	 * binding flags so repeated starts never bind twice. It then registers the receivers. A cache
	 * service that is already bound only switches and merges its cache files again. Connections
	 * finish later in the ServiceConnection callbacks.
	 */
	@Override public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (! audioServiceBound && ! audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (! cacheServiceBound && ! cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so the unbind in onStop does not by
			// itself end it.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && cacheService != null) {
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Podcast_1607656096_76286bd778_cache.dat");
		}
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixratec.muhammadtahaaljunayd.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixratec.muhammadtahaaljunayd.Podcast_1607656096_76286bd778.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.Podcast_1607656096_76286bd778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.Podcast_1607656096_76286bd778.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.Podcast_1607656096_76286bd778.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixratec.muhammadtahaaljunayd.Podcast_1607656096_76286bd778.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
	}
	/**
	 * Saves the playlist first, then cancels the sync task, unbinds the player, detaches the
	 * adapter from the cache, saves and unbinds the cache, and unregisters every receiver so
	 * onStart can register new ones. Cached views are dropped and the spinner stopped.
	 */
	@Override public void onStop() {
		super.onStop();
		// Skipped while the manager is already saving.
		if (playlistExpandable && ! Podcast_1607656096_76286bd778_PlaylistManager.isSaving(this))
			savePlaylistFile();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		if (adapter != null) {
			adapter.setCacheStateListener(null);
		}
		AudioCacheService.saveCacheIfChanged(this, cacheService);
		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			cacheService = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}
	@Override protected void onToolbarSwatchReady(int swatch, int color) {
		// A swatch of -1 keeps the previous one.
		if (swatch != -1) {
			toolbarSwatch = swatch;
		}
	}
	@Override protected void onUserLeaveHint() {}
	@Override protected void setContentView() { setContentView(R.layout.audio_main); }

	/**
	 * Sets the list's current index. Then, if the adapter has an item at idx and the player is
	 * bound, it gives the player this playlist, marks it active and sends the play action for idx.
	 * Without a bound player only the index moves.
	 */
	private void playTrack(int idx) {
		if (playlist != null) {
			playlist.setCurrentIndex(idx);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(idx) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaylistActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX", idx);
			if (cacheService != null) {
				int progress = cacheService.getProgress(item.uri);
				// A cached position of 0 or more is sent as SEEK_TO, so a rewound track starts at
				// 0; a negative value sends none.
				if (progress >= 0) intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.SEEK_TO", progress);
			}
			startService(intent);
			// Makes setStatusText look the title view up again next time.
			titleView = null;
			// Binds again with the play intent when the binding has been lost.
			if (! audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in turn that storage is mounted, a playlist exists, the index holds an item, the item
	 * is not a live stream, and, for ringtones only, that the device has a phone. Each failure
	 * shows its own toast; success gives the item, folder and type to SetRingtoneService. A
	 * notification sound on a device without a phone still goes ahead.
	 */
	private void playTrackAs(int idx, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(idx)) {
					item = playlist.getItem(idx);
				}
				if (item != null) {
					boolean isLiveStream = item.type.isLiveStream();
					if (isLiveStream) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						boolean hasPhone = hasPhoneService();
						if (hasPhone || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		int res;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: { res = R.string.ringtone; break; }
			case RingtoneManager.TYPE_NOTIFICATION: { res = R.string.notification_sound; break; }
			case RingtoneManager.TYPE_ALARM: { res = R.string.alarm_sound; break; }
			default: { throw new IllegalArgumentException("Invalid type: " + type); }
		}
		return getString(res);
	}

	/**
	 * Lower-cases the fixed label, giving "podcast_event".
	 */
	private static String analyticsEventName() { return "Podcast".toLowerCase() + "_event"; }

	/**
	 * Builds a playlist with the same path, modes and owner as the local build in onCreate, but
	 * without withResources, and publishes it through setCurrentPlaylist. It then asks the manager
	 * to expand it from the four track resource arrays and save the result to the JSON file. The
	 * spinner starts now and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.Podcast_1607656096_76286bd778.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1607656096_76286bd778_PlaylistManager.class);
		Playlist.Builder playlistBuilder = new Playlist.Builder(this);
		playlistBuilder.path = "Podcast_1607656096_76286bd778/podcast_playlist_7";
		playlistBuilder.expandMode = Playlist.ExpandMode.MANUAL;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.ownerClassName = "com.ixratec.muhammadtahaaljunayd.Podcast_1607656096_76286bd778_Episode";
		Playlist builtPlaylist = playlistBuilder.build();
		Podcast_1607656096_76286bd778_PlaylistManager.setCurrentPlaylist(builtPlaylist);
		intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1607656096_76286bd778_track_files);
		intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1607656096_76286bd778_track_titles);
		intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1607656096_76286bd778_track_descriptions);
		intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1607656096_76286bd778_track_types);
		intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", "Podcast_1607656096_76286bd778_playlist.json");
		intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call; later calls swap its playlist and reattach the cache
	 * listener. It then restores the scroll. With a playlist and a bound player, a pending
	 * AutoPlayTrack plays only if the player is preparing, or paused on another playlist, and it
	 * is used up either way. autoPlayPending plays track 0 under the same test.
	 */
	private void refreshList() {
		if (trackList == null) return;
		if (trackList.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast_1607656096_76286bd778);
			trackList.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheStateListener(cacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && ! isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With nothing pending it returns early, and autoPlayPending stays false.
				if (! autoPlayPending) return;
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && ! isCurrentPlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
		if (result == null) {
			if (playlist != null) result = playlist.shuffleMode;
			else if (audioService != null) result = audioService.getShuffleMode();
			else result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	/**
	 * Reads "listIndex" from this screen's private preferences, default 0, as written by
	 * savePreferences.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (trackListLayoutManager != null) {
				trackListLayoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (an empty list, or a row
	 * taller than the screen). With a playlist it also stores the playback state name and the
	 * current index.
	 */
	private void savePreferences() {
		if (trackListLayoutManager != null) {
			int idx = trackListLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (idx == -1) {
				idx = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", idx);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the player holds this playlist, whether or not it is playing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * On connect, gets the service through the binder's reference. An empty player takes this
	 * playlist. A player already holding the same playlist replaces this activity's copy and the
	 * adapter's, so all share the player's list and current index. A different non-empty list is
	 * left alone. Cache sync then starts, AutoPlayTrack takes precedence over the track 0 of
	 * autoPlayPending, and the menu is rebuilt so go-to-current-track can appear.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			audioService = (AudioService) b.serviceReference.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean firstTime = (servicePlaylist == null || servicePlaylist.size() == 0);
				if (firstTime) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlaylistActive(true);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist; 
					audioService.playerType = 2;
					audioService.setPlaylistActive(true);
					PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				startCacheSync();
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			supportInvalidateOptionsMenu();
		}
		@Override public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the service reference stays until onDestroy.
			audioServiceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			cacheService = (AudioCacheService) b.serviceReference.get();
			cacheServiceBound = true;
			// switchCache runs before mergeAndDeleteFile, so the shared cache file is active before
			// this screen's own file is folded into it. onStart repeats the same pair when already
			// bound, and the LOADED broadcast accepts either of these two names.
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Podcast_1607656096_76286bd778_cache.dat");
			// Marks the player active again when it holds this playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setPlaylistActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setCacheStateListener(cacheService);
			}
			// Sync runs once the cache is available, since the task does nothing without it.
			startCacheSync();
		}
		// The adapter stops listening to the cache; the cacheService reference itself stays until
		// onStop.
		@Override public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			cacheStateListener = null;
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setCacheStateListener(null);
			}
		}
	};

	/**
	 * Reconciles cache records with the playlist and the player on a background thread. It returns
	 * a Boolean that is true when any record changed, and onPostExecute redraws the list only
	 * then. The two services are read once, so onStop or onDestroy clearing their fields does not
	 * reach a running sync. Each loop checks isCancelled on every track, so the cancel(true) in
	 * onStop ends it early.
	 */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {}
		@Override protected final Object doInBackground(Object[] args) {
			final AudioCacheService cacheService = Podcast_1607656096_76286bd778.this.cacheService;
			final AudioService audioService = Podcast_1607656096_76286bd778.this.audioService;
			Playlist current = Podcast_1607656096_76286bd778.this.playlist;
			boolean changed = false;
			// Without a playlist or a cache service no record changes and the result is false.
			if (current != null && cacheService != null) {
				boolean isOnline = NetworkState.isConnected();
				boolean isOnWiFi = NetworkState.isWifiConnected();
				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// With the player on another playlist, AudioItem.empty() is used as the
					// current item.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int n = playlist.size();
					for (int idx = 0; idx < n && ! isCancelled(); ++idx) {
						AudioItem item = playlist.getItem(idx);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);
							if (cacheService.hasItem(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								// A record flagged downloaded loses the flag unless the device is
								// online and the cached file exists.
								if (cacheItem.downloaded) {
									boolean removeLock = ! (isOnline && hasCachedFile(cacheItem.fileName));
									if (removeLock) {
										cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean addLock = isOnline && hasCachedFile(cacheItem.fileName);
									if (addLock) {
										cacheService.setItemFlag(uri, true);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// On Wi-Fi, queued items start downloading.
								if (isOnWiFi && status == CacheItem.CacheState.QUEUED) {
									if (item.hasUri() && ! item.type.isLiveStream()) {
										cacheService.download(item.uri, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (! isCurrentPlaylist || ! isCurrentTrack)) {
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's record follows the player: playing gives
							// STREAMING or PLAYING, paused gives PAUSED, and any other state
							// leaves it unchanged.
							if (isCurrentPlaylist && isCurrentTrack) {
								CacheItem.CacheState status;
								if (audioService.isPlaying()) {
									status = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else {
									if (! audioService.isPaused()) continue;
									status = CacheItem.CacheState.PAUSED;
								}
								cacheService.setStatus(uri, status);
								changed = true;
							}
						}
					}
				} else {
					// Without a player only the download flags are reconciled.
					int n = playlist.size();
					for (int idx = 0; idx < n && ! isCancelled(); ++idx) {
						AudioItem item = playlist.getItem(idx);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.hasItem(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean removeLock = ! (isOnline && hasCachedFile(cacheItem.fileName));
									if (removeLock) {
										cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean addLock = isOnline && hasCachedFile(cacheItem.fileName);
									if (addLock) {
										cacheService.setItemFlag(uri, true);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			return changed;
		}
		@Override protected final void onCancelled() {}
		@Override protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task does not redraw; the result is the Boolean from doInBackground.
			if (! isCancelled() && changed && trackList != null) {
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Updates the seek bar and time label from the player and posts itself again every second
	 * while playing, so the loop ends once playback stops or onStop sets seekBar to null. A
	 * position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
			@Override public void run() {
				if (audioService == null || seekBar == null) return;
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					String text = TimeFormatter.formatMillis(position);
					setTimeCurrentText(text);
				} else {
					seekBar.setProgress(position);
					String text = "0:00";
					setTimeCurrentText(text);
				}
				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
			}};

	// Toggles the current-time label on and off.
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
			@Override public void run() {
				// Does nothing until the label has been looked up; statusTextVisible flips after
				// each run, so visibility alternates.
				if (timeCurrentView != null) {
					timeCurrentView.setVisibility(statusTextVisible ? View.VISIBLE : View.INVISIBLE);
					statusTextVisible = ! statusTextVisible;
				}
			}});

	/**
	 * Ignores every broadcast unless the player holds this playlist. State changes redraw the
	 * list, position changes move the seek bar and time label when a seek bar exists, and errors
	 * carrying a message go to the title through setStatusText.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! isCurrentPlaylistPlaying()) return;
			if ("com.ixratec.muhammadtahaaljunayd.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.STATE");
				intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixratec.muhammadtahaaljunayd.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					String text = TimeFormatter.formatMillis(seekPos);
					setTimeCurrentText(text);
				}
			} else if ("com.ixratec.muhammadtahaaljunayd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if (! "com.ixratec.muhammadtahaaljunayd.broadcast.TRACK_CHANGED".equals(action)
						   && "com.ixratec.muhammadtahaaljunayd.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * Status changes redraw the list. DELETED shows a toast only for a uri in this playlist.
	 * LOADED for the shared or this screen's cache file starts a sync and redraws. Errors with a
	 * non-empty message are shown as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DOWNLOADED".equals(action)
						   || "com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOfUri(uri);
				}
			} else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					int idx = playlist.indexOfUri(uri);
					if (idx != -1) {
						Toast.makeText(Podcast_1607656096_76286bd778.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FILENAME");
				if (fileName != null
					  && (fileName.equals("audio_cache.dat")
							  || fileName.equals("Podcast_1607656096_76286bd778_cache.dat"))) {
					startCacheSync();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast_1607656096_76286bd778.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the manager's current playlist, set repeat
	 * OFF and shuffle from getShuffleMode, sync it into the player and redraw. LOADED also writes
	 * it back to the file, and EXPANDED stops the spinner. PLAYLIST_NOT_LOADED starts an
	 * expansion, so a failed load of the saved file falls back to building the list from
	 * resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixratec.muhammadtahaaljunayd.Podcast_1607656096_76286bd778.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before the field is replaced; it is also true
				// when the player has no playlist at all.
				boolean isCurrentPlaylist = (audioService != null
					&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Podcast_1607656096_76286bd778_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					// A null playlist from the manager leaves the current list and menu as they
					// were.
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					savePlaylistFile();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.ixratec.muhammadtahaaljunayd.Podcast_1607656096_76286bd778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.ixratec.muhammadtahaaljunayd.Podcast_1607656096_76286bd778.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist = (audioService != null
					&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Podcast_1607656096_76286bd778_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshProgress();
			} else if ("com.ixratec.muhammadtahaaljunayd.Podcast_1607656096_76286bd778.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixratec.muhammadtahaaljunayd.Podcast_1607656096_76286bd778.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusLabel = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.STATUS");
				if (statusLabel != null) {
					// valueOf throws IllegalArgumentException for a label that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING ends the refresh spinner, and it
					// tells the user that there is no playlist to show.
					PlaylistStatus status = PlaylistStatus.valueOf(statusLabel);
					switch (status) {
						case ERROR_EXPANDING: { stopRefreshProgress(); Toast.makeText(Podcast_1607656096_76286bd778.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); break; }
						default: { break; }
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! "com.ixratec.muhammadtahaaljunayd.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixratec.muhammadtahaaljunayd.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
