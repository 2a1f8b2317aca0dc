/*
 * Shows one audio playlist in a RecyclerView with play, pause, skip, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The playlist is built directly from
 * resource arrays, or, when Playlist.isExpandable says so, loaded or expanded by the
 * Audio149180_PlaylistManager service. That service answers with local broadcasts, and
 * PlaylistManagerReceiver swaps the result in and hands it to AudioService. onStart binds the
 * service and registers three receivers; onStop saves the playlist, unbinds and unregisters them,
 * so the two must stay paired. Context-menu actions set ringtones through a write-settings and
 * storage-permission chain, download or delete cached files, or open a track-info dialog that a
 * background task fills.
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
import android.graphics.PorterDuff;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click, row-click and row-context-menu listener for PlaylistAdapter, so one object
 * receives every control and list event; the adapter is built with this activity passed three
 * times in refreshAdapter.
 */
public class Audio149180 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaybackListeners.PlaybackEventListener, PlaybackListeners.PlaybackStateListener {
	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * One shared checker for all instances; isParentReachable returns true only when the checker
	 * reports the "material" theme as supported for this activity.
	 */
	private static AndromoActivity.MaterialThemeChecker parentChecker = new AndromoActivity.MaterialThemeChecker();
	@Override
	protected boolean isParentReachable() { return parentChecker.isThemeSupported(this, "material"); }
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio149180_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	/**
	 * -1 means not resolved yet; onCreate fills it from ThemeUtils.getActivityIndex, and the share
	 * actions pass it to ThemeUtils.getActivityName for their fallback text.
	 */
	int themeColor = -1;
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	private static boolean initialized = true;
	
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it survives
	 * recreation through onSaveInstanceState, and comparing it with the no_track string decides
	 * whether the title may be overwritten.
	 */
	private String statusText;
	
	/**
	 * Set only in onServiceConnected from the binder's serviceReference and cleared in onDestroy;
	 * every use checks it for null, since bindService answers asynchronously after onStart.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean audioCacheBound;
	/**
	 * Null until the cache connection answers; each cache action falls back to sending an intent
	 * to AudioCacheService when this is null, so the request still reaches the service.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * onStop cancels this task and drops the reference, so the loop in doInBackground ends at its
	 * next isCancelled check.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Inflated once in onCreateDialog for dialog 2 and read again by onPrepareDialog and
	 * onSaveInstanceState, which need the same view to fill it and to read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's ScrollView; saved in onSaveInstanceState, reapplied by a
	 * posted scrollTo in onPrepareDialog, and reset to 0 for each new showTrackInfo.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold the text of the info dialog; showTrackInfo writes them,
	 * onPrepareDialog displays them and the instance state carries them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info the progress dialog 3 is fetching; non-null means a fetch is pending. It is
	 * stored as a parcelable so a recreated activity restarts the fetch, and it is cleared when
	 * the fetch ends, fails or is cancelled.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile because the task callback onResponse writes it while the main thread reads it
	 * through isNewStreamUri; holding the last stream that gave no or a bad response lets the next
	 * info request skip parsing that stream.
	 */
	volatile String lastBadStreamUri;
	private boolean playlistExpandable;
	/**
	 * When true, the first moment both the playlist and the service are ready plays track 0 once;
	 * onServiceConnected and refreshAdapter consume it, and autoPlayTrackIndex wins over it.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the following onPause.
	 */
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item exists; onCreateOptionsMenu
	 * starts the spinner then, and the flag is saved so a rotation during an expansion keeps the
	 * spinner.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
	 * playlists and is restored from the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True from showTrackInfo until the info dialog's OK or cancel; it controls both filling the
	 * dialog in onPrepareDialog and a zero maximum playlist age in onCreate.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheStateListener cacheLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * pendingRequestCode and pendingTrackIndex carry a sound request across the permission
	 * dialogs, the write-settings screen and the runtime permission result; the code is the sound
	 * type 1 ringtone, 2 notification or 3 alarm, and -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so repeated shuffle or repeat taps replace the text
	 * instead of queuing one toast per tap.
	 */
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	
	/**
	 * serviceBound is set by the connection callback and bindRequested when bindService is called;
	 * onStart binds only when both are false, which keeps a second bind from starting while the
	 * first is still in flight.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Feature switches read when building the row context menu and again when its items are
	 * handled, so a disabled action does nothing even if its item arrives.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean currentTimeBlinkOn = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	
	/**
	 * Row to auto-play, taken from the launch intent extra "AutoPlayTrack"; -1 means none. It is
	 * consumed once, by whichever of onServiceConnected or refreshAdapter first sees both a
	 * playlist and the service.
	 */
	private int autoPlayTrackIndex = -1;
	
	// Code to manage Service lifecycle.
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder must be a ServiceBinder whose serviceReference holds the AudioService;
			// the cast fails for any other binder. serviceBound is set before the UI refresh so
			// later calls see the connection.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			
			// Refreshes seek bar, times and buttons from the service; a service already paused on
			// this playlist restarts the blinking current-time display that marks the paused
			// state.
			updateSeekBar();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) { blinkTimer.start(); }
				}
			}
			
			// Reconciles the two playlists: a service playlist with the same tracks is adopted,
			// instance and all, so index and playback state match the service; a missing or empty
			// service playlist is replaced by the activity's. A non-empty service playlist with
			// different tracks is left playing untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					
					boolean samePlaylistTracks = playlist.isSamePlaylist(servicePlaylist);
					
					if (samePlaylistTracks) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setResumePending(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePending(false);
				}
				
				// Auto-play runs here only after the playlists are reconciled, so the index refers
				// to the list the service now holds; both flags are cleared so rotation or a later
				// reconnect does not play again.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
				
			// Indicators are redrawn on every connection because getShuffleMode and getRepeatMode
			// may fall back to the service's modes.
			updateShuffleIndicator(getShuffleMode());
	        updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps its reference until onDestroy, and
			// bindRequested stays as it was.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The cache service is switched to the shared "audio_cache.dat" first, then
			// mergeAndDeleteFile is called with this activity's own cache file name; the calls run
			// in that order on each connection.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheBound = true;
			
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio149180_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			// cacheLoader is dropped together with the binding so nothing keeps a listener of a
			// disconnected service.
			cacheLoader = null;
		}
	};
	
	/**
	 * Each tick flips the current-time view between visible and invisible; it runs while playback
	 * is paused, and stopBlinking ends it and forces the view visible so it is never left hidden.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() { 
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(currentTimeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				currentTimeBlinkOn = ! currentTimeBlinkOn; 
			}
		}
	});
	
	/**
	 * Polls the service position and reposts itself every 1000 ms only while the service reports
	 * playing, so the loop ends by itself on pause or stop; updateSeekBar starts it. A position of
	 * -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Builds the share text. Title "Intro", no artist, album "Live", year "2001" gives "Intro
	 * (Live, 2001)". A track with neither title nor uri gives "", so callers use their fallback.
	 */
	private String buildNowPlayingText(AudioItem playingTrack) {
		String nowPlaying = "";
		if (playingTrack != null) {
			String title = playingTrack.title;
			
			// With a title, the fields that are present go in parentheses in artist, album, year
			// order, separated by ", "; title "Tide", artist "Sea", no album, year "1999" gives
			// "Tide (Sea, 1999)". A title with none of them is used alone.
			if (title != null && title.length() > 0) {
				String artist = playingTrack.artist;
				String album = playingTrack.album;
				String year = playingTrack.year;
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying = title + " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) { nowPlaying += ", " + album; }
						if (hasYear) { nowPlaying += ", " + year; }
					}
					else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) { nowPlaying += ", " + year; }
					}
					else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				else {
					nowPlaying = title;
				}
				
				// For remote tracks the uri follows after one space, so a shared text also carries
				// where the stream or file lives.
				if (playingTrack.isRemote()) {
					if (nowPlaying.length() > 0) { nowPlaying += " "; }
					nowPlaying += playingTrack.uri;
				}
			}
			else {
				// Without a title the uri alone is used; with neither, nowPlaying stays empty.
				String url = playingTrack.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = playingTrack.uri;
				}
			}
		}
		// The result is wrapped in the listening_to format string only when non-empty, so callers
		// can test the length for zero.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 50 is the one requestWriteSettingsPermission passes when it opens the
		// system write-settings screen; on return the sound request resumes at its
		// storage-permission step only if writing settings is now allowed, otherwise the pending
		// request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					saveSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play hands the activity's playlist to the service and sends the play action with the
		// playlist's current index, or 0 without a playlist; the command goes through startService
		// so the service receives it as a start command.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				// Logs a "Play" analytics event for this screen.
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio149180");
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// When the service is on this playlist, previous and next become service commands;
			// otherwise only the local cursor moves and the list is redrawn to show the new
			// current row, with nothing sent to the service.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
			// the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {	
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
			// toast for each step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateItemContextMenu adds each item with the row position as item id and the action
		// as group id, so the id here is the track index and the group picks the action; an id of
		// -1 goes to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			boolean doPlay = false;
			
			switch (item.getGroupId()) {
				case 1:
					// Setting a sound needs two grants in turn: canWriteSettings, otherwise the
					// system settings screen is requested first, then storage permission inside
					// saveSoundWithPermission. Groups 2 and 3 repeat this for notification and
					// alarm sounds.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							saveSoundWithPermission(1, trackIndex);
						}
						else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							saveSoundWithPermission(2, trackIndex);
						}
						else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							saveSoundWithPermission(3, trackIndex);
						}
						else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				case 4:
					// Share builds the text for the selected row, not the playing one; an empty
					// result falls back to "listening to" plus the activity name. A missing
					// playlist or row shows a toast and starts nothing.
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem playingTrack = playlist.getItem(trackIndex);
							if (playingTrack != null) {
								String nowPlaying = buildNowPlayingText(playingTrack);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, ThemeUtils.getActivityName(this, themeColor));
								}
								
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					// Stores the row and shows progress dialog 3; onPrepareDialog then starts the
					// fetch that matches the track type.
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							pendingTrackItem = track;
							showDialog(3);
						}
					}
					
					break;
				case 11:
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						// Download-then-play: only downloadable tracks that are not live streams
						// qualify. The play command is wrapped in a PendingIntent that the cache
						// service fires once the download ends, so playback starts even if this
						// activity is gone by then.
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							// Create a PendingIntent for playing the track after download completes and issue the download request
							int pendingIntentId = IdGenerator.nextId();
							Playlist queue = playlist;
							String title = track.title;
							
							Intent playIntent = new Intent("com.ixratec.muhammadtahaaljunayd.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 0);
							
							if (queue != null) {
								playIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYLIST_ID", queue.id);
							}
							
							final String prefix = Audio149180_PlaylistManager.getActionPrefix();
							playIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYLIST_MANAGER_PREFIX", prefix);

							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TITLE", title);
							}

							// Lets the service load the playlist when it needs it
							Intent loadPlaylistIntent = Audio149180_PlaylistManager.createLoadIntent(this, "Audio149180_playlist.json");
							// Each PendingIntent gets a new request code from IdGenerator, so a
							// second download request does not match and reuse the first one's
							// PendingIntent. The load intent lets the service reload
							// "Audio149180_playlist.json" through the playlist manager before
							// playing.
							PendingIntent playlistParamIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0);
							playIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYLIST_LOAD_INTENT", playlistParamIntent);
	
							PendingIntent pendingPlayIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
							if (pendingPlayIntent != null) {
								// With the cache service bound the download is requested directly;
								// otherwise a DOWNLOAD intent with the same uri, autoplay flag and
								// PendingIntent starts the service.
								if (audioCacheService != null) {
									audioCacheService.startDownload(track.uri, false, true, pendingPlayIntent);
								}
								else {
									Intent downloadIntent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", track.uri);
									downloadIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY_INTENT", pendingPlayIntent);
									startService(downloadIntent);
								}
								doPlay = true;
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							// Group 12 downloads without playing; it uses the same direct-call or
							// intent fallback as group 11, with AUTOPLAY false.
							if (audioCacheService != null) {
								audioCacheService.download(track.uri, false);
							}
							else {
								Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", track.uri);
								intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null) {
						// Cancelling needs the bound cache service; unbound, the request is
						// ignored.
						if (audioCacheService != null) {
							AudioItem track = playlist.getItem(trackIndex);
							if (track != null) {
								audioCacheService.cancelDownload(track.uri);
							}
						}
					}
					break;
				case 14:
				case 15:
					playTrack(trackIndex);
					doPlay = true;
					break;
				case 16:
					// Pause and stop act only when the chosen row is the current track of a
					// service playing this same playlist; for any other row nothing happens.
					if (audioService != null) {
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setResumePending(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 17:
					if (audioService != null) {
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setResumePending(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 18:
					// Restart from the beginning: for the playing row the service seeks to 0 and
					// the stored progress is reset; for other rows only the cache service's stored
					// progress is reset. The list is redrawn only when one of these ran.
					if (audioService != null && playlist != null) {
						boolean changed = false;
						
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setResumePending(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) { adapter.notifyDataSetChanged(); }
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							// Deleting a cached file uses the bound service, or a DELETE intent
							// with the track uri when unbound.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(track.uri);
							}
							else {
								Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Only the play actions set doPlay, so the analytics event is logged once for them and
			// for no other group.
			if (doPlay) {
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio149180");
			}
			// Every group listed above counts as handled, including those skipped because a
			// feature flag was off or a lookup failed.
			return true;
		}
		else {
			return super.onContextItemSelected(item);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The broadcast manager must exist before onStart registers the three receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio149180_activity_title);
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// The inflated view keeps the id from its own layout.
			// onToolbarSwatchReady looks it up by R.id.music_controls.
			controls.setInflatedId(View.NO_ID);
			// A stub that inflates nothing is hidden so it takes no space.
			if (controls.inflate() == null) { controls.setVisibility(View.GONE); }
		}
		
		// Play and pause are cached in fields because updatePlayPauseButtons toggles their
		// visibility on every state change.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
		// The layout must contain R.id.recycler; later code reads recyclerView's adapter without a
		// null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeColor == -1) {
			themeColor = ThemeUtils.getActivityIndex(this, getClass().getName());
		}
		
		// True while the track info dialog is shown or its info is still being fetched
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored fetch counts as pending even when the dialog flag was false, so the
			// playlist below is then loaded with a maximum age of 0.
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved status text back in the title bar at once, before the service
			// connects.
			if (statusText != null) { setTrackTitle(statusText); }
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}
		
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		
		// If the playlist manager is not already loading or expanding, the expandable case asks it
		// to load the saved json and waits for its broadcast, while the plain case builds the
		// playlist from resource arrays here and fills the list at once.
		if (! Audio149180_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio149180_track_types,
					R.array.Audio149180_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age passed is the manager's default of one day normally, and 0 while
				// track info is shown or pending.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? Audio149180_PlaylistManager.DEFAULT_MAX_AGE_MILLIS : 0L);
			}
			else {
				// The id is the class name, as in expandPlaylist, so both routes build playlists
				// that carry the same id; shuffle and repeat come from the saved preferences.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio149180/playlist_8";
				Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio149180_track_files,
						R.array.Audio149180_track_titles,
						R.array.Audio149180_track_descriptions,
						R.array.Audio149180_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		else {
			// A load or expansion already running, as after a rotation, is not started twice; its
			// result arrives at PlaylistManagerReceiver once onStart registers it. On a fresh
			// start the expandable flags are recomputed, on a restore the saved ones stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio149180_track_types,
						R.array.Audio149180_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio149180_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// Text colors start from the toolbar theme, signalled by -1; onToolbarSwatchReady calls
		// this again with the actual swatch color.
		applyThemeColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
			// The info dialog is built once and reused by later showDialog(2) calls; OK and cancel
			// both clear showingTrackInfo so a recreated activity does not show it again.
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			// Cancelling the progress dialog aborts the fetch and removes the dialog, so the next
			// request builds a fresh one; with no task running, cancel leaves the dialog
			// registered.
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing on, the share item always shows in the action bar with the share icon; with
		// it off, the item is removed.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only for expandable playlists; its reference lets
		// startRefreshSpinner put a progress view on it, and a spinner requested before the menu
		// existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads the ad into the content ad layout again when the delayed ad load fires.
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}
	
	@Override
	public void onDestroy() {
		// Cancelling the info task here keeps its callback from posting showDialog to a destroyed
		// activity; the binding was already released in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Refresh saves the list position, starts a new expansion with the spinner and
				// logs a "Refresh" event.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio149180");
				handled = true;
				break;
			case R.id.share:
				String nowPlaying = "";
				// Share from the menu prefers the service's now-playing text, skipping it when it
				// equals the no_track text; a remote current item's uri is appended. Without a
				// service track it uses the local current row, and otherwise the activity name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					
					AudioItem playingTrack = audioService.getCurrentItem();
					if (playingTrack != null && playingTrack.isRemote()) {
						if (nowPlaying.length() > 0) { nowPlaying += " "; }
						nowPlaying += playingTrack.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, ThemeUtils.getActivityName(this, themeColor));
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			// The shuffle menu items do not set handled, so the superclass also receives them
			// after the mode changes.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Repeat menu items act only with a playlist and then count as handled.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the list scroll position and playback state whenever the activity leaves the
		// foreground.
		saveListState();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Each info section, artist, album, year, stream status and description, shows its
		// heading, divider and text only when the value is non-empty; otherwise all three are
		// hidden, so a missing field leaves no empty heading behind.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty or missing title shows the track_has_no_title text.
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
						if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
						if (artistText != null) { artistText.setText(trackInfoArtist); artistText.setVisibility(View.VISIBLE); }
					}
					else {
						if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
						if (artistLine != null) { artistLine.setVisibility(View.GONE); }
						if (artistText != null) { artistText.setVisibility(View.GONE); }
					}
					
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
						if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
						if (albumText != null) { albumText.setText(trackInfoAlbum); albumText.setVisibility(View.VISIBLE); }
					}
					else {
						if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
						if (albumLine != null) { albumLine.setVisibility(View.GONE); }
						if (albumText != null) { albumText.setVisibility(View.GONE); }
					}
					
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
						if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
						if (yearText != null) { yearText.setText(trackInfoYear); yearText.setVisibility(View.VISIBLE); }
					}
					else {
						if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
						if (yearLine != null) { yearLine.setVisibility(View.GONE); }
						if (yearText != null) { yearText.setVisibility(View.GONE); }
					}
					
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
						if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
						if (shoutcastText != null) { shoutcastText.setText(trackInfoShoutcast); shoutcastText.setVisibility(View.VISIBLE); }
					}
					else {
						if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
						if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
						if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
					}
					
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
						if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							
							// The scroll restore is posted so it runs after layout has measured
							// the new description; scrolling earlier would be clamped to the old
							// content height.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() { @Override public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}});
							}
						}
					}
					else {
						if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
						if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
						if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
					}
				}
			}
		}
		else if (id == 3) {
			// A live stream whose uri equals lastBadStreamUri skips parsing and shows info without
			// metadata.
			final AudioItem track = pendingTrackItem;
			if (track != null) {
				// Live streams with a uri not marked bad go to ShoutcastInfoTask, whose result
				// reaches showTrackInfo through the callback; a marked or null uri shows the info
				// at once without metadata.
				if (track.type.isLiveStream()) {
					if (isNewStreamUri(track.uri)) {
						pendingTrackItem = track;
						TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
							@Override
							public void onComplete(TrackMetadata meta) {
								showTrackInfo(track, meta);
							}

							@Override
							public void onResponse(String uri, int code) {
								// No response or a bad one marks the stream, so the next
								// request skips parsing it.
								if (code == ShoutcastInfoTask.BAD_RESPONSE || code == ShoutcastInfoTask.NO_RESPONSE) {
									lastBadStreamUri = uri;
								}
							}
						};
						ShoutcastInfoTask parser = new ShoutcastInfoTask(listener);
						trackInfoTask = parser;
						parser.execute(new String[] { track.uri });
					}
					else {
						showTrackInfo(track, TrackMetadata.empty());
					}
				}
				else {
					// Other tracks read their tags in the background: assets through an
					// AssetFileDescriptor, everything else by uri through FileInfoTask; both
					// report to the callback, which passes the tags on to showTrackInfo.
					pendingTrackItem = track;
					InfoCallback listener = new InfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							showTrackInfo(track, TrackMetadata.empty(), info);
						}
					};
					
					if (track.isAsset()) {
						AssetInfoFetchTask assetTask = new AssetInfoFetchTask(listener);
						trackInfoTask = assetTask;
						try {
							String path = track.uri;
							// The playlist folder, when non-empty, prefixes the asset path; folder
							// "tracks" and uri "a.mp3" open "tracks/a.mp3".
							final String dir = playlist.folder;
							if (dir != null && !"".equals(dir)) {
								path = dir + "/" + path;
							}
							AssetFileDescriptor fd = getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[] { fd });
						}
						catch (IOException e) {
							// If the asset cannot be opened, the pending fetch is cleared and the
							// dialog falls back to info without tags, posted so it runs after this
							// preparation returns.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							
							if (handler != null) {
								handler.post(new Runnable() { @Override public void run() {
									showTrackInfo(track, TrackMetadata.empty());
								}});
							}
						}
					}
					else {
						FileInfoTask loadTask = new FileInfoTask(listener);
						trackInfoTask = loadTask;
						loadTask.execute(new String[] { track.uri });
					}
				}
			}
			else {
				// Without a pending track, as after a restore that lost it, the progress dialog is
				// removed in a posted step, once the framework has finished preparing it.
				if (handler != null) {
					handler.post(new Runnable() { @Override public void run() {
						removeDialog(3);
					}});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item that matches the current shuffle mode; any mode other than
        // SEQUENTIAL checks the "on" item.
        MenuItem shuffleModeSubmenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeSubmenu != null) {
        	SubMenu submenu = shuffleModeSubmenu.getSubMenu();
        	if (submenu != null) {
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        	int shuffleModeItem;
	        	if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
	        		shuffleModeItem = R.id.shuffle_mode_off;
	        	}
	        	else {
	        		shuffleModeItem = R.id.shuffle_mode_on;
	        	}
	        	
	        	MenuItem shuffleRadioButton = submenu.findItem(shuffleModeItem);
	        	
	        	if (shuffleRadioButton != null) {
	        		shuffleRadioButton.setChecked(true);
	        	}
        	}
        }

        final MenuItem repeatModeSubmenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeSubmenu != null) {
        	SubMenu submenu = repeatModeSubmenu.getSubMenu();
        	if (submenu != null) {
        		// Repeat starts at the "off" item and switches only for ONE_TRACK or ALL_TRACKS.
        		int repeatModeItem = R.id.repeat_mode_off;
        		final Playlist.RepeatMode repeatMode = getRepeatMode(); 
	        	switch (repeatMode) {
	        		case ONE_TRACK:
	        			repeatModeItem = R.id.repeat_mode_single;
	        			break;
	        		case ALL_TRACKS:
	        			repeatModeItem = R.id.repeat_mode_all;
	        			break;
	        		default:
	        			break;
	        	}
	        	
	        	final MenuItem repeatRadioButton = submenu.findItem(repeatModeItem);
	        	if (repeatRadioButton != null) {
	        		repeatRadioButton.setChecked(true);
	        	}
        	}
        }
        return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound type, 1, 2 or 3, given to requestPermissions by
		// saveSoundWithPermission or the rationale dialog; a grant maps it to the RingtoneManager
		// type and saves the pending track. The pending values are cleared afterwards whether
		// permission was granted or not.
		int ringType = 0;
		
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ringType = RingtoneManager.TYPE_RINGTONE;
					setSoundAs(pendingTrackIndex, ringType);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ringType = RingtoneManager.TYPE_NOTIFICATION;
					setSoundAs(pendingTrackIndex, ringType);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ringType = RingtoneManager.TYPE_ALARM;
					setSoundAs(pendingTrackIndex, ringType);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists resync on restart: an EXPANDED status in the manager triggers
		// a new expansion, SAVED reloads the saved file with the default maximum age.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Audio149180_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(Audio149180_PlaylistManager.DEFAULT_MAX_AGE_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration-change retention is in progress; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys match those read back in onCreate; a pending fetch is stored only when one exists.
		AudioItem track = pendingTrackItem;
		if (track != null) {
			outState.putParcelable("GettingTrackInfo", track);
		}
		
		outState.putString("LastBad7Html", lastBadStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the dialog's live ScrollView only while the dialog shows;
		// otherwise the last stored value is saved.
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
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
    }

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 leaves the controls bar as it was; any other color paints the
		// controls bar to match the toolbar.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
    }
	
	@Override
	public void onStart() {
		super.onStart();		
		// The player type is read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the audio service
		if (! serviceBound && ! bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and nulls all three, so each start registers them exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixratec.muhammadtahaaljunayd.broadcast.STATE_CHANGED");
			filter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixratec.muhammadtahaaljunayd.Audio149180.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixratec.muhammadtahaaljunayd.Audio149180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixratec.muhammadtahaaljunayd.Audio149180.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixratec.muhammadtahaaljunayd.Audio149180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixratec.muhammadtahaaljunayd.Audio149180.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Brings the controls up to date with whatever the service was doing while the activity
		// was stopped.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// The playlist is saved unless the manager is already saving or expanding, so two writes
		// of the same file are not started at once.
		if (playlistExpandable && ! Audio149180_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding resets both bind flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cached views are dropped so the next updateSeekBar and setTrackTitle look them up again
		// after restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Shuffle and repeat modes live in this named preferences file; the list scroll position lives
	 * in the activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixratec.muhammadtahaaljunayd.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * The saved mode wins; since loadSavedRepeatMode answers OFF when nothing is saved, the
	 * playlist or service fallback runs only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;		
	}
	
	/**
	 * Reads the name that setRepeatMode stores with name(); Enum.valueOf throws
	 * IllegalArgumentException if the stored text names no mode.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		return mode;
	}
	
	/**
	 * Reads the name that setShuffleMode writes under "PLAYLIST_MODE", defaulting to SEQUENTIAL;
	 * an unknown name makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String playlistModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(playlistModeName);
		}

		return mode;		
	}
	
	/**
	 * Scrolls to the row index saved by saveListState, or to the top when none was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	private void saveListState() {
		if (layoutManager != null) {
			// The first fully visible row is saved; with no fully visible row RecyclerView reports
			// NO_POSITION and 0 is stored. The playback state name and current track index are
			// saved too, and commit writes them synchronously.
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == RecyclerView.NO_POSITION) { firstVisibleIndex = 0; }
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstVisibleIndex);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}
	
	private void applyThemeColors(int textColor) {
		// -1 means no swatch color yet, so the primary color comes from the toolbar theme
		// attribute; otherwise the given color is used. The secondary color is derived from the
		// primary one when the theme attribute resolves.
		if (textColor == -1) {
			final int toolbarTheme = ThemeUtils.getResourceIdForAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		}
		else {
			primaryColor = textColor;
		}
		secondaryColor = primaryColor;
		
		final int toolbarTheme = ThemeUtils.getResourceIdForAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
		}
		
		// Transport buttons, title and times take the primary color; shuffle and repeat start in
		// the secondary color until their indicators are updated.
		ImageView playIndicator = (ImageView)findViewById(R.id.play);
		if (playIndicator != null) {
			playIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIndicator = (ImageView)findViewById(R.id.pause);
		if (pauseIndicator != null) {
			pauseIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleIndicator = (TextView)findViewById(R.id.track_title);
		if (titleIndicator != null) {
			titleIndicator.setTextColor(primaryColor);
		}
		TextView currentTimeIndicator = (TextView)findViewById(R.id.time_current);
		if (currentTimeIndicator != null) {
			currentTimeIndicator.setTextColor(primaryColor);
		}
		
		ImageView prevIndicator = (ImageView)findViewById(R.id.prev);
		if (prevIndicator != null) {
			prevIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIndicator = (ImageView)findViewById(R.id.next);
		if (nextIndicator != null) {
			nextIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeIndicator = (TextView)findViewById(R.id.time_total);
		if (totalTimeIndicator != null) {
			totalTimeIndicator.setTextColor(primaryColor);
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved json if it is no older than the given age; the
	 * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxValidMillisecs) {
		Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.Audio149180.PlaylistManager.action.LOAD", null, this, Audio149180_PlaylistManager.class);
		intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", "Audio149180_playlist.json");
		intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxValidMillisecs);
		startService(intent);
	}
	
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.Audio149180.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio149180_PlaylistManager.class);
		// An empty playlist carrying path, id and modes is handed over through the manager's
		// static setLoadedPlaylist before the service starts, so the expansion fills it; the
		// resource array ids describe the tracks, and SAVE_AFTER_EXPANDING asks for the result to
		// be saved.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio149180/playlist_8";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Playlist pendingPlaylist = builder.build();
		Audio149180_PlaylistManager.setLoadedPlaylist(pendingPlaylist);
		intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio149180_track_files);
		intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio149180_track_titles);
		intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio149180_track_descriptions);
		intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio149180_track_types);
		intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", "Audio149180_playlist.json");
		intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}
	
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		
		// The adapter is created once; later calls only swap in the current playlist, so the
		// RecyclerView keeps its adapter.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio149180);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListScroll(); 
		// Auto-play here starts only when the service is stopped, or paused on a different
		// playlist, because && binds tighter than ||; a service already playing this playlist is
		// left as is. The flags are cleared either way so no later attempt is made.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylistTracks = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && ! samePlaylistTracks) {
					playTrack(autoPlayTrackIndex); 
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean samePlaylistTracks = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && ! samePlaylistTracks) {
					playTrack(0); 
				}
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * Hands the current playlist to the manager through its static holder, then asks it to write
	 * the json file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.Audio149180.PlaylistManager.action.SAVE", null, this, Audio149180_PlaylistManager.class);
		intent.putExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.FILENAME", "Audio149180_playlist.json");
		Audio149180_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this returns
	 * true there.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			return true;
		}
		return Settings.System.canWrite(this);
	}
	
	/**
	 * Devices with phone type NONE cannot take a ringtone; a missing TelephonyManager counts as
	 * telephony present.
	 */
	private boolean isTelephonyAvailable() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Only valid rows get a menu; group ids name the actions that onContextItemSelected
		// dispatches on, and the row position is passed as each item id. The ringtone entry also
		// requires telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isTelephonyAvailable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public void onItemClick(int position) {
		// Negative positions from the adapter are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio149180");
	}
	
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The local cursor moves even when no service is connected, so the list can still show
			// the chosen row.
			playlist.setCurrentIndex(trackIndex);
		}
		
		// Send intent to the Service
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePending(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);
			// Dropping the cached title view makes the following updateSeekBar fetch a fresh
			// now-playing title from the service.
			trackTitleView = null;
			
			// When not yet bound, the play intent itself is used for the bind, and the connection
			// callback then refreshes the controls; when bound, they are refreshed right away.
			if (! serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}
	
	private boolean isPlayingThisPlaylist() {
		// True only with both a service and a playlist and when isSamePlaylist matches the
		// service's playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private void showTrackInfo(final AudioItem initialTrack, final TrackMetadata meta) {
		showTrackInfo(initialTrack, meta, null);
	}

	/** info holds the file's tags (artist, album, year), null for none. */
	private void showTrackInfo(final AudioItem initialTrack, final TrackMetadata meta, final TrackInfo info) {
		// The task and pending item are cleared first so the cancel listener of dialog 3 no longer
		// finds a task to abort.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			// The UI work is posted to the handler created with the activity, so callers from task
			// callbacks reach the UI through it; dialog 3 is removed before dialog 2 shows.
			handler.post(new Runnable() { @Override public void run() {
				removeDialog(3);
				String metaDescription;
				// TrackMetadata.empty() is compared by identity as the "no metadata" marker.
				if (meta != null && meta != TrackMetadata.empty()) {
					// With stream metadata the current song is added below the station title after
					// a blank line: "Radio" and "Song" give "Radio", an empty line, then "Song".
					// The status, listener, peak, maximum and bitrate lines are joined with the
					// platform line separator.
					final String delim = System.getProperty("line.separator");
					if (meta.getSongTitle().length() > 0) {
						trackInfoTitle = initialTrack.title + delim + delim + meta.getSongTitle();
					}
					else {
						trackInfoTitle = initialTrack.title;
					}
					
					// A nonzero meta.streamStatus is reported as online.
					metaDescription = getString(meta.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delim +
							getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + delim +
							getString(R.string.metadata_peak_listeners, meta.peakListeners) + delim +
							getString(R.string.metadata_max_listeners, meta.maxListeners) + delim +
							getString(R.string.metadata_bitrate, meta.bitrate);
				}
				else {
					trackInfoTitle = initialTrack.title;
					metaDescription = "";
				}

				trackInfoShoutcast = metaDescription;
				// Tags missing from info become empty strings, which onPrepareDialog hides.
				trackInfoArtist = info != null ? info.artist : "";
				trackInfoAlbum = info != null ? info.album : "";
				trackInfoYear = info != null ? info.year : "";
				trackInfoDescription = initialTrack.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isNewStreamUri(initialTrack.uri);
			}});
		}
	}
	
	/**
	 * True for a non-null uri that differs from the remembered lastBadStreamUri. A null uri counts as
	 * not different.
	 */
	private boolean isNewStreamUri(final String uri) {
		return uri != null && !uri.equals(lastBadStreamUri);
	}
	
	private boolean isCachedFileAvailable(String fileName) {
		// True only with the cache service bound, a non-empty file name, and a file present at the
		// path the service reports for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	// Makes the service play the given playlist, keeping its current track and player state
	private void updateOwnPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verifyState();
				// If the service playlist is not identical to the activity's and has different
				// tracks from the new one, the service is left alone; otherwise the new playlist
				// takes over the service's current track and playback state.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only while it points at the item being
					// played in the new playlist too. Otherwise the item is looked up in the new
					// playlist, first by identity and then by uri.
					if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Example: service index 3, but row 3 of the new list is another item;
							// the playing item found at row 5 makes 5 current. Not found by
							// identity, the uri is tried; not found at all, -1 is invalid and the
							// index stays as it was.
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The playback state is copied from the service so the new list shows playing or
				// paused rows correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	private void updateSeekBar() {
		// The seek bar is looked up on every call because onStop drops it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		// The bar is interactive only when the service is on this playlist; its maximum is the
		// track duration in the same units as the positions used for progress.
		if (audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when the title view is not cached, no status is
				// known, or the status is the no_track text, so an error message from the service
				// is not overwritten.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int currentPosition = audioService.getCurrentPosition();
				String currentTime;
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					currentTime = TimeFormatter.formatMillis(currentPosition);
				}
				else {
					seekBar.setProgress(0);
					currentTime = "0:00";
				}
				setCurrentTimeText(currentTime);
				
				int duration = audioService.getDuration();
				setTotalTimeText(duration != -1 ? TimeFormatter.formatMillis(duration) : "0:00");
				
				// Starts the one-second progress loop, which stops itself when playback ends.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Only drags by the user seek, and only while the service is on this playlist;
					// the time label follows the drag either way.
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
		else {
			// Without this playlist playing, the controls reset to zero, the play button and the
			// no_track title, blinking stops, and the list is redrawn to clear any playing marker.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) { adapter.notifyDataSetChanged(); }
		}
	}
	
	/**
	 * The time views are looked up once and cached; a missing view is simply skipped.
	 */
	private void setCurrentTimeText(final String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
	
	private void setTotalTimeText(final String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}
	
	private void setTrackTitle(final String title) {
		// statusText is recorded even without a view, so it is saved and restored across
		// recreation.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while playing and while the service is on this playlist;
		// exactly one of the two buttons is visible.
		final boolean showPlaying = isPlaying && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlaying) { playButton.setVisibility(View.GONE); }
			else { playButton.setVisibility(View.VISIBLE); }
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlaying) { pauseButton.setVisibility(View.VISIBLE); }
			else { pauseButton.setVisibility(View.GONE); }
		}
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int colorFilter;
			// SEQUENTIAL resets the icon and uses the dimmer secondary color; SHUFFLE keeps the
			// icon and uses the primary color to show it is on.
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorFilter = secondaryColor;
					break;
				case SHUFFLE:
					colorFilter = primaryColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int colorFilter;
			// OFF uses the plain icon in the secondary color, ONE_TRACK the repeat-one icon and
			// ALL_TRACKS the plain icon, both in the primary color applied with SRC_IN at the end.
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				colorFilter = secondaryColor;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				colorFilter = primaryColor;
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				colorFilter = primaryColor;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Both buttons share one click handler, which tells them apart by the which argument;
	 * cancelling calls the separate cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, handler)
			.setNegativeButton(android.R.string.cancel, handler)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
		// The request is stored before the dialog shows, because the system settings screen
		// returns through onActivityResult, which needs it to continue.
		pendingRequestCode = soundType;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
					{
						// Opens the system write-settings page for this package; request code 50
						// lets onActivityResult pick up where this left off.
						Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						requestIntent.setData(Uri.parse("package:com.ixratec.muhammadtahaaljunayd"));
						startActivityForResult(requestIntent, 50);
						break;
					}
					case Dialog.BUTTON_NEGATIVE:
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
					default:
					{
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
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), clickHandler, cancelListener);
	}
	
	private void requestSaveSoundPermission() {
		DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case Dialog.BUTTON_POSITIVE:
                	// The pending sound type doubles as the runtime permission request code, so
                	// onRequestPermissionsResult knows which sound to set; this relies on
                	// saveSoundWithPermission having stored it.
                	ActivityCompat.requestPermissions(Audio149180.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                    break;
                case Dialog.BUTTON_NEGATIVE:
        		default:
        			pendingRequestCode = -1;
    				pendingTrackIndex = -1;
                	break;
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
    	
    	showPermissionDialog(getString(R.string.file_save_permission_request), clickHandler, cancelListener);
	}
	
	private void saveSoundWithPermission(final int soundType, final int trackIndex) {
		// The pending values are stored first so the rationale dialog and the permission result
		// can read them; with storage already granted the sound is set at once and they are
		// cleared.
		pendingRequestCode = soundType;
		pendingTrackIndex = trackIndex;	
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (soundType) {
				case 1:
					setSoundAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSoundAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSoundAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
		else {
			// When the platform says a rationale should be shown, the explanation dialog comes
			// first; otherwise the storage permission is requested directly with the sound type as
			// request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				requestSaveSoundPermission();
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
			}
		}
	}

	private void setSoundAs(int trackIndex, int soundType) {
		// Requires mounted external storage, a playlist and a valid row; live streams and
		// ringtones on devices without telephony are refused with a toast. Otherwise
		// SetRingtoneService gets the track, the playlist folder and the type, and reports back
		// through broadcasts.
		if (Audio149180.isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(trackIndex)) {
					track = playlist.getItem(trackIndex);
				}
				if (track != null) {
					// Live streams can't be saved
					if (track.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					
					if (! isTelephonyAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					Intent intent = new Intent(Audio149180.this, SetRingtoneService.class);
					intent.putExtra("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.AUDIO_ITEM", track);
					intent.putExtra("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three RingtoneManager types are accepted, and every shown caller passes one of
	 * them; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int messageId = R.string.ringtone;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				messageId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				messageId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				messageId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(messageId);
	}
	
	private void stopBlinking() {
		// Forcing the view visible after stopping ensures a blink phase never leaves the time
		// hidden.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		// In SHUFFLE mode the local list is shuffled; the service's list is shuffled only if its
		// order differs from the local one, so a shared or already matching list is not shuffled
		// twice.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffleServicePlaylist = playlist != null ? ! servicePlaylist.hasSameOrder(playlist) : true;
				if (shuffleServicePlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) { adapter.notifyDataSetChanged(); }
		
		// The mode is saved under "PLAYLIST_MODE", which getShuffleMode reads back; menu paths
		// pass null text and show no toast.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		// The service gets the mode first, then the local playlist; the name is saved under
		// "REPEAT_MODE" for getRepeatMode.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			// The toast is created once with empty text and then only has its text replaced.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}
	
	private void startRefreshSpinner() {
		// Without the menu item yet, the request is only recorded for onCreateOptionsMenu; with
		// it, a progress view replaces the refresh icon.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.webview_refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		// Removing the action view restores the refresh icon; the recorded request is cleared in
		// both cases.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Broadcasts are ignored unless the service is playing this playlist, so another
			// screen's playback does not change these controls.
			if (! isPlayingThisPlaylist()) {
				return;
			}
			
			if ("com.ixratec.muhammadtahaaljunayd.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.STATE");
				intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 0);
				
				// The state extra must name an AudioService.PlaybackState; Enum.valueOf throws for
				// null or unknown text.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Preparing already shows the pause button and zeroed progress so the controls
					// respond before audio starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) { blinkTimer.start(); }
						break;
					// Stopped resets progress and buttons and clears the title to empty unless it
					// already shows the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				
				// Rows are redrawn after any state change so the playing marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			}
			else if ("com.ixratec.muhammadtahaaljunayd.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra, default 0, moves the bar and the time label together.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
				}
			}
			else if ("com.ixratec.muhammadtahaaljunayd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track text; while stopped, a real title is blanked
				// instead, matching what the Stopped branch shows.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped){
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.ixratec.muhammadtahaaljunayd.broadcast.TRACK_CHANGED".equals(action)) {
				
			}
			else if ("com.ixratec.muhammadtahaaljunayd.broadcast.ERROR".equals(action)) {
				// Error messages from the service replace the title until the next title update.
				String message = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.ixratec.muhammadtahaaljunayd.Audio149180.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean handToService = true;
				// handToService is computed against the old playlist before it is replaced. It stays
				// true only when the service exists and either has no playlist or has the same
				// tracks.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					handToService = false;
				}
				
				// Saved modes are applied to the loaded playlist so the user's last choice wins
				// over whatever the file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio149180_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced first, then the list is rebuilt, the playlist saved
					// again, handed over if allowed, and the controls refreshed, with the paused
					// blink resumed.
					updateOwnPlaylist(playlist);
					
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
			        updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (handToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) { blinkTimer.start(); }
						}
					}
				}
			}
			else if("com.ixratec.muhammadtahaaljunayd.Audio149180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When loading fails, the playlist is rebuilt from the resource arrays through an
				// expansion instead.
				expandPlaylist();
			}
			else if ("com.ixratec.muhammadtahaaljunayd.Audio149180.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as PLAYLIST_LOADED, but without saving, since the expansion already
				// asked for a save, and it ends the refresh spinner.
				boolean handToService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					handToService = false;
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio149180_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateOwnPlaylist(playlist);
					
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
			        updateRepeatIndicator(getRepeatMode());
					if (handToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				stopRefreshSpinner();
			}
			else if ("com.ixratec.muhammadtahaaljunayd.Audio149180.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			}
			else if ("com.ixratec.muhammadtahaaljunayd.Audio149180.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus; only ERROR_EXPANDING has an effect,
				// stopping the spinner.
				String status = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {	
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground and onPostExecute read the activity's
		 * playlist and services through it.
		 */
		Audio149180 owner;
		
		@Override protected final void onCancelled() {}
		
		@Override
	    protected final Object doInBackground(Object[] unused) {
			boolean needUpdate = false;
			
	    	// Reconciles cache entries with files on disk: a downloaded flag whose file is gone is
	    	// cleared, and a DOWNLOADED state without the flag gets it set if the file exists or
	    	// drops to NONE. With storage unavailable every file counts as missing.
	    	final Audio149180 activity = this.owner;
	    	if (activity.playlist != null && activity.audioCacheService != null) {
	    		final boolean restoreAllowed = NetworkState.isExternalStorageAvailable();
	    		final boolean queueAllowed = NetworkState.isConnected();
	    		
	    		if (activity.audioService != null) {
		    		final boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
		    		final AudioItem currentAudioItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
		    		int size = activity.playlist.size();
		    		
		    		// The cancel check on each pass lets onStop end the loop early.
		    		for (int i = 0; i < size && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String file = item.uri;
							final boolean current = item.isSameAs(currentAudioItem);
							
							if (activity.audioCacheService.hasItem(file)) {
								final CacheItem attributes = activity.audioCacheService.getItem(file);
								
								if (attributes.downloaded) {
									final boolean exists = restoreAllowed && activity.isCachedFileAvailable(attributes.fileName);
									if (! exists) {
										activity.audioCacheService.setItemFlag(file, false);
										needUpdate = true;
									}
								}
								else if (attributes.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean exists = restoreAllowed && activity.isCachedFileAvailable(attributes.fileName);
									if (exists) {
										activity.audioCacheService.setItemFlag(file, true);
									}
									else {
										activity.audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
									}
									
									needUpdate = true;
								}
								
								CacheItem.CacheState status = attributes.state;
								
								// When connected, QUEUED entries restart their download; PLAYING
								// or STREAMING entries that are not the service's current track of
								// this playlist become STOPPED.
								if (queueAllowed && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && ! item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (! playingThisPlaylist || ! current)) {
									activity.audioCacheService.setStatus(file, CacheItem.CacheState.STOPPED);
									needUpdate = true;
								}
							}
							
							// The current item takes STREAMING, PLAYING or PAUSED from the
							// service, so its row matches real playback.
							if (playingThisPlaylist && current) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(file, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(file, CacheItem.CacheState.PLAYING);
									}
									needUpdate = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(file, CacheItem.CacheState.PAUSED);
									needUpdate = true;
								}
							}
						}
		    		}
	    		}
	    		else {
		    		// Without a service only the file reconciliation runs; playback states are
		    		// left untouched.
		    		int size = activity.playlist.size();
		    		
		    		for (int i = 0; i < size && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String file = item.uri;
							
							if (activity.audioCacheService.hasItem(file)) {
								final CacheItem attributes = activity.audioCacheService.getItem(file);
								
								if (attributes.downloaded) {
									final boolean exists = restoreAllowed && activity.isCachedFileAvailable(attributes.fileName);
									if (! exists) {
										activity.audioCacheService.setItemFlag(file, false);
										needUpdate = true;
									}
								}
								else if (attributes.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean exists = restoreAllowed && activity.isCachedFileAvailable(attributes.fileName);
									if (exists) {
										activity.audioCacheService.setItemFlag(file, true);
									}
									else {
										activity.audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
									}
									
									needUpdate = true;
								}
							}
						}
		    		}
	    		}
	    	}
	    	
			// Returns a boxed Boolean that onPostExecute casts back to decide whether to redraw.
			return needUpdate;
		}
		
	    @Override
	    protected final void onPostExecute(Object result) {
	    	final Audio149180 activity = this.owner;
	    	// The list is redrawn only if something changed, the task was not cancelled, and the
	    	// RecyclerView still exists.
	    	if (! isCancelled() && (Boolean)result && activity.recyclerView != null) {
	    		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	    		if (adapter != null) { adapter.notifyDataSetChanged(); }
	    	}
	    }
	}

	@Override
	protected void setContentView() {
		// Supplies the audio_main layout, which holds the views looked up in onCreate.
		setContentView(R.layout.audio_main);
	}
}
