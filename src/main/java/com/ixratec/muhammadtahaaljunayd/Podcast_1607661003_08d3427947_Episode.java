/*
 * Shows one podcast episode taken from a shared playlist and lets the user play, pause, stop,
 * rewind, stream, download, cancel or delete it. onStart binds AudioService for playback and
 * AudioCacheService for downloaded files and saved positions; onStop unbinds both and unregisters
 * three local broadcast receivers. Until the bind callbacks run, both service fields are null, and
 * most methods then do nothing or send a start intent to the service instead of calling it.
 * Broadcasts from the player, the file downloader and the cache update the status text, seek bar,
 * play/pause buttons and option-menu visibility, mostly after matching their file against
 * getCurrentFile. showTrack switches the displayed episode and redraws its details, cache state
 * and controls.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixratec.muhammadtahaaljunayd.CacheItem.CacheState;

import java.util.Date;

/**
 * Overrides AndromoActivity hooks for analytics, toolbar, content view and ads. All state below
 * lives on the instance, apart from the static downloadAllowed and themeChecker.
 */
public class Podcast_1607661003_08d3427947_Episode extends AndromoActivity {
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1607661003_08d3427947_activity_title);
	}

	/**
	 * -1 means not yet resolved. onCreate fills it from ThemeUtils.getActivityIndex, and showTrack
	 * turns it into an activity name for the analytics category.
	 */
	int themeId = -1;
	/**
	 * trackIndex is the playlist index of the episode on screen. It stays -1 until showTrack
	 * accepts an index that has an item, or until onCreate restores it from the "Track" bundle
	 * key. toolbarColor holds the last valid swatch color.
	 */
	private int trackIndex = -1, toolbarColor;
	/**
	 * Never reassigned in this class, so onCreateOptionsMenu keeps the share item and forces it
	 * into the action bar.
	 */
	private boolean showShare = true;
	/**
	 * STREAM until onStart reads the preference. playEpisode uses it for remote items that are not
	 * downloaded: STREAM plays them directly, and any other mode downloads them.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Created on the thread that builds the activity, so posted runnables, such as the delayed
	 * status restore after a delete, run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Default tint until applyColors replaces it. If the theme has no toolbar_theme,
	 * applyColors(-1) keeps whatever value is here.
	 */
	private int tintColor = 0xdfffffff;

	private TextView statusView, timeCurrentView, timeTotalView;
	private ProgressBar downloadProgress;
	private MenuItem gotoCurrentTrackItem, downloadItem, cancelDownloadItem, deleteItem;
	private ImageButton playButton, pauseButton;
	private View buttonsView;
	/**
	 * Cleared in onStop and found again by getSeekBar, resetProgress or updateSeekBar, so it never
	 * points at views from an earlier start.
	 */
	private SeekBar seekBar;  // Can be null until we get it
	/**
	 * Private and not assigned anywhere in this class, so it stays true. It gates the download,
	 * cancel and delete menu items and the download context entries.
	 */
	private static boolean downloadAllowed = true;
	/**
	 * Flipped on every blinker tick, so the current-time label alternates between shown and
	 * hidden.
	 */
	private boolean timeVisible;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * "Requested" is set when bindService is called, and "Bound" when the connection callback
	 * reports success. onStart binds only when both are false, which avoids a second bind while
	 * one is pending. onStop unbinds if either is set and clears both.
	 */
	private boolean playbackBindRequested, playbackBound, cacheBindRequested, cacheBound;

	/**
	 * Null before the bind callbacks run, after onServiceDisconnected and after onStop, so every
	 * use is null-checked first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private ServiceConnection playbackConnection, cacheConnection;

	/**
	 * Each listener is created once and reused. updatePlayPauseButtons swaps which one the buttons
	 * container uses, so a tap on the container toggles play and pause.
	 */
	private PlayClickListener playClick = new PlayClickListener();
	private PauseClickListener pauseClick = new PauseClickListener();

	// Toggles the visibility of the current time
	private BlinkController blinker = new BlinkController(new Runnable() {
		// Each tick applies the current flag and then inverts it. While the blinker runs, the
		// label therefore alternates; stopTimeBlink forces it visible again.
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Comes from the playlist manager in onStart or onNewIntent. onServiceConnected replaces it
	 * with the service's own instance when isSamePlaylist says they match.
	 */
	private Playlist playlist;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Shared by all instances and only consulted by isParentReachable.
	 */
	private static MaterialThemeChecker themeChecker = new MaterialThemeChecker();

	/*
	 * Apply the base text color to various text views
	 * on the toolbar and music controls
	 *
	 * If no base color is provided, retrieve the
	 * primary text color from the theme.
	 */
	private void applyColors(int baseColor) {
		// If none provided, get it from the theme
		if (baseColor == -1) {
			// The sentinel -1 means "take the color from the theme". Because -1 is also the int
			// value of opaque white (0xffffffff), that color cannot be passed explicitly. A
			// toolbar_theme resource id of 0 means the attribute is unset, and then tintColor
			// keeps its previous value.
			int toolbarThemeResourceId = ThemeUtils.getResourceIdForAttribute(
				this, R.attr.toolbar_theme);
			if (toolbarThemeResourceId != 0) {
				tintColor = ThemeUtils.getPrimaryTextColor(
					ThemeUtils.createThemedContext(this, toolbarThemeResourceId));
			}

		// Remember the color if valid
		} else {
			// Stored so that later theme-less calls keep using the last explicit color.
			tintColor = baseColor;
		}

		// Each view is looked up by id and skipped when absent, so layouts without some of these
		// controls still work. SRC_IN keeps each icon's shape and replaces its color with the
		// tint.
		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrentTextView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentTextView != null) {
			timeCurrentTextView.setTextColor(tintColor);
		}

		TextView statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(tintColor);
		}

		TextView timeTotalTextView = (TextView)findViewById(R.id.time_total);
		if (timeTotalTextView != null) {
			timeTotalTextView.setTextColor(tintColor);
		}

		TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if (trackTextView != null) {
			trackTextView.setTextColor(tintColor);
		}

		TextView datePubTextView = (TextView)findViewById(R.id.date_text);
		if (datePubTextView != null) {
			datePubTextView.setTextColor(tintColor);
		}
	}

	// Intent stuff
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The UI is updated only when the event comes from player type 2, the playlist's
			// current index is this track, and the broadcast item is that same item. Anything else
			// takes the reset branch further down.
			if ("com.ixratec.muhammadtahaaljunayd.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateString =
					intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.STATE");
				int playerType = intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 0);

				AudioItem item = (AudioItem)intent.getParcelableExtra(
					"com.ixratec.muhammadtahaaljunayd.extra.CURRENT_ITEM");

				// Only update UI if this is from our AudioService and it's for a track we're viewing
				if ((playerType == 2) &&
					playlist != null &&
					item != null &&
					playlist.getCurrentIndex() == trackIndex &&
					item.isSameAs(playlist.getCurrentItem()) == true) {
					// Update buttons
					AudioService.PlaybackState playbackState =
						AudioService.PlaybackState.valueOf(playbackStateString);
					// The STATE extra must hold the name of a PlaybackState constant; valueOf
					// above throws for a null or unknown string.
					updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

					if (playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopTimeBlink();
						// The cache's state wins over the generic label when it is known. For
						// example, a file the cache reports as STREAMING shows STREAMING, and one
						// the cache does not know (NONE) shows PLAYING.
						setStatusText(cacheStateOrDefault(getCurrentFile(), CacheItem.CacheState.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						startTimeBlink();
						setStatusText(CacheItem.CacheState.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						// Stopped moves the seek bar and time back to zero. The status shows the
						// cache state, or STOPPED, which setStatusText renders as empty text.
						resetProgress();
						stopTimeBlink();
						setStatusText(cacheStateOrDefault(getCurrentFile(), CacheItem.CacheState.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopTimeBlink();
						if (playlist != null) {
							AudioItem playbackItem = playlist.getItem(trackIndex);
							if (playbackItem != null) {
								// Only remote items the cache has not downloaded show "buffering".
								// Local and cached items keep their current status text while
								// preparing.
								if (playbackItem.isRemote() &&
									(audioCacheService == null || !audioCacheService.isDownloaded(playbackItem.uri))) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// Update goto option
					if (playbackState == AudioService.PlaybackState.Playing) {
						// Refreshes the goto-current-track menu item only while playing.
						updateGotoCurrentTrackItem();
					}
				} else {
					// A state broadcast for another player type, another track or item, or with no
					// playlist or item resets this screen to a stopped look. This keeps another
					// episode's playback from driving these controls.
					resetProgress();
					updatePlayPauseButtons(false);
					stopTimeBlink();
				}
			} else if ("com.ixratec.muhammadtahaaljunayd.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is applied only when FILE matches the episode on screen. It moves
				// the seek bar, the time label and the cache's saved progress together, so the
				// resume point follows live playback.
				String file = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FILE");
				int position = 0;

				if (isPlayingFile(file)) {
					position = intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}

					if (audioCacheService != null) {
						audioCacheService.setProgress(file, position);
					}
				}
			} else if ("com.ixratec.muhammadtahaaljunayd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for now-playing text changes
			} else if ("com.ixratec.muhammadtahaaljunayd.broadcast.TRACK_CHANGED".equals(action)) {
				// A missing extra gives -1. showTrack switches only if playlist.getItem returns an
				// item for the index.
				int itemPlaying =
					intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX", -1);
				if (itemPlaying != trackIndex) {
					showTrack(itemPlaying);
				}
			} else if ("com.ixratec.muhammadtahaaljunayd.broadcast.ERROR".equals(action)) {
				// The error text is shown only while the player is bound; the broadcast carries no
				// file to match.
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Registered for DOWNLOADED, PROGRESS, CANCELLED and ERROR. DOWNLOADED has no branch here, so
	 * it has no effect in this receiver; the AudioCache DOWNLOADED broadcast is handled by
	 * AudioCacheServiceReceiver.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.
					getStringExtra(
						"com.ixratec.muhammadtahaaljunayd.extra.FROM_URI");
				// The non-empty check matters because getCurrentFile returns "" when there is no
				// item, and an empty FROM_URI would otherwise match it.
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFile())) {
					long progressBytes = intent.
						getLongExtra("com.ixratec.muhammadtahaaljunayd.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.
						getLongExtra("com.ixratec.muhammadtahaaljunayd.extra.TOTAL_BYTES", 0L);
					// A total of 0 means the size is unknown, so only the bytes received so far
					// are shown. With a known total, both byte counts go through toProgressUnits
					// so they fit the int-based ProgressBar.
					if (totalBytes > 0L) {
						setStatusMessage(
							TimeFormatter.formatProgress(
								context, progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						int progress = TimeFormatter.toProgressUnits(progressBytes);
						int total = TimeFormatter.toProgressUnits(totalBytes);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(total);
							downloadProgress.setProgress(progress);
							// The bar hides itself once progress reaches the total. For example,
							// if both counts convert to the same unit value, progress < total is
							// false and the bar becomes GONE.
							downloadProgress.setVisibility(
								progress < total ?
								View.VISIBLE :
								View.GONE);
						}
					} else {
						setStatusMessage(
							TimeFormatter.formatBytes(
								context, progressBytes,
								context.getString(R.string.downloading_x_bytesize)));
					}

					// A progress event can change whether the download and cancel items should
					// show, so visibility is recomputed; updateMenuItems only invalidates the menu
					// if something changed.
					updateMenuItems();
				}
			} else if ("com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri =
					intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri =
					intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFile())) {
					String errorMessage =
						intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message,
							errorMessage));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();

					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Listens for cache events: index loads, download start and finish, files already cached,
	 * deletions, cancellations, errors and status changes. Each branch except LOADED acts only on
	 * the file of the track on screen.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.
					getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FILENAME");

				// These are the two cache file names used by switchCache() and mergeAndDeleteFile()
				// in the cache connection. A load of any other file leaves the menu alone.
				if (filename != null && (filename.equals("audio_cache.dat") ||
					filename.equals("Podcast_1607661003_08d3427947_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// Download start only affects menu visibility.
				String fromUri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Both actions mean the file is now local. The UI hides the progress bar and shows
				// DOWNLOADED, and the cache entry records that status. If the player is bound, its
				// current position is stored as well; a position of -1 counts as "none" and stores
				// the status alone.
				String fromUri = intent.
					getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheItem.CacheState.DOWNLOADED);
					// Store the playback position along with the downloaded status
					if (audioCacheService != null && playlist != null) {
						int playbackPosition = -1;
						if (audioService != null) {
							playbackPosition = audioService.getCurrentPosition();
						}
						if (playbackPosition != -1) {
							audioCacheService.setProgressWithStatus(fromUri,
								playbackPosition, CacheItem.CacheState.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.
					getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFile())) {
					// The deleted message is shown at once. The status is recomputed after the
					// delay below, and a toast confirms the deletion.
					setStatusMessage(context.getString(R.string.status_deleted));

					if (handler != null) {
						// After 4500 ms the status returns to PLAYING or PAUSED if the player
						// reports either. Otherwise it returns to the cache's state for whatever
						// track is shown when the runnable runs, which may no longer be the
						// deleted one. The menu is then refreshed too.
						handler.postDelayed(
							new Runnable() {
								@Override
								public final void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheItem.CacheState.PAUSED);
										} else {
											if (audioCacheService != null) {
												setStatusText(audioCacheService.getStatus(getCurrentFile()));
											}
										}
									} else {
										if (audioCacheService != null) {
											setStatusText(audioCacheService.getStatus(getCurrentFile()));
										}
									}
									updateMenuItems();
								}
							}, 4500);
					}

					Toast.makeText(Podcast_1607661003_08d3427947_Episode.this,
						context.getString(R.string.downloaded_file_deleted),
						Toast.LENGTH_LONG).show();
				}
			} else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.CANCELLED".equals(action)) {
				// This branch matches on the FILENAME extra, unlike the DOWNLOADING, DOWNLOADED
				// and DELETED branches, which read FROM_URI.
				String fromUri = intent.
					getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FILENAME");

				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.ERROR".equals(action)) {
				// The error branch matches on the FILE extra. A non-empty ERROR_MESSAGE is
				// formatted into the status; otherwise the generic ERROR label is used.
				String fromUri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FILE");
				if (fromUri != null &&
					fromUri.length() > 0 &&
					fromUri.equals(getCurrentFile())) {
					final String msg = intent.
						getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.ERROR_MESSAGE");
					if (msg != null && msg.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, msg));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// A null STATUS is ignored. Any other value must be a CacheState constant name,
				// because valueOf throws otherwise.
				String filename = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FILE");

				if (filename != null && filename.length() > 0 &&
					filename.equals(getCurrentFile())) {
					String statusString = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.STATUS");
					if (statusString != null) {
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
						setStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Attached to the play button in onCreate, and to the buttons container whenever
	 * updatePlayPauseButtons shows the stopped look.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View view) {
			// Play (from cache if we have it, or by streaming
			// if we don't), OR download.
			playEpisode(playMode);

			// Analytics
			getActivityTitleForAnalytics();
			// The category and action are fixed; the label names the podcast feed rather than the
			// episode.
			Analytics.logEvent("Podcast Episode", "Play", "Podcast_1607661003_08d3427947");
		}
	}

	/**
	 * Attached to the pause button, and to the container while playing. pausePlayback does nothing
	 * unless the player is on this track.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View view) {
			pausePlayback();
		}
	}

	/*
	 * Returns the known cache state of the file, otherwise the supplied default state.
	 */
	private CacheState cacheStateOrDefault(String file, CacheState defaultState) {
		// NONE, either from an unbound cache or a file the cache does not know, yields the
		// caller's default. For example, a cache state of DOWNLOADED is returned unchanged, while
		// NONE with default STOPPED returns STOPPED.
		CacheState cacheState = CacheState.NONE;
		
		if (audioCacheService != null) {
			cacheState = audioCacheService.getStatus(file);
		}

		return cacheState == CacheState.NONE ? defaultState : cacheState;
	}
	
	/*
	 * Uses a default menu XML file to populate the menu, and keeps the
	 * Share item only if sharing is enabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		// The items are kept in fields so that onPrepareOptionsMenu, updateMenuItems and
		// updateGotoCurrentTrackItem can toggle them later. findItem returns null for an id
		// missing from the XML, and every use checks for that.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// When sharing is off the item is removed outright, so onOptionsItemSelected never
		// receives R.id.share.
		if (showShare) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onBackPressed() {
		// finish is called before super, so the activity ends even if the base class handles back
		// differently.
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shown only when the service holds this same playlist, some track is current (not -1),
		// and that track differs from the one displayed.
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				gotoCurrentTrackItem.setVisible(
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.getCurrentIndex() != -1 &&
					playlist.getCurrentIndex() != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// "streamable" means remote and not downloaded. Download needs a state that canDownload
		// allows. Cancel shows for QUEUED or DOWNLOADING here, whereas updateMenuItems checks
		// DOWNLOADING only. Delete needs a remote item that is downloaded.
		if (downloadAllowed && audioCacheService != null && playlist != null) {
			String currentFilename = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean streamable = false;
			if (item != null) {
				streamable = item.isRemote() && !audioCacheService.isDownloaded(currentFilename);
			}

			if (downloadItem != null) {
				downloadItem.setVisible(streamable && canDownload(currentFilename));
			}

			if (cancelDownloadItem != null) {
				// Cancel requires streamable as well, so it is hidden once the file is in the
				// cache.
				cancelDownloadItem.setVisible(streamable &&
					isQueuedOrDownloading(currentFilename));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() &&
					audioCacheService.isDownloaded(getCurrentFile()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The ids are handled in place and return true; anything else goes to the base class.
		switch (item.getItemId()) {
			// The playlist's current index is the track the player last used; -1 means no track is
			// current.
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						showTrack(currentTrack);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.preferences:
				{
					Intent intent = new Intent(this, PodcastPreferences.class);
					startActivity(intent);
				}
				return true;
			// Rewinds the player, stores 0 as the saved progress of the playlist's current item,
			// and resets the bar and label only when the player is on the displayed track. Nothing
			// happens unless the service holds this playlist.
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.stop:
				// Stop goes through a STOP intent to AudioService rather than a direct call, and
				// only when the service holds this playlist.
				if (isPlaylistActive()) {
					// Send intent
					Intent intent = new Intent(
						"com.ixratec.muhammadtahaaljunayd.audio.action.STOP",
						null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.download:
				{
					// With the cache bound it is called directly; otherwise the cache service is
					// started with a DOWNLOAD intent. Both paths pass autoplay false, so the file
					// is only downloaded.
					if (audioCacheService != null) {
						audioCacheService.download(getCurrentFile(), false);
					} else {
						Intent intent = new Intent(
							"com.ixratec.muhammadtahaaljunayd.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra(
							"com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", getCurrentFile());
						intent.putExtra(
							"com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					Intent intent = new Intent(
						"com.ixratec.muhammadtahaaljunayd.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					intent.
						putExtra(
							"com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			case R.id.share:
				{
					// Starts from the activity title, which is used only when there is no
					// playlist.
					String msg = getTitle().toString();

					// Builds "title (author, subtitle, date) uri", leaving out empty parts; the
					// date appears only if DateParser can parse it. For example, title "Ep 1",
					// artist "A", no album and a parseable date give "Ep 1 (A, <abbreviated date>)
					// <uri>". With a date only, the result is "Ep 1 (<date>) <uri>" with no
					// leading comma.
					if (playlist != null) {
						String text = "";
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String title = audioItem.title;

							String author = audioItem.artist;
							String subTitle = audioItem.album;
							String datePublished = audioItem.date;
							boolean haveAuthor = author != null && author.length() > 0;
							boolean haveSubTitle = subTitle != null && subTitle.length() > 0;
							boolean haveDatePublished = datePublished != null &&
								datePublished.length() > 0;

							if (haveAuthor || haveSubTitle || haveDatePublished) {
								title += " (";

								if (haveAuthor) {
									title += author;
									if (haveSubTitle) {
										title += ", " + subTitle;
									}
									if (haveDatePublished) {
										Date datePublishedDate =
											DateParser.parse(datePublished);
										if (datePublishedDate != null) {
											title += ", " +
												DateUtils.formatDateTime(
													this,
													datePublishedDate.getTime(),
													DateUtils.FORMAT_SHOW_DATE |
														DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (haveSubTitle) {
									title += subTitle;
									if (haveDatePublished) {
										Date datePublishedDate =
											DateParser.parse(datePublished);
										if (datePublishedDate != null) {
											title += ", " +
												DateUtils.formatDateTime(
													this,
													datePublishedDate.getTime(),
													DateUtils.FORMAT_SHOW_DATE |
														DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}

								// If had date (but not author and/or sub title),
								// still ok, add it.
								if (haveDatePublished && !haveAuthor && !haveSubTitle) {
									Date datePublishedDate =
										DateParser.parse(datePublished);
									if (datePublishedDate != null) {
										title +=
											DateUtils.formatDateTime(
												this,
												datePublishedDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
													DateUtils.FORMAT_ABBREV_ALL);
									}
								}

								title += ")";
							}

							text = title + " " + audioItem.uri;
						}
						msg = text;
					}

					Intent intent =
						new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					// msg is wrapped in the listening_to format string and sent as plain text, so
					// the user can pick any app that accepts ACTION_SEND.
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, msg));
					startActivity(intent);
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Context menus are registered for the play button, the pause button and the container in
		// onCreate. Entries use the ids 11 to 19 that onContextItemSelected handles. With no cache
		// service or playlist, only the header title is set.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);

			// A remote, undownloaded item offers download, download-and-play, cancel, stream,
			// pause and stop as its state allows. Every other case, including local, asset and
			// downloaded items, goes to the else branch.
			if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFile())) {
				if (downloadAllowed && canDownload(getCurrentFile())) {
					addMenuItem(menu, 11,
						R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12,
						R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13,
						R.string.audio_context_menu_cancel_download);
				}
				
				CacheState cacheState = CacheState.NONE;
				boolean canStream = false;
				if (audioCacheService != null) {
					cacheState = audioCacheService.getStatus(getCurrentFile());
					// Streaming is offered only when the cache reports none of STREAMING,
					// DOWNLOADING, DOWNLOADED, PLAYING or PAUSED. For example, QUEUED or NONE
					// allow it.
					canStream = cacheState != CacheState.STREAMING &&
						cacheState != CacheState.DOWNLOADING &&
						cacheState != CacheState.DOWNLOADED &&
						cacheState != CacheState.PLAYING &&
						cacheState != CacheState.PAUSED;
				}
				if (canStream) {
					addMenuItem(menu, 14,
						R.string.audio_context_menu_stream);
				}

				// isPlayingThisTrack returns false when audioService is null, and &&
				// short-circuits, so audioService is dereferenced only when bound.
				if (isPlayingThisTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16,
						R.string.audio_context_menu_pause);
				}
				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17,
						R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					if (!isPlayingThisTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
					}
				} else {
					if (!isPlayingThisTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
					}
					if (isPlayingThisTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
					}
					if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind present whenever playlist track isn't at the beginning
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18,
					R.string.audio_context_menu_rewind);
			}

			// Delete present whenever downloaded
			if (audioCacheService.isDownloaded(getCurrentFile())) {
				addMenuItem(menu, 19,
					R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Several branches may try to add the same id, so an item is added only if absent. Group and
	 * order are both 0, so entries appear in the order they are added.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleId);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Cases that break (15, 14, and 11 once it has an item) reach the shared Play analytics
		// event after the switch. Cases that return true skip it.
		switch (item.getItemId()) {
			case 15:
				playEpisode(playMode);
				break;
			case 16:
				pausePlayback();
				return true;
			case 17:
				if (isPlaylistActive()) {
					Intent intent = new Intent(
						"com.ixratec.muhammadtahaaljunayd.audio.action.STOP",
						null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 12:
				{
					if (audioCacheService != null) {
						audioCacheService.download(getCurrentFile(), false);
					} else {
						Intent intent = new Intent(
							"com.ixratec.muhammadtahaaljunayd.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra(
							"com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", getCurrentFile());
						intent.putExtra(
							"com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				return true;
			// If the playlist or item is missing, this case returns true without downloading or
			// logging.
			case 11:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null) {
						// A fresh request code from IdGenerator keeps this PendingIntent distinct
						// from earlier ones for other tracks. It is handed to the cache so
						// playback of this track can start after the download; the intent path
						// marks it with AUTOPLAY true.
						int requestCode = IdGenerator.nextId();
						PendingIntent pendingIntent =
							Podcast_1607661003_08d3427947.
								createPlayPendingIntent(this, playlist, trackIndex, playlistItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
						} else {
							Intent controlIntent = new Intent(
								"com.ixratec.muhammadtahaaljunayd.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							controlIntent.putExtra(
								"com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", getCurrentFile());
							controlIntent.putExtra(
								"com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY", true);
							controlIntent.
								putExtra("com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(controlIntent);
						}
						break;
					}
				}
				return true;
			case 13:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case 19:
				{
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(getCurrentFile());
					} else {
						Intent intent = new Intent(
							"com.ixratec.muhammadtahaaljunayd.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						intent.
							putExtra(
								"com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", getCurrentFile());
						startService(intent);
					}
				}
				return true;
			// Always streams, ignoring the playMode preference; canStream in the menu limited when
			// this entry appears.
			case 14:
				playEpisode(PlayerType.STREAM);
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Analytics
		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast Episode", "Play", "Podcast_1607661003_08d3427947");

		return true;
	}

	/*
	 * Plays the current episode directly, from the cache or by streaming,
	 * or starts a download, depending on the item and the play mode.
	 */
	private void playEpisode(PlayerType playMode) {
		// Does nothing unless trackIndex is valid for the playlist. A bound player is given this
		// playlist, marked as player type 2 and set active before the play intent. This is what
		// makes later state broadcasts pass the player-type check in AudioServiceReceiver.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlaylistActive(true);
			}

			AudioItem playlistItem = playlist.getItem(trackIndex);
			if (playlistItem != null) {
				if (playlistItem.isLocal() || playlistItem.isAsset()) {
					Intent controlIntent = new Intent(
						"com.ixratec.muhammadtahaaljunayd.audio.action.PLAY",
						null, getApplicationContext(), AudioService.class);
					controlIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX", trackIndex);
					controlIntent.putExtra(
						"com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 2);
					// Playback starts at the seek bar's position. showTrack restored that position
					// from the cache, and user drags set it, so it is also written back as the
					// saved progress.
					int position = getSeekPosition();
					controlIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.SEEK_TO", position);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlistItem.uri, position);
					}

					setStatusText(CacheItem.CacheState.PLAYING);

					startPlaybackService(controlIntent);
				} else if (!playlistItem.isLiveStream() &&
					playlistItem.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.isDownloaded(playlistItem.uri)) {  // Play from cache
							Intent controlIntent = new Intent(
								"com.ixratec.muhammadtahaaljunayd.audio.action.PLAY",
								null, getApplicationContext(), AudioService.class);
							controlIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX", trackIndex);
							controlIntent.putExtra(
								"com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 2);
							int position = getSeekPosition();
							controlIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.SEEK_TO", position);
							audioCacheService.setProgress(playlistItem.uri, position);

							// The label is PLAYING unless the player is already on this file and
							// reports that it is streaming.
							CacheItem.CacheState newState = CacheItem.CacheState.PLAYING;
							if (audioService != null && audioService.getCurrentItem() != null &&
								isPlayingFile(audioService.getCurrentItem().uri) &&
								audioService.isStreaming()) {
								newState = CacheItem.CacheState.STREAMING;
							}
							setStatusText(newState);

							startPlaybackService(controlIntent);
						} else if (playMode == PlayerType.STREAM) {  // Play by streaming
							Intent controlIntent = new Intent(
								"com.ixratec.muhammadtahaaljunayd.audio.action.PLAY",
								null, getApplicationContext(), AudioService.class);
							controlIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX", trackIndex);
							controlIntent.putExtra(
								"com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 2);
							int position = getSeekPosition();
							controlIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.SEEK_TO", position);
							audioCacheService.setProgress(playlistItem.uri, position);

							// The label is STREAMING unless the player is already on this file and
							// reports that it is playing the downloaded copy.
							CacheItem.CacheState newState = CacheItem.CacheState.STREAMING;
							if (audioService != null && audioService.getCurrentItem() != null &&
								isPlayingFile(audioService.getCurrentItem().uri) &&
								audioService.isPlayingDownloadedFile()) {
								newState = CacheItem.CacheState.PLAYING;
							}
							setStatusText(newState);

							startPlaybackService(controlIntent);
						} else if (canDownload(playlistItem.uri)) {  // Download
							String fromUri = playlistItem.uri;
							if (fromUri != null && fromUri.length() > 0) {
								if (NetworkState.isExternalStorageAvailable()) {
									audioCacheService.setProgress(playlistItem.uri, getSeekPosition());

									if (!audioCacheService.download(fromUri, true)) {
										Toast.makeText(this,
											R.string.
												error_unable_to_start_download,
											Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this,
										R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						// Remote, non-live items need the cache service to choose between the
						// cached, streaming and download paths; without it only a toast is shown.
						Toast.makeText(this, R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * The service is started, then bound if not yet bound, so the activity gets its reference.
	 * onServiceConnected then calls updateSeekBar. When already bound, the seek bar is refreshed
	 * at once.
	 */
	private void startPlaybackService(Intent controlIntent) {
		startService(controlIntent);

		if (!playbackBound) {
			playbackBindRequested = true;
			bindService(controlIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * && binds tighter than ?:, so the ternary applies to the whole conjunction and the result
	 * equals the conjunction itself. It is true only with a bound service on this same playlist
	 * whose current track index equals trackIndex.
	 */
	private boolean isPlayingThisTrack() {
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentTrackIndex == trackIndex ? true : false;
	}

	/**
	 * This compares the name only with the displayed track's uri, not with what the player is
	 * doing. An empty or null name is false, so it never matches the "" that getCurrentFile
	 * returns when there is no item.
	 */
	private boolean isPlayingFile(String filename) {
		return (filename != null &&
			filename.length() > 0 &&
			filename.equals(getCurrentFile()));
	}

	/**
	 * False whenever the cache is unbound. Otherwise it is true for QUEUED and DOWNLOADING, the
	 * two states in which a cancel makes sense.
	 */
	private boolean isQueuedOrDownloading(String fromUri) {
		boolean result = false;
		CacheState state = CacheState.NONE;
		if (audioCacheService != null) {
			state = audioCacheService.getStatus(fromUri);
			result = state == CacheState.QUEUED ||
					state == CacheState.DOWNLOADING;
		}
		return result;
	}

	/**
	 * Narrower than isQueuedOrDownloading: QUEUED counts as false here. updateMenuItems uses this
	 * one for the cancel item.
	 */
	private boolean isDownloading(String fromUri) {
		boolean result = false;
		CacheState state = CacheState.NONE;
		if (audioCacheService != null) {
			state = audioCacheService.getStatus(fromUri);
			result = state == CacheState.DOWNLOADING;
		}
		return result;
	}

	/**
	 * An unbound cache gives false. A bound one allows a download unless the file is QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING; for example, NONE, STREAMING, PAUSED and CANCELLED all
	 * return true.
	 */
	private boolean canDownload(String fromUri) {
		boolean result = false;
		CacheState state = CacheState.NONE;
		if (audioCacheService != null) {
			state = audioCacheService.getStatus(fromUri);
			result = state != CacheState.QUEUED &&
					state != CacheState.DOWNLOADING &&
					state != CacheState.DOWNLOADED &&
					state != CacheState.PLAYING;
		}
		return result;
	}

	/**
	 * NONE when the cache is unbound, which showTrack treats as "not downloading".
	 */
	private CacheState getCacheState(String fromUri) {
		CacheState result = CacheState.NONE;
		if (audioCacheService != null) {
			result = audioCacheService.getStatus(fromUri);
		}
		return result;
	}

	/**
	 * The cache entry is marked PAUSED before the PAUSE intent is sent. Nothing happens unless the
	 * player holds this playlist and is on trackIndex.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentTrackIndex == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}

			startService(
				new Intent("com.ixratec.muhammadtahaaljunayd.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class));
		}
	}

	/**
	 * Views are looked up lazily because this can run from a broadcast before or after onCreate
	 * cached them. Exactly one of play and pause stays visible, and the container's click switches
	 * to match.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Lazy init
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClick : playClick);
		}

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Only the position and the current-time label are reset; the bar's max and the total time are
	 * kept.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The bar is looked up again on every call, so a view nulled in onStop is picked up anew.
	 * Without a bound player, nothing here runs.
	 */
	private void updateSeekBar() {
		this.seekBar =
			(SeekBar)findViewById(R.id.seekbar);

		if (this.seekBar != null && audioService != null) {
			boolean serviceOnThisTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex;
			// Once the player is prepared on this track, its duration becomes the bar's max and
			// its position the progress. The once-a-second progressUpdater starts only while
			// playing.
			if (audioService.isPrepared() && serviceOnThisTrack) {
				seekBar.setMax(audioService.getDuration());

				int position = audioService.getCurrentPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int totalTime = audioService.getDuration();
				setTotalTime(totalTime > 0 ?
					TimeFormatter.formatMillis(totalTime) :
					"0:00");

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Otherwise the bar shows the cache's saved progress for the displayed item. Zero
				// or less shows 0:00, and an unbound cache only zeros the bar.
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioCacheService != null && audioItem != null) {
					int position =
						audioCacheService.getProgress(audioItem.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// A new listener replaces the previous one on each call.
			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar sb, int progress,
					boolean fromUser) {
					// Only user drags count. The player seeks only when it is on this track, but
					// the label and the cache's saved progress always follow the drag. This lets a
					// drag on a stopped episode choose the start point that getSeekPosition later
					// passes to playEpisode.
					if (fromUser && audioService != null) {
						boolean serviceOnThisTrack = playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.currentTrackIndex == trackIndex;
						if (serviceOnThisTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));

						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar sb) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar sb) {
				}
			});

			updatePlayPauseButtons(
				audioService.isPlaying() && serviceOnThisTrack);
		}
	}

	/**
	 * Runs about once a second through postDelayed on the seek bar. While paused it makes one
	 * update and does not reschedule. A nulled seek bar or an unbound player ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean serviceOnThisTrack = playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						audioService.currentTrackIndex == trackIndex;

					if (serviceOnThisTrack) {
						int position = audioService.getCurrentPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatMillis(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					// Reschedules only while playing, which keeps the loop from running forever
					// after pause or stop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	// Blink
	private void stopTimeBlink() {
		// Forcing the label visible after stopping means a blink that ended on its hidden phase
		// does not leave the time invisible. If the label has never been looked up, nothing is
		// stopped.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Only a positive saved progress is applied; 0 or less leaves the bar and label as they are.
	 */
	private void restoreCachedProgress(String file) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(file);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}

	private void refreshCacheState(String file) {
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(file));
		}
	}

	/**
	 * Returns the uri of the item at trackIndex, or an empty string when there is no playlist or
	 * no item there. The broadcast handlers treat it as the key for "this episode".
	 */
	private String getCurrentFile() {
		String result = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				result = item.uri;
			}
		}
		return result;
	}

	/**
	 * Checks only that the service holds this playlist, not which track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * setIntent makes later getIntent calls, such as the one in onStart, see the new intent. A
	 * missing TRACK_INDEX (-1) leaves the displayed track unchanged.
	 */
	@Override
	public void onNewIntent(Intent newIntent) {
		if (newIntent != null) {
			setIntent(newIntent);

			Playlist pl =
				Podcast_1607661003_08d3427947_PlaylistManager.getCurrentPlaylist();

			if (pl != null) {
				this.playlist = pl;
			}

			// Activate the correct track
			int intentTrackIndex = newIntent.
				getIntExtra(
					"TRACK_INDEX",
					-1);

			if (intentTrackIndex != -1) {
				showTrack(intentTrackIndex);
			}
		}
	}

	/**
	 * The controls are inflated into a ViewStub before the buttons are looked up, because the
	 * play, pause and container views live in the inflated layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1607661003_08d3427947_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the inflated root's own id from episode_controls instead of replacing
			// it.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClick);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClick);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Restore some state
		if (themeId == -1) {
			themeId = ThemeUtils.getActivityIndex(this,
				"com.ixratec.muhammadtahaaljunayd.Podcast_1607661003_08d3427947");
		}
		// trackIndex is restored from the bundle even when there is no playlist yet, so onStart's
		// showTrack(trackIndex) reopens the same episode after recreation.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int intentTrackIndex = intent.
					getIntExtra(
						"TRACK_INDEX",
						-1);
				playlist =
					Podcast_1607661003_08d3427947_PlaylistManager.getCurrentPlaylist();
				showTrack(intentTrackIndex);
			}
		}

		// Ad layout
		AdLoader.loadAd(
			this,
			(LinearLayout)findViewById(R.id.contentAdLayout));

		// Volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Service connections
		playbackConnection = new ServiceConnection() {
			// The service is taken from the binder's serviceReference. If that yields null, the
			// connection is not marked bound and nothing else happens.
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				audioService =
						(AudioService)((ServiceBinder)service).serviceReference.get();

				if(audioService == null){
					return;
				}

				playbackBound = true;

				// Update the seek bar
				updateSeekBar();

				if (playlist != null) {
					// Adopt the service's playlist if it is ours, otherwise
					// hand ours over unless the service is busy with its own.
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
						} else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
							servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
							servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					// No playlist in service, so associate ours.
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Update options menus, etc.
					supportInvalidateOptionsMenu();

					// A paused player on the displayed track, with the same item, restarts the
					// blink that the paused state shows.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
						if (audioService.playbackState == AudioService.PlaybackState.Paused) {
							AudioItem playingItem = playlist.getCurrentItem();
							if (playingItem != null) {
								if (playingItem.isSameAs((audioService.getCurrentItem()))) {
									startTimeBlink();
								}
							}
						}
					}
				// Otherwise, show the service's track if its playlist belongs to this activity
				} else {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() > 0) {
						// The service's playlist is adopted only if it was started with player
						// type 2 and names this activity. Its owner class must equal this class's
						// name, or its owner name must appear in it.
						if (audioService.getPlayerType() == 2) {
							String clazz = getClass().getName();

							if (clazz.equals(servicePlaylist.ownerClassName) ||
								clazz.contains(servicePlaylist.ownerName)) {
								playlist = servicePlaylist;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				playbackBound = false;
				audioService = null;
			}
		};

		cacheConnection = new ServiceConnection() {
			// The bound flag is set even if the reference is null, so onStop still unbinds.
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				audioCacheService =
					(AudioCacheService)((ServiceBinder)service).serviceReference.get();
				cacheBound = true;

				if (audioCacheService != null) {
					// Switches to the shared audio_cache.dat and merges in the per-feed cache
					// file. The AudioCacheServiceReceiver LOADED branch refreshes the menu when
					// either file is loaded.
					audioCacheService.
						switchCache("audio_cache.dat");
					audioCacheService.mergeAndDeleteFile("Podcast_1607661003_08d3427947_cache.dat");

					// Get state and progress
					if (playlist != null) {
						AudioItem item =
							playlist.getItem(trackIndex);
						if (item != null) {
							refreshCacheState(item.uri);
							boolean serviceOnThisTrack = audioService != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex;
							// The cache's saved position is restored only when the player is not
							// on this track; otherwise updateSeekBar already shows the live
							// position.
							if (!serviceOnThisTrack) {
								restoreCachedProgress(item.uri);
							}
						}

						updateMenuItems();
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				audioCacheService = null;
			}
		};

		// The theme's toolbar text color is used until onToolbarSwatchReady supplies another.
		applyColors(-1);
	}

	/**
	 * With no cache or playlist, download, cancel and delete are hidden. Otherwise each item's
	 * visibility is recomputed from the cache state. The menu is invalidated only when a
	 * visibility actually changed, so frequent events such as download progress do not rebuild it
	 * each time.
	 */
	private void updateMenuItems() {
		String file = getCurrentFile();
		boolean update = false;
		boolean haveCacheService = audioCacheService != null;
		boolean havePlaylist = playlist != null;

		if (!haveCacheService || !havePlaylist) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				update = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				update = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				update = true;
			}
		} else {
			AudioItem item = playlist.getItem(trackIndex);
			boolean streamable = item != null && item.isRemote() &&
				!audioCacheService.isDownloaded(file);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean isVisible = streamable &&
					canDownload(file);
				// Comparing before setting is what keeps the update flag false when nothing
				// changed.
				if (visible != isVisible) {
					downloadItem.setVisible(isVisible);
					update = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean isVisible = streamable &&
					isDownloading(file);
				if (visible != isVisible) {
					cancelDownloadItem.setVisible(isVisible);
					update = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean isVisible = item != null && item.isRemote() &&
					audioCacheService.isDownloaded(getCurrentFile());
				if (visible != isVisible) {
					deleteItem.setVisible(isVisible);
					update = true;
				}
			}
		}
		// supportInvalidateOptionsMenu leads to onPrepareOptionsMenu, which recomputes the same
		// items again.
		if (update) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * The ad is loaded into the same container that onCreate used.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(
			this,
			(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected boolean isParentReachable() {
		// The up button is offered only when the material theme is supported.
		return themeChecker.isThemeSupported(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The playlist is loaded if missing, and the track is shown from the field, or from the
	 * intent's TRACK_INDEX on a first start. The player mode is read from preferences. Both
	 * services are then bound and the three receivers registered. Each receiver field is null here
	 * after onStop, so each start registers exactly one of each.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist =
				Podcast_1607661003_08d3427947_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int intentTrackIndex = intent.
						getIntExtra("TRACK_INDEX", -1);
					if (intentTrackIndex != -1) {
						showTrack(intentTrackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getPlayerType(this);

		// Bind service
		if (playbackBound == false && playbackBindRequested == false) {
			// AudioService is only bound here, not started with startService, so this bind alone
			// does not keep it running after onStop unbinds. playEpisode starts it when playback
			// begins.
			playbackBindRequested = true;

			Intent controlIntent = new Intent("com.ixratec.muhammadtahaaljunayd.audio.action.START",
						null, getApplicationContext(), AudioService.class);
			controlIntent.putExtra(
				"com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 2);
			// BIND_AUTO_CREATE creates the service if needed. onServiceConnected then sets the
			// reference, the playlist and the seek bar.
			bindService(controlIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheBound == false && cacheBindRequested == false) {
			cacheBindRequested = true;

			Intent cacheIntent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.START",
						null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it is not destroyed when onStop
			// unbinds.
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection,
				Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else {
			// On a later start with the cache still bound, the cache files are switched and merged
			// again.
			if (cacheBound && audioCacheService != null) {
				audioCacheService.
					switchCache("audio_cache.dat");
				audioCacheService.mergeAndDeleteFile("Podcast_1607661003_08d3427947_cache.dat");
			}
		}

		if (audioServiceReceiver == null) {
			// CATEGORY_DEFAULT is added to each filter, so intents are matched on category as well
			// as action.
			IntentFilter audioIntentFilter =
				new IntentFilter("com.ixratec.muhammadtahaaljunayd.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.POSITION_CHANGED");

			audioIntentFilter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				localBroadcastManager.
					registerReceiver(this.audioServiceReceiver, audioIntentFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter cacheServiceIntentFilter =
				new IntentFilter("com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.DOWNLOADED");
			cacheServiceIntentFilter.addAction(
				"com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.PROGRESS");
			cacheServiceIntentFilter.addAction(
				"com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.CANCELLED");
			cacheServiceIntentFilter.addAction(
				"com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.ERROR");
			cacheServiceIntentFilter.addCategory(
				Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (this.fileDownloaderReceiver != null) {
				localBroadcastManager.
					registerReceiver(this.fileDownloaderReceiver,
						cacheServiceIntentFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheServiceIntentFilter =
				new IntentFilter("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DOWNLOADED");
			cacheServiceIntentFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.LOADED");
			cacheServiceIntentFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DOWNLOADING");
			cacheServiceIntentFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.STATUS_CHANGE");
			cacheServiceIntentFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheServiceIntentFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DELETED");
			cacheServiceIntentFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.CANCELLED");
			cacheServiceIntentFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.ERROR");
			cacheServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (this.audioCacheServiceReceiver != null) {
				localBroadcastManager.
					registerReceiver(this.audioCacheServiceReceiver,
						cacheServiceIntentFilter);
			}
		}

		// On the first start audioService is still null here, so this does nothing;
		// onServiceConnected calls updateSeekBar again.
		updateSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save the current track # for setting of UI if app relaunched.
		super.onSaveInstanceState(savedInstanceState);

		// trackIndex is saved after super; onCreate reads it back under the same "Track" key.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onStop() {
		super.onStop();

		// The cache is saved before its reference is dropped below, so progress and status set
		// during this visit are kept.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);

		// Unbind from the services
		if (playbackBound || playbackBindRequested) {
			// Both flags and the reference are cleared, so the next onStart binds again and no
			// handler uses a stale service.
			unbindService(playbackConnection);
			playbackBound = false;
			playbackBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		// Unregister BroadcastReceivers
		// and release references for the GC

		if (audioServiceReceiver != null) {
			this.localBroadcastManager.
				unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			this.localBroadcastManager.
				unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			this.localBroadcastManager.
				unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// These lazily found views are dropped so the next start looks them up again.
		statusView = null;
		seekBar = null;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
		// -1 means no vibrant color was found, and the backgrounds keep their current color. The
		// text color always goes to applyColors, where -1 again falls back to the theme.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	private SeekBar getSeekBar() {
		// The bar is looked up on first use and after onStop cleared it. It may still be null if
		// the layout lacks it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private int getSeekPosition() {
		// Without a seek bar the position is 0, so playback starts from the beginning.
		int position = 0;
		if (getSeekBar() != null) {
			position = seekBar.getProgress();
		}
		return position;
	}

	private void setStatusMessage(String msg) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(msg);
		}
	}

	private void setStatusText(CacheItem.CacheState state) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null) {
			// The label comes from CacheState.getLabel.
			if (state != CacheState.STOPPED && state != CacheState.READY) {
				statusView.setText(state.getLabel(this));
			} else {
				// No status text for artificial states
				statusView.setText("");
			}
		}
	}

	private void updateGotoCurrentTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean visibilityChanged = false;
			boolean visible = gotoCurrentTrackItem.isVisible();
			// Shown when a player holds this playlist and its current track differs from the
			// displayed one. With no track shown (-1), the item stays hidden.
			boolean newVisibility = audioService != null &&
				trackIndex != -1 && isPlaylistActive() &&
				!isCurrentPlaylistTrack();
			if (visible != newVisibility) {
				gotoCurrentTrackItem.setVisible(newVisibility);
				visibilityChanged = true;
			}

			if (visibilityChanged) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	private boolean isCurrentPlaylistTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private void showTrack(int trackIndex) {
		// An index with no item is ignored, so the previously shown track and trackIndex stay.
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				this.trackIndex = trackIndex;

				String titleString = item.title;
				String descriptionString = item.description;
				String releaseDateString = "";
				// A parseable date becomes relative text, abbreviated and at minute resolution. An
				// unparseable one is shown as the raw string, and an empty one hides the date
				// view.
				if (item.date != null && item.date.length() > 0) {
					Date releaseDate = DateParser.parse(item.date);
					Date now = new Date();
					if (releaseDate != null) {
						releaseDateString =
							DateUtils.getRelativeTimeSpanString(releaseDate.getTime(),
								now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE |
									DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						releaseDateString = item.date;
					}
				}

				TextView tv = (TextView)findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(titleString);
				}

				tv = (TextView)findViewById(R.id.track_text);
				// The counter is 1-based. For example, index 0 in a 12-item playlist formats
				// x_of_y with 1 and 12.
				if (this.trackIndex != -1 && playlist != null) {
					String trackCountString = getString(R.string.x_of_y,
						this.trackIndex + 1, playlist.size());

					if (tv != null) {
						tv.setText(trackCountString);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				tv = (TextView)findViewById(R.id.date_text);
				if (releaseDateString != null &&
					releaseDateString.length() > 0) {
					if (tv != null) {
						tv.setText(releaseDateString);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				tv = (TextView)findViewById(R.id.description_text);
				if (tv != null) {
					if (descriptionString != null) {
						tv.setText(descriptionString);
					} else {
						tv.setText(R.string.no_description);
					}
				}

				// Show the artist views only if there is artist text
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				String artistString = "";
				if (artistString.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artistString);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Show the last known cache state of the file (not necessarily playing
				// this one)
				refreshCacheState(item.uri);
				// The download bar stays visible only while the cache reports DOWNLOADING for this
				// file.
				if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				restoreCachedProgress(item.uri);

				// Set the total time from the item's duration
				if (item.duration > 0) {
					// The duration is in seconds for the label, and is multiplied by 1000 for the
					// seek bar's max. For example, 1800 gives "30:00"-style text and a max of
					// 1800000.
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Menus and playback controls are refreshed last, after trackIndex is set, because
				// they all depend on getCurrentFile and trackIndex.
				updateGotoCurrentTrackItem();

				updateMenuItems();
				updatePlaybackUi();

				// Analytics
				getActivityTitleForAnalytics();
				Analytics.logEvent(
					"Podcast (" + ThemeUtils.getActivityName(
						Podcast_1607661003_08d3427947_Episode.this, themeId) + ")",
					"Show Track", titleString);
			}
		}
	}

	private void updatePlaybackUi() {
		// Like the STATE_CHANGED branch, but reads the bound service's state directly, so a newly
		// shown track matches the player right away.
		if (audioService == null) {
			return;
		}
		updatePlayPauseButtons(audioService.isPlaying());
		
		CacheState cacheState;
		// Playing, Paused and Stopped set the cache-aware status at the end. Preparing may show
		// "buffering" and returns early, as does any other state, leaving the status text
		// unchanged.
		AudioService.PlaybackState playbackState = audioService.getPlaybackState();
		if (playbackState == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopTimeBlink();
			cacheState = cacheStateOrDefault(getCurrentFile(), CacheItem.CacheState.PLAYING);
		} else if (playbackState == AudioService.PlaybackState.Paused) {
			startTimeBlink();
			cacheState = CacheItem.CacheState.PAUSED;
		} else if (playbackState == AudioService.PlaybackState.Stopped) {
			resetProgress();
			stopTimeBlink();
			cacheState = cacheStateOrDefault(getCurrentFile(), CacheItem.CacheState.STOPPED);
		} else if (playbackState == AudioService.PlaybackState.Preparing) {
			stopTimeBlink();
			if (playlist != null) {
				AudioItem playbackItem = playlist.getItem(trackIndex);
				if (playbackItem != null) {
					if (playbackItem.isRemote() && 
						(audioCacheService == null || !audioCacheService.isDownloaded(playbackItem.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
			return;
		} else {
			return;
		}
		setStatusText(cacheState);
	}
}
