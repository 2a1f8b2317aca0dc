/*
 * Shows one podcast episode from the playlist handed out by the playlist manager and lets the user
 * play, pause, stream, download or delete it. Between onStart and onStop the activity binds an
 * audio playback service and an audio cache service, and it registers three local broadcast
 * receivers. Commands go straight to a bound service when one is connected, and otherwise as start
 * intents. A track index comes from the intent, saved state or the service. loadTrack turns that
 * index into the header, description, status text, seek bar and menu state. Broadcasts about
 * playback state, position, downloads and the cache then keep those views current.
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

import java.util.Date;

public class Podcast_1607656143_d167d48e28_Episode extends AndromoActivity
{
	private static final String ACTIVITY_ANALYTICS_PREFIX = "Podcast";
	private static final String ACTIVITY_ANALYTICS_TYPE = "Podcast Episode";
	/**
	 * Intent extra key for the playlist index to show. onCreate, onStart and onNewIntent read it
	 * with -1 as the fallback, and -1 means no track was passed.
	 */
	private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";
	/**
	 * Per-feed cache file. Each time the cache service is reached, its content is merged into the
	 * shared "audio_cache.dat" cache, and a LOADED broadcast naming either file refreshes the
	 * menus.
	 */
	private static final String CACHE_FILE_NAME = "Podcast_1607656143_d167d48e28_cache.dat";
	/**
	 * Static switch that gates the download entries in both the context menu and the options menu.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * One checker is shared by every instance. isParentReachable uses it to test whether the
	 * material theme is supported.
	 */
	private static AndromoActivity.MaterialThemeChecker themeChecker = new AndromoActivity.MaterialThemeChecker();

	/**
	 * -1 means the index has not been looked up yet. onCreate resolves it once, and loadTrack
	 * later uses it to build the analytics activity name.
	 */
	int activityIndex = -1;
	/**
	 * Colour used to tint the play and pause icons and to colour the header texts. applyTextColor
	 * replaces it with the toolbar theme colour or the swatch colour.
	 */
	private int textColor = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * Preferred playback mode for the play button and the ID_PLAY context entry. It starts as
	 * STREAM and is re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	private Playlist playlist;
	/**
	 * Index of the episode shown here, which need not be the one the service is playing. -1 means
	 * none. It is saved as "Track" across recreation.
	 */
	private int trackIndex = -1;
	
	private View controlsView;
	private SeekBar seekBar = null;
	private TextView totalTimeText = null;
	private TextView currentTimeText = null;
	private TextView statusText = null;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;

	private ProgressBar downloadProgress = null;

	private LocalBroadcastManager localBroadcastManager;

	private AudioService audioService;
	/**
	 * Each service has a pending flag, set when bindService is issued, and a bound flag, set in
	 * onServiceConnected. onStop unbinds when either flag is set, so a bind still in flight is
	 * released too. onStart skips binding while either flag is set, which avoids a second bind.
	 */
	private boolean audioBindPending = false;
	private boolean serviceBound = false;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBindPending = false;
	private boolean cacheBound = false;
	private FileDownloaderReceiver fileDownloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Phase of the paused-time blink. It flips on every tick of the blinker.
	 */
	private boolean statusBlinkOn;

	// Toggles the current time display on every tick
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				// The visibility comes from the current phase and then the phase is flipped, so
				// successive ticks alternate between VISIBLE and INVISIBLE. stopTimeBlink forces
				// the text back to VISIBLE.
				currentTimeText.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
				statusBlinkOn = !statusBlinkOn;
			}
		}
	});

	/**
	 * Created when the activity is constructed, so it posts to that thread's looper. The DELETED
	 * broadcast uses it to restore the status line after a delay.
	 */
	private final Handler handler = new Handler();

	/**
	 * While true, onCreateOptionsMenu keeps the share entry and pins it to the toolbar. Otherwise
	 * it removes that entry.
	 */
	private boolean showShareOption = true;

	@Override
	protected void setContentView()
	{
		super.setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1607656143_d167d48e28_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ACTIVITY_ANALYTICS_TYPE;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Every receiver below is registered and unregistered through this process-local manager,
		// so only broadcasts sent inside the app reach them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1607656143_d167d48e28_activity_title);

		// Inflate playback controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The layout may lack the stub. When it is present, it is replaced by the episode control
		// layout.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// With View.NO_ID the inflated controls keep the id set in their own layout file.
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null)
				stub.setVisibility(View.GONE);
		}
		
		// Each lookup runs only while the field is still null, so views already found are reused.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// A long press on the play button, the pause button or the controls area opens the
			// menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (controlsView == null)
			controlsView = findViewById(R.id.buttons);
		
		if (controlsView != null)
			registerForContextMenu(controlsView);

		if (activityIndex == -1)
			activityIndex = ThemeUtils.getActivityIndex(this, "com.ixratec.muhammadtahaaljunayd.Podcast_1607656143_d167d48e28");

		// A recreated activity gets its track back from "Track". The playlist field is still null
		// at this point in a fresh instance, so the track is normally reloaded by onStart once it
		// fetches the playlist.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}

		// The local trackIndex shadows the field. loadTrack stores the index only if the playlist
		// has an item there.
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
				playlist = Podcast_1607656143_d167d48e28_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}
		
		// Ads
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 asks applyTextColor for the toolbar theme's primary text colour. A later swatch
		// callback can override it.
		applyTextColor(-1);
	}

	/**
	 * Takes an explicit colour, or -1 to derive one from the toolbar theme attribute. A theme id
	 * of 0 means the attribute did not resolve, and the previous textColor is then kept. SRC_IN
	 * tinting replaces the icon colour while keeping its alpha, so the play and pause glyphs take
	 * the text colour.
	 */
	private void applyTextColor(int textColor)
	{
		// -1 means use the text color of the toolbar theme
		if (textColor == -1)
		{
			int themeId = ThemeUtils.getResourceIdForAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0)
				this.textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
		}
		else
		{
			this.textColor = textColor;
		}
		
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(this.textColor);

		TextView statusCurrent = (TextView) findViewById(R.id.status_text);
		if (statusCurrent != null)
			statusCurrent.setTextColor(this.textColor);

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(this.textColor);

		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null)
			trackTextView.setTextColor(this.textColor);

		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null)
			dateTextView.setTextColor(this.textColor);

	}

	/**
	 * Starts playback in the preferred mode and logs a "Play" event. updatePlaybackButtons also
	 * installs it on the controls area while nothing is playing.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			startPlayback(playbackMode);

			// Analytics
			getActivityTitleForAnalytics();
			Analytics.logEvent(ACTIVITY_ANALYTICS_TYPE, "Play", "Podcast_1607656143_d167d48e28");
		}
	}
	private PlayClickListener playClickListener = new PlayClickListener();
	
	/**
	 * Used by the pause button, and installed on the controls area while playing. It only has an
	 * effect when the service is on this activity's track.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}
	private PauseClickListener pauseClickListener = new PauseClickListener();

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			// The binder exposes the service through a reference whose get() can return null. In
			// that case the connection is not marked as bound.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null)
				return;

			serviceBound = true;

			// The seek bar can now show the live position if the service is already on this track.
			updateSeekBar();
			
			// Sync
			if (playlist != null)
			{
				// See if we need to change the playlist
				Playlist currentPlaylist = audioService.getPlaylist();
				// The service playlist is reconciled in three cases. An empty service takes this
				// playlist. An equal playlist replaces ours, so both sides share one instance. A
				// different playlist is replaced only when it is not preparing, playing or paused.
				// Otherwise the service keeps what it has.
				if (currentPlaylist == null || currentPlaylist.size() == 0)
				{
					// No currently loaded playlist so assign the one we've retrieved
					audioService.setPlaylist(playlist);
					// Player type 2 is the same value this activity puts in its bind and play
					// intents. AudioServiceReceiver requires it before treating a state change as
					// its own.
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(currentPlaylist))
				{
					// Use the service's instance of the same playlist
					playlist = currentPlaylist;
				}
				else if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing && currentPlaylist.playbackState != AudioService.PlaybackState.Playing && currentPlaylist.playbackState != AudioService.PlaybackState.Paused)
				{
					// The other playlist isn't in use, so set the audio service to ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// The menu is rebuilt so that onPrepareOptionsMenu re-evaluates the "go to current
				// track" entry against the connected service.
				supportInvalidateOptionsMenu();

				// When the service is paused on the displayed track, the current-time text starts
				// blinking to show that pause.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
					{
						if (audioItem.isSameAs(audioService.getCurrentItem()))
							startTimeBlink();
					}
				}
			}
			else
			{
				// Pick up the service's playlist if it belongs to this activity
				Playlist currentPlaylist = audioService.getPlaylist();
				// With no playlist of its own, the activity adopts the service playlist only if it
				// was started with player type 2. It must also be owned by this activity, meaning
				// the class name equals ownerClassName or contains ownerName. The track then
				// loaded is the service's current index.
				if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					String activityClassName = getClass().getName();
					boolean isActivityPlaylist = activityClassName.equals(currentPlaylist.ownerClassName) || activityClassName.contains(currentPlaylist.ownerName);

					if (isActivityPlaylist)
					{
						playlist = currentPlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			// cacheBound is set before the null check, so onStop still unbinds even when the
			// reference yielded nothing.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

			cacheBound = true;

			if (cacheService == null)
				return;
			
			// Points the service at the shared cache and folds this feed's cache file into it.
			// onStart repeats both calls when the service is already bound.
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDeleteFile(CACHE_FILE_NAME);
			
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					updateStatusForFile(item.uri);

					// If the service is playing this very track, its position broadcasts drive the
					// seek bar. Otherwise the progress saved in the cache is shown.
					boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
					
					if (audioService == null || !isCurrentTrack)
						restoreCachedProgress(item.uri);
				}

				updateMenuItems();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			cacheService = null;
		}
	};

	@Override
	public void onStart()
	{
		super.onStart();
		
		// The playlist is fetched lazily from the playlist manager. It stays null if the manager
		// has none, and then no track is loaded.
		if (playlist == null)
			playlist = Podcast_1607656143_d167d48e28_PlaylistManager.getCurrentPlaylist();
		
		if (playlist != null)
		{
			// An index that is already set, from saved state or an earlier start, takes priority
			// over the intent extra.
			if (trackIndex != -1)
			{
				// Reload the track that is already selected
				loadTrack(trackIndex);
			}
			else
			{
				// Otherwise load the track passed in the intent
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
					if (trackIndex != -1)
						loadTrack(trackIndex);
				}
			}
		}

		// Get settings
		playbackMode = PodcastPreferences.getPlayerType(this);

		Context applicationContext = getApplicationContext();

		if (!serviceBound && !audioBindPending)
		{
			audioBindPending = true;

			// The bind intent carries the START action and player type 2, which the service can
			// read on binding.
			Intent bindIntent = new Intent("com.ixratec.muhammadtahaaljunayd.audio.action.START", null, applicationContext, AudioService.class);
			bindIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 2);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindPending)
		{
			cacheBindPending = true;

			Intent cacheIntent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.START", null, applicationContext, AudioCacheService.class);
			// The cache service is started as well as bound. A started service keeps running after
			// the last client unbinds, so downloads continue once the activity stops.
			startService(cacheIntent);

			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null)
		{
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDeleteFile(CACHE_FILE_NAME);
		}

		// Receivers are created only when their field is null. onStop nulls them after
		// unregistering, so each start registers exactly one of each.
		if (audioReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.ixratec.muhammadtahaaljunayd.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.ixratec.muhammadtahaaljunayd.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Podcast_1607656143_d167d48e28_Episode.AudioServiceReceiver();

			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
		}

		if (fileDownloadReceiver == null)
		{
			IntentFilter fileDownloaderFilter = new IntentFilter("com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloadReceiver = new Podcast_1607656143_d167d48e28_Episode.FileDownloaderReceiver();

			if (fileDownloadReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloadReceiver, fileDownloaderFilter);
		}

		if (cacheReceiver == null)
		{
			IntentFilter acssFilter = new IntentFilter("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DOWNLOADED");
			acssFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.LOADED");
			acssFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DOWNLOADING");
			acssFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.STATUS_CHANGE");
			acssFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.ALREADY_IN_CACHE");
			acssFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DELETED");
			acssFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.CANCELLED");
			acssFilter.addAction("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.ERROR");
			acssFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Podcast_1607656143_d167d48e28_Episode.AudioCacheServiceReceiver();

			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, acssFilter);
		}

		// Refreshes the seek bar against whatever service is already bound. Before the first
		// connection it only re-finds the view.
		updateSeekBar();
	}

	/**
	 * Builds the long-press menu from cache and playback state. Nothing beyond the header is added
	 * until both the cache service and the playlist are available. A remote episode that is not
	 * downloaded gets download, cancel, stream, pause and stop entries as its state allows. A
	 * local or downloaded episode gets play, pause and stop. Rewind and delete are considered in
	 * both cases.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentFileUri()))
			{
				// Download entries need the global switch, and isDownloadable rejects episodes
				// that are already queued, downloading, downloaded or playing.
				if (downloadEnabled && isDownloadable(getCurrentFileUri()))
				{
					addContextMenuItem(menu, ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addContextMenuItem(menu, ID_DOWNLOAD, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFileUri()))
					addContextMenuItem(menu, ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

				if (canStream(getCurrentFileUri()))
					addContextMenuItem(menu, ID_STREAM, R.string.audio_context_menu_stream);

				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addContextMenuItem(menu, ID_PAUSE, R.string.audio_context_menu_pause);

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addContextMenuItem(menu, ID_STOP, R.string.audio_context_menu_stop);
			}
			else
			{
				if (audioService == null)
				{
					// With no service, isPlayingCurrentTrack() is false, so the || short-circuits
					// and play is offered without touching audioService.
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
						addContextMenuItem(menu, ID_PLAY, R.string.audio_context_menu_play);
				}
				else
				{
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
						addContextMenuItem(menu, ID_PLAY, R.string.audio_context_menu_play);

					if (isPlayingCurrentTrack() && audioService.isPlaying())
						addContextMenuItem(menu, ID_PAUSE, R.string.audio_context_menu_pause);

					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addContextMenuItem(menu, ID_STOP, R.string.audio_context_menu_stop);
				}
			}

			// Rewind is offered only when the seek bar is past the start.
			if (seekBar != null && seekBar.getProgress() > 0)
				addContextMenuItem(menu, ID_REWIND, R.string.audio_context_menu_rewind);

			if (cacheService.isDownloaded(getCurrentFileUri()))
				addContextMenuItem(menu, ID_DELETE, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Handles the long-press entries. Cache actions use the bound cache service directly when
	 * there is one. Otherwise they send a start intent that carries the episode uri as FROM_URI,
	 * so the service still acts after it starts. Stop always goes through a STOP start intent.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent serviceIntent;
		
		switch (item.getItemId())
		{
			case ID_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						// A fresh request code per download keeps each play PendingIntent
						// distinct. Equal request codes with equal intents would resolve to the
						// same PendingIntent.
						int requestCode = IdGenerator.nextId();
						PendingIntent autoPlayIntent = Podcast_1607656143_d167d48e28.buildPlayPendingIntent(Podcast_1607656143_d167d48e28_Episode.this, playlist, trackIndex, audioItem.title, requestCode);

						if (cacheService != null)
							cacheService.startDownload(getCurrentFileUri(), false, true, autoPlayIntent);
						else
						{
							// The fallback intent asks for autoplay and carries the same pending
							// intent that the bound path passes to startDownload.
							serviceIntent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", getCurrentFileUri());
							serviceIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(serviceIntent);
						}

						getActivityTitleForAnalytics();

						Analytics.logEvent(ACTIVITY_ANALYTICS_TYPE, "Play", "Podcast_1607656143_d167d48e28");
					}
				}
				return true;

			case ID_DOWNLOAD:
				if (cacheService != null)
					cacheService.download(getCurrentFileUri(), false);
				else
				{
					serviceIntent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", getCurrentFileUri());
					serviceIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				return true;

			// Cancel needs the bound cache service and has no intent fallback.
			case ID_CANCEL_DOWNLOAD:
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentFileUri());

				return true;

			case ID_STREAM:
				startPlayback(PlayerType.STREAM);
				getActivityTitleForAnalytics();

				Analytics.logEvent(ACTIVITY_ANALYTICS_TYPE, "Play", "Podcast_1607656143_d167d48e28");
				return true;

			case ID_PLAY:
				startPlayback(playbackMode);
				getActivityTitleForAnalytics();

				Analytics.logEvent(ACTIVITY_ANALYTICS_TYPE, "Play", "Podcast_1607656143_d167d48e28");
				return true;

			case ID_PAUSE:
				if (isPlayingCurrentTrack())
					pausePlayback();

				return true;

			case ID_STOP:
				if (isPlaylistActive())
				{
					serviceIntent = new Intent("com.ixratec.muhammadtahaaljunayd.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}

				return true;

			// Seeks the service to 0 and clears the saved progress of the playlist's current item.
			// The seek bar is reset only when the service's track is the displayed one.
			case ID_REWIND:
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							cacheService.setProgress(audioItem.uri, 0);
					}

					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case ID_DELETE:
				if (cacheService != null)
					cacheService.deleteCachedFile(getCurrentFileUri());
				else
				{
					serviceIntent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", getCurrentFileUri());
					startService(serviceIntent);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Keeps references to the four toggled entries so that updateMenuItems and updateGotoTrackItem
	 * can change their visibility later. The references stay null until the menu exists, which is
	 * why every use checks for null.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (showShareOption)
		{
			// Set up menu item to deliver share intents
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// remove menu item
			menu.removeItem(R.id.share);
		}
	
		// The base class overload finishes the menu setup and supplies the return value.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent serviceIntent;
		
		switch (item.getItemId())
		{
		// Jumps the display to the playlist's current index. A toast explains when there is no
		// current track or no playlist.
		case R.id.goto_current_track:
			if (playlist != null)
			{
				int track = playlist.getCurrentIndex();
				if (track != -1)
					loadTrack(track);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				
			return true;

		case R.id.download:
			if (cacheService != null)
				cacheService.download(getCurrentFileUri(), false);
			else
			{
				serviceIntent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", getCurrentFileUri());
				serviceIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.AUTOPLAY", false);
				startService(serviceIntent);
			}
			return true;

		case R.id.cancel_download:
			if (cacheService != null)
				cacheService.cancelDownload(getCurrentFileUri());

			return true;

		case R.id.rewind:
			if (isPlaylistActive())
			{
				audioService.seekTo(0);

				if (cacheService != null && playlist != null)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						cacheService.setProgress(audioItem.uri, 0);
				}

				if (getSeekBar() != null && isPlayingCurrentTrack())
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;

		case R.id.stop:

			if (isPlaylistActive())
			{
				Intent intent = new Intent("com.ixratec.muhammadtahaaljunayd.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		// Shares plain text built from the shown episode. For example, title "T", artist "A", no
		// album and a parseable date give "T (A, <short date>) <uri>". The parentheses appear only
		// when artist, album or date is present. An unparseable date is left out.
		case R.id.share:
		{
			String itemText = "";

			String simpleDesc = getTitle().toString();

			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				
				if (audioItem != null)
				{
					String title = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.date;
					
					boolean haveArtist = artist != null && artist.length() > 0;
					boolean haveAlbum = album != null && album.length() > 0;
					boolean haveDate = date != null && date.length() > 0;

					if (haveArtist || haveAlbum || haveDate)
					{
						String desc = title + " (";

						if (haveArtist)
						{
							desc += artist;

							if (haveAlbum)
								desc += ", " + album;

							if (haveDate)
							{
								Date dt = DateParser.parse(date);
								if (dt != null)
									desc += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else if (haveAlbum)
						{
							desc += album;

							if (haveDate)
							{
								Date dt = DateParser.parse(date);
								if (dt != null)
									desc += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else if (haveDate)
						{
							Date dt = DateParser.parse(date);
							if (dt != null)
								desc += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}

						title = desc + ")";
					}

					itemText = title + " " + audioItem.uri;
				}

				// With a playlist, the share text is the built item text. Without one, the
				// activity title is used.
				simpleDesc = itemText;
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// The description is inserted into the listening_to string resource.
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, simpleDesc));
			startActivity(shareIntent);
			return true;
		}

		case R.id.delete:
			if (cacheService != null)
				cacheService.deleteCachedFile(getCurrentFileUri());
			else
			{
				serviceIntent = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI", getCurrentFileUri());
				startService(serviceIntent);
			}
			return true;

		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Recomputes visibility on every menu preparation. "Go to current track" needs this playlist
	 * loaded in the service with a current index different from the displayed track. Download
	 * needs a remote, not yet downloaded episode in a downloadable state. Cancel needs such an
	 * episode queued or downloading. Delete needs a remote episode that is downloaded. Without the
	 * cache service or the playlist, the download entries are hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(playlistIsActive && currentTrack != -1 && currentTrack != trackIndex);
			}
			else
				gotoCurrentTrackItem.setVisible(false);
		}

		if (downloadEnabled && cacheService != null && playlist != null)
		{
			String fromUri = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean showDownloadItems = audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(fromUri);

			if (downloadItem != null)
				downloadItem.setVisible(showDownloadItems && isDownloadable(fromUri));

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(showDownloadItems && isQueuedOrDownloading(fromUri));

			if (deleteItem != null)
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.isDownloaded(getCurrentFileUri()));
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);

			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isThemeSupported(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// The activity finishes explicitly before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Read back in onCreate under the same key.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * When an intent reaches the existing instance, it replaces getIntent() so that later starts
	 * read the new index. The playlist is refreshed only if the manager has one. An index of -1
	 * leaves the shown track unchanged.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			Playlist pl = Podcast_1607656143_d167d48e28_PlaylistManager.getCurrentPlaylist();
			if (pl != null)
				playlist = pl;

			int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// If the cache has changed, then save it to the external file
		AudioCacheService.saveCacheIfChanged(this, cacheService);

		if (serviceBound || audioBindPending)
		{
			// Both services are unbound, and their flags are cleared so the next onStart binds
			// again.
			unbindService(audioConnection);
			serviceBound = false;
			audioBindPending = false;
			audioService = null;
		}

		if (cacheBound || cacheBindPending)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (fileDownloadReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloadReceiver);
			fileDownloadReceiver = null;
		}

		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// The cached views are dropped so that later lookups find them again. Because seekBar is
		// null, progressUpdater stops rescheduling itself until updateSeekBar assigns it again.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColorPrimary, int swatchTextColorPrimary)
	{
		// A swatch of 0xffffffff leaves the control and header backgrounds alone, but the text
		// colour is still applied. As an int, 0xffffffff equals -1, so a text colour of that value
		// makes applyTextColor fall back to the toolbar theme.
		if (swatchColorPrimary != 0xffffffff)
		{
			toolbarColor = swatchColorPrimary;

			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(toolbarColor);

			LinearLayout titleHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (titleHeaderLayout != null)
				titleHeaderLayout.setBackgroundColor(toolbarColor);
		}
		
		applyTextColor(swatchTextColorPrimary);
	}

	/**
	 * Makes index the displayed episode and fills every view from its item. An index with no item
	 * returns before anything changes, trackIndex included. Status and saved progress are applied
	 * first. syncWithService then overrides them with the live service state, for example
	 * resetting to 0:00 when the service is stopped on this track.
	 */
	private void loadTrack(int index)
	{
		if (playlist == null)
			return;

		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;

		trackIndex = index;

		String title = item.title;
		String description = item.description;

		String dateMsg = "";

		if (item.date != null && item.date.length() > 0)
		{
			// A parseable date becomes an abbreviated relative span measured from now, with
			// minutes as the smallest unit. An unparseable date is shown as its raw text.
			Date dt = DateParser.parse(item.date);
			Date now = new Date();
			if (dt != null)
				dateMsg = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				dateMsg = item.date;
		}

		TextView titleTextView = (TextView) findViewById(R.id.title_text);
		if (titleTextView != null)
			titleTextView.setText(title);

		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			// The index is 0-based, so index 0 in a playlist of 5 items is shown through x_of_y as
			// 1 and 5.
			String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackTextView != null)
			{
				trackTextView.setText(trackText);
				trackTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackTextView != null)
				trackTextView.setVisibility(View.GONE);
		}

		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateMsg != null && dateMsg.length() > 0)
		{
			if (dateTextView != null)
			{
				dateTextView.setText(dateMsg);
				dateTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (dateTextView != null)
				dateTextView.setVisibility(View.GONE);
		}

		TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
		if (descriptionTextView != null)
			descriptionTextView.setText(description != null ? description : getString(R.string.no_description));

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);

		TextView artistTextView = (TextView) findViewById(R.id.artist_text);

		String trackArtist = "";
		if (trackArtist.length() > 0)
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);

			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);

			if (artistTextView != null)
			{
				artistTextView.setText(trackArtist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);

			if (artistLine != null)
				artistLine.setVisibility(View.GONE);

			if (artistTextView != null)
				artistTextView.setVisibility(View.GONE);
		}

		updateStatusForFile(item.uri);

		// The download bar is hidden unless this episode is still downloading, so a bar left over
		// from another episode does not stay on screen.
		CacheItem.CacheState status = getCacheItemStatus(item.uri);
		if (status != CacheItem.CacheState.DOWNLOADING)
			hideDownloadProgress();

		restoreCachedProgress(item.uri);

		// Duration is in seconds while positions are in milliseconds, so 90 seconds gives a seek
		// bar max of 90000. With a duration of 0 or less, the max and the total time keep their
		// earlier values.
		if (item.duration > 0)
		{
			String totalTimeDisplay = TimeFormatter.formatSeconds(item.duration);
			setTotalTime(totalTimeDisplay);
			
			SeekBar seekBar = getSeekBar();
			if (seekBar != null)
				seekBar.setMax(item.duration * 1000);
		}

		updateGotoTrackItem();
		
		updateMenuItems();

		syncWithService();

		// Analytics for track change
		getActivityTitleForAnalytics();
		String activityTypeCombined = ACTIVITY_ANALYTICS_PREFIX + " (" + ThemeUtils.getActivityName(this, activityIndex) + ")";
		Analytics.logEvent(activityTypeCombined, "Show Track", title);
	}

	/**
	 * Acts only when the service has this playlist and is on the displayed index. The cache entry
	 * is marked PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());

			if (playlistIsActive && audioService.currentTrackIndex == trackIndex)
			{
				if (cacheService != null)
					cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);

				Intent pauseIntent = new Intent("com.ixratec.muhammadtahaaljunayd.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		}
	}

	/**
	 * Pulls the service state directly and applies the same view changes as a STATE_CHANGED
	 * broadcast, so a newly loaded track matches playback at once. Without a bound service it does
	 * nothing. In the Playing and Stopped states, a cache status other than NONE wins over the
	 * default label.
	 */
	private void syncWithService()
	{
		if (audioService == null)
			return;

		boolean isPlaying = audioService.isPlaying();
		updatePlaybackButtons(isPlaying);

		AudioService.PlaybackState state = audioService.getPlaybackState();
		if (state == AudioService.PlaybackState.Playing)
		{
			updateSeekBar();
			stopTimeBlink();

			setStatusFromCache(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			startTimeBlink();

			setStatusFromCache(CacheItem.CacheState.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetProgress();
			stopTimeBlink();

			setStatusFromCache(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			stopTimeBlink();

			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					// Buffering is shown only for a remote episode that has no downloaded copy, or
					// when the cache service is not bound.
					if (item.isRemote())
					{
						if (cacheService == null || !cacheService.isDownloaded(item.uri))
							setStatusMessage(getString(R.string.buffering));
					}
				}
				else
					return;
			}
		}
	}
	
	/**
	 * True only with a bound cache service and a status outside QUEUED, DOWNLOADING, DOWNLOADED
	 * and PLAYING. NONE, STREAMING and PAUSED, for example, all allow a download.
	 */
	private boolean isDownloadable(String fromUri)
	{
		if (cacheService == null)
			return false;

		CacheItem.CacheState status = cacheService.getStatus(fromUri);
		if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING || status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING)
			return false;

		return true;
	}

	private boolean isQueuedOrDownloading(String fromUri)
	{
		if (cacheService == null)
			return false;

		CacheItem.CacheState status = cacheService.getStatus(fromUri);
		return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isDownloading(String fromUri)
	{
		if (cacheService == null)
			return false;

		CacheItem.CacheState status = cacheService.getStatus(fromUri);
		return status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Streaming is offered only with a bound cache service and a status other than STREAMING,
	 * DOWNLOADING, DOWNLOADED, PLAYING or PAUSED.
	 */
	private boolean canStream(String fromUri)
	{
		if (cacheService == null)
			return false;

		CacheItem.CacheState status = cacheService.getStatus(fromUri);
		return status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED;
	}

	/**
	 * Ids for the long-press entries. They are added in group 0 and dispatched in
	 * onContextItemSelected.
	 */
	private static final int ID_DOWNLOAD_AND_PLAY = 11;
	private static final int ID_DOWNLOAD = 12;
	private static final int ID_CANCEL_DOWNLOAD = 13;
	private static final int ID_STREAM = 14;
	private static final int ID_PLAY = 15;
	private static final int ID_PAUSE = 16;
	private static final int ID_STOP = 17;
	private static final int ID_REWIND = 18;
	private static final int ID_DELETE = 19;

	/**
	 * The same id can be requested by more than one branch, so an entry is added only if the menu
	 * does not already contain it.
	 */
	private static void addContextMenuItem(ContextMenu menu, int itemId, int titleRes)
	{
		if (menu.findItem(itemId) == null)
			menu.add(0, itemId, 0, titleRes);
	}

	/**
	 * Shows exactly one of play and pause. It also retargets a tap on the controls area to the
	 * opposite action, so tapping while playing pauses.
	 */
	private void updatePlaybackButtons(boolean isPlaying)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (controlsView == null)
			controlsView = findViewById(R.id.buttons);

		if (controlsView != null)
			controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	private void resetProgress()
	{
		SeekBar seekBar = getSeekBar();
		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}

	/**
	 * Keeps the download, cancel and delete entries in step with cache state. The menu is
	 * invalidated only when a visibility really changes, which avoids a rebuild on every progress
	 * broadcast. Here cancel follows isDownloading only, while onPrepareOptionsMenu also shows it
	 * for queued downloads.
	 */
	private void updateMenuItems()
	{
		boolean menuChanged = false;

		if (cacheService == null || playlist == null)
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				menuChanged = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				menuChanged = true;
			}

			if (menuChanged)
				supportInvalidateOptionsMenu();

			return;
		}

		String fromUri = getCurrentFileUri();

		AudioItem audioItem = playlist.getItem(trackIndex);
		// Download and cancel are considered only for a remote item that is not yet cached;
		// delete only for a cached one.
		boolean showDownloadItems = audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(fromUri);

		boolean itemVisible;
		boolean shouldBeVisible;

		// Download
		if (downloadItem != null)
		{
			itemVisible = downloadItem.isVisible();
			shouldBeVisible = showDownloadItems && isDownloadable(fromUri);
			if (itemVisible != shouldBeVisible)
			{
				downloadItem.setVisible(shouldBeVisible);
				menuChanged = true;
			}
		}

		// Cancel download
		if (cancelDownloadItem != null)
		{
			itemVisible = cancelDownloadItem.isVisible();
			shouldBeVisible = showDownloadItems && isDownloading(fromUri);
			if (itemVisible != shouldBeVisible)
			{
				cancelDownloadItem.setVisible(shouldBeVisible);
				menuChanged = true;
			}
		}

		// Delete
		if (deleteItem != null)
		{
			itemVisible = deleteItem.isVisible();
			shouldBeVisible = audioItem != null && audioItem.isRemote() && cacheService.isDownloaded(getCurrentFileUri());
			if (itemVisible != shouldBeVisible)
			{
				deleteItem.setVisible(shouldBeVisible);
				menuChanged = true;
			}
		}

		if (menuChanged)
			supportInvalidateOptionsMenu();
	}

	/**
	 * The service is started before it is bound, so playback outlives the binding. If it is
	 * already bound, only the seek bar needs refreshing.
	 */
	private void startAndBindService(Intent intent)
	{
		startService(intent);

		if (!serviceBound)
		{
			audioBindPending = true;

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			updateSeekBar();
	}

	/**
	 * Mirrors playback service broadcasts. A state change counts only when it is for player type
	 * 2, the playlist's current index is the displayed track, and the broadcast item matches that
	 * current item. Any other state change resets the controls to a stopped look. Position updates
	 * are also saved to the cache as resume progress.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ixratec.muhammadtahaaljunayd.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.STATE");
				int playerType = intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.ixratec.muhammadtahaaljunayd.extra.CURRENT_ITEM");

				boolean isCurrentTrack = playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem());
				if (!isCurrentTrack)
				{
					resetProgress();
					updatePlaybackButtons(false);
					stopTimeBlink();
					return;
				}
				
				// The state extra must name a PlaybackState constant. Enum.valueOf throws for null
				// or for an unknown name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				updatePlaybackButtons(playbackState == AudioService.PlaybackState.Playing);

				if (playbackState == AudioService.PlaybackState.Playing)
				{
					updateSeekBar();
					stopTimeBlink();

					CacheItem.CacheState cachedState = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING);

					setStatusFromCache(cachedState);
				}
				else if (playbackState == AudioService.PlaybackState.Paused)
				{
					startTimeBlink();

					setStatusFromCache(CacheItem.CacheState.PAUSED);
				}
				else if (playbackState == AudioService.PlaybackState.Stopped)
				{
					resetProgress();
					stopTimeBlink();

					setStatusFromCache(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
				}
				else if (playbackState == AudioService.PlaybackState.Preparing)
				{
					stopTimeBlink();

					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null)
						{
							if (item.isRemote())
							{
								if (cacheService == null || !cacheService.isDownloaded(item.uri))
									setStatusMessage(getString(R.string.buffering));
							}
						}
						else
							return;
					}
				}

				AudioService.PlaybackState pbs = AudioService.PlaybackState.valueOf(state);
				if (pbs == AudioService.PlaybackState.Playing)
					updateGotoTrackItem();
			}
			else if ("com.ixratec.muhammadtahaaljunayd.broadcast.POSITION_CHANGED".equals(action))
			{
				// Only positions for the displayed episode's uri move the seek bar. The position
				// is in milliseconds.
				String file = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FILE");

				if (isCurrentFile(file))
				{
					int position = intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.extra.SEEK_POSITION", 0);

					SeekBar seekBar = getSeekBar();
					if (seekBar != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}

					if (cacheService != null)
						cacheService.setProgress(file, position);
				}
			}
			else if ("com.ixratec.muhammadtahaaljunayd.broadcast.TRACK_CHANGED".equals(action))
			{
				// Follows the service to a new track so the screen tracks what is playing.
				int newTrackIndex = intent.getIntExtra("com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex)
					loadTrack(newTrackIndex);
			}
			else if ("com.ixratec.muhammadtahaaljunayd.broadcast.ERROR".equals(action))
			{
				if (audioService != null)
					setStatusFromCache(CacheItem.CacheState.ERROR);
			}
		}
	}

	private void setStatusMessage(String message)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);

		if (statusText != null)
			statusText.setText(message);
	}

	/**
	 * STOPPED and READY clear the status line. Every other state shows its label.
	 */
	private void setStatusFromCache(CacheItem.CacheState cachedState)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);

		if (statusText != null)
		{
			if (cachedState == CacheItem.CacheState.STOPPED || cachedState == CacheItem.CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(cachedState.getLabel(this));
		}
	}

	/**
	 * Reacts to file downloader progress, cancellation and errors. Only broadcasts whose FROM_URI
	 * equals the displayed episode's uri are handled.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						long bytesRead = intent.getLongExtra("com.ixratec.muhammadtahaaljunayd.extra.PROGRESS_BYTES", 0);
						long bytesTotal = intent.getLongExtra("com.ixratec.muhammadtahaaljunayd.extra.TOTAL_BYTES", 0);

						// With a known total, a formatted "x of y" message is shown and the bar is
						// scaled through toProgressUnits. The bar hides once progress reaches max.
						// With a total of 0 the length is unknown, so only the bytes read are
						// shown and the bar is left as it is.
						if (bytesTotal > 0)
						{
							String bytesDownloadedMessage = TimeFormatter.formatProgress(context, bytesRead, bytesTotal, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(bytesDownloadedMessage);

							int progress = TimeFormatter.toProgressUnits(bytesRead);
							int max = TimeFormatter.toProgressUnits(bytesTotal);

							if (downloadProgress == null)
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

							if (downloadProgress != null)
							{
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							String bytesDownloadedMessage = TimeFormatter.formatBytes(context, bytesRead, context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(bytesDownloadedMessage);
						}

						updateMenuItems();
					}
				}
			}
			else if ("com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						setStatusFromCache(CacheItem.CacheState.CANCELLED);

						hideDownloadProgress();

						updateMenuItems();
					}
				}
			}
			else if ("com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						// A non-empty error message from the broadcast is shown. Otherwise the
						// generic ERROR label is used.
						String extraMessage = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.ERROR_MESSAGE");
						if (extraMessage != null && extraMessage.length() > 0)
							setStatusMessage(context.getString(R.string.error_message, extraMessage));
						else
							setStatusFromCache(CacheItem.CacheState.ERROR);

						hideDownloadProgress();

						updateMenuItems();
					}
				}
			}
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Reacts to cache service broadcasts. LOADED for either cache file refreshes the menus. The
	 * other actions apply only when their uri extra matches the displayed episode. DOWNLOADED and
	 * ALREADY_IN_CACHE, CANCELLED, ERROR and STATUS_CHANGE each read that uri under a different
	 * extra key.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FILENAME");
				if (fileName == null)
					return;

				if (fileName.equals("audio_cache.dat") || fileName.equals(CACHE_FILE_NAME))
					updateMenuItems();
			}
			else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
						updateMenuItems();
				}
			}
			else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						hideDownloadProgress();

						updateMenuItems();

						setStatusFromCache(CacheItem.CacheState.DOWNLOADED);

						// When the playback service is bound, its current position is stored
						// together with the DOWNLOADED status. Otherwise only the status is set.
						if (fromUri != null && cacheService != null && playlist != null)
						{
							int position = -1;

							if (audioService != null)
								position = audioService.getCurrentPosition();

							if (position != -1)
								cacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
							else
								cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						// The deleted message stays for 4500 ms. The posted runnable then restores
						// a status from live playback, or from the cache when nothing is playing
						// or paused, and refreshes the menus.
						setStatusMessage(context.getString(R.string.status_deleted));

						if (handler != null)
						{
							final Runnable r = new Runnable()
							{
								public void run()
								{
									if (audioService == null)
									{
										if (cacheService != null)
											setStatusFromCache(cacheService.getStatus(getCurrentFileUri()));
									}
									else
									{
										if (audioService.isPlaying())
											setStatusFromCache(CacheItem.CacheState.PLAYING);
										else if (audioService.isPaused())
											setStatusFromCache(CacheItem.CacheState.PAUSED);
										else
										{
											if (cacheService != null)
											{
												CacheItem.CacheState status = cacheService.getStatus(getCurrentFileUri());
												setStatusFromCache(status);
											}
										}
									}

									updateMenuItems();
								}
							};
							handler.postDelayed(r, 4500);
						}

						Toast.makeText(Podcast_1607656143_d167d48e28_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FILENAME");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						setStatusFromCache(CacheItem.CacheState.CANCELLED);
						
						updateMenuItems();
					}
				}
			}
			else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FILE");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						String extraMessage = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.ERROR_MESSAGE");
						if (extraMessage != null && extraMessage.length() > 0)
							setStatusMessage(context.getString(R.string.error_message, extraMessage));
						else
							setStatusFromCache(CacheItem.CacheState.ERROR);

						updateMenuItems();
					}
				}
			}
			else if ("com.ixratec.muhammadtahaaljunayd.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.FILE");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						String bundleStatus = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.extra.STATUS");
						if (bundleStatus != null)
						{
							// The status extra must name a CacheState constant for valueOf to
							// succeed.
							CacheItem.CacheState status = CacheItem.CacheState.valueOf(bundleStatus);
							setStatusFromCache(status);

							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Refreshes the seek bar and time texts, re-finding the view every time, and does nothing
	 * without a bound service. If the service is prepared on this track, max, position and total
	 * come from the service. Otherwise the progress saved in the cache is shown. A new listener is
	 * installed on each call, and the buttons are updated at the end.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null)
			return;

		boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;

		if (audioService.isPrepared() && isCurrentTrack)
		{
			// Set up seek bar from active playlist

			// Set max
			seekBar.setMax(audioService.getDuration());

			// Set current
			int currentTimePos = audioService.getCurrentPosition();
			String currentTime = "0:00";
			if (currentTimePos > 0)
			{
				seekBar.setProgress(currentTimePos);

				currentTime = TimeFormatter.formatMillis(currentTimePos);
			}
			else
				seekBar.setProgress(0);

			setCurrentTime(currentTime);

			// Set total
			int totalTimePos = audioService.getDuration();
			String totalTime = "0:00";
			if (totalTimePos > 0)
				totalTime = TimeFormatter.formatMillis(totalTimePos);

			setTotalTime(totalTime);

			// Starts the 1-second refresh loop while playing. A paused service just shows its
			// current position.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
		else
		{
			AudioItem item = null;

			if (playlist != null)
				item = playlist.getItem(trackIndex);

			if (cacheService != null && item != null)
			{
				int currentTimePos = cacheService.getProgress(item.uri);
				String currentTime = "0:00";

				if (currentTimePos > 0)
				{
					seekBar.setProgress(currentTimePos);

					currentTime = TimeFormatter.formatMillis(currentTimePos);
				}
				else
					seekBar.setProgress(0);

				setCurrentTime(currentTime);
			}
			else
				seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags are handled, and only while the service is bound. The service
				// seeks only when it is on this track. The time text and saved progress update in
				// either case, so a drag on another episode sets where it will resume.
				if (fromUser)
				{
					if (audioService != null)
					{
						boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
						
						if (isCurrentTrack)
							audioService.seekTo(progress);

						String positionText = TimeFormatter.formatMillis(progress);
						setCurrentTime(positionText);

						if (cacheService != null)
							cacheService.setProgress(getCurrentFileUri(), progress);
					}
				}
			}
		});

		// Pause is shown only when the service is playing this track.
		updatePlaybackButtons(audioService.isPlaying() && isCurrentTrack);
	}

	private void setCurrentTime(String timeStr)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);

		if (currentTimeText != null)
			currentTimeText.setText(timeStr);
	}

	private void setTotalTime(String timeStr)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);

		if (totalTimeText != null)
			totalTimeText.setText(timeStr);
	}

	private void startTimeBlink()
	{
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Needs the current-time view. The text is forced visible so a blink that stops during its off
	 * phase does not leave it hidden.
	 */
	private void stopTimeBlink()
	{
		if (blinker != null && currentTimeText != null)
		{
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service plays. The loop ends when playback pauses or
	 * stops, when the service is unbound, or when onStop clears seekBar. The seek bar moves only
	 * while the service is on the displayed track.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null)
			{
				if (audioService != null && (audioService.isPlaying() || audioService.isPaused()))
				{
					boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;

					if (isCurrentTrack)
					{
						int currentTime = audioService.getCurrentPosition();
						if (currentTime > 0)
						{
							seekBar.setProgress(currentTime);
							setCurrentTime(TimeFormatter.formatMillis(currentTime));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		return seekBar;
	}

	/**
	 * Asks the service to play the displayed index as player type 2, starting at seekPosition in
	 * milliseconds.
	 */
	private Intent createPlayIntent(int seekPosition)
	{
		Intent serviceIntent = new Intent("com.ixratec.muhammadtahaaljunayd.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		serviceIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX", trackIndex);
		serviceIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE", 2);
		serviceIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.SEEK_TO", seekPosition);
		return serviceIntent;
	}

	/**
	 * Decides how to play the displayed episode. Local and asset items play directly. Live streams
	 * and other non-remote items are ignored. A remote item needs the cache service: a downloaded
	 * copy plays directly, STREAM mode streams it, and any other mode downloads it first if its
	 * state allows. Each path first saves the seek bar position as progress, so playback or a
	 * later play resumes there.
	 */
	private void startPlayback(PlayerType playerType)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		// Make sure the service uses this playlist
		if (audioService != null)
		{
			// The service is switched to this playlist and marked active before the play intent
			// arrives.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaylistActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;

		if (item.isLocal() || item.isAsset())
		{
			int seekPosition = getSeekPosition();
			Intent serviceIntent = createPlayIntent(seekPosition);
			if (cacheService != null)
				cacheService.setProgress(item.uri, seekPosition);
			setStatusFromCache(CacheItem.CacheState.PLAYING);
			startAndBindService(serviceIntent);
			return;
		}

		if (item.isLiveStream() || !item.isRemote())
			return;

		if (cacheService == null)
		{
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		if (cacheService.isDownloaded(item.uri))
		{
			// Play the downloaded copy
			int seekPosition = getSeekPosition();
			Intent serviceIntent = createPlayIntent(seekPosition);
			cacheService.setProgress(item.uri, seekPosition);
			// The label reads STREAMING only if the service's current item is this file and it is
			// streaming. Otherwise it reads PLAYING.
			setStatusFromCache(audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
			startAndBindService(serviceIntent);
			return;
		}

		if (playerType == PlayerType.STREAM)
		{
			int seekPosition = getSeekPosition();
			Intent serviceIntent = createPlayIntent(seekPosition);
			cacheService.setProgress(item.uri, seekPosition);
			setStatusFromCache(audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingDownloadedFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
			startAndBindService(serviceIntent);
			return;
		}

		// Download the file first
		if (isDownloadable(item.uri))
		{
			String fromUri = item.uri;
			if (fromUri != null && fromUri.length() > 0)
			{
				if (NetworkState.isExternalStorageAvailable())
				{
					cacheService.setProgress(item.uri, getSeekPosition());
					// External storage must be available. download returns false when it cannot
					// start, and a toast then tells the user.
					if (!cacheService.download(fromUri, true))
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}

	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void updateGotoTrackItem()
	{
		// Update goto current track menu item
		if (gotoCurrentTrackItem != null)
		{
			boolean itemVisible = gotoCurrentTrackItem.isVisible();
			// The entry shows when this playlist is loaded in the bound service and its current
			// index differs from the displayed track. The menu is invalidated only on a change.
			boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if (itemVisible != shouldBeVisible)
			{
				gotoCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Compares against the playlist's current index. isPlayingCurrentTrack instead requires that
	 * the service holds this playlist and compares the service's currentTrackIndex.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isPlayingCurrentTrack()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * A null or empty name never matches. Otherwise it must equal the displayed episode's uri.
	 */
	private boolean isCurrentFile(String fileName)
	{
		boolean retval = false;
		
		if (fileName != null && fileName.length() > 0)
		{
			String currentFileName = getCurrentFileUri();
			if (fileName.equals(currentFileName))
				retval = true;
		}
		
		return retval;
	}

	/**
	 * Reports NONE while the cache service is unbound.
	 */
	private CacheItem.CacheState getCacheItemStatus(String outputFile)
	{
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		
		if (cacheService != null)
			status = cacheService.getStatus(outputFile);
		
		return status;
	}

	private int getSeekPosition()
	{
		SeekBar seekBar = getSeekBar();
		return seekBar != null ? seekBar.getProgress() : 0;
	}

	private void updateStatusForFile(String fileName)
	{
		if (cacheService != null)
		{
			CacheItem.CacheState status = cacheService.getStatus(fileName);
			setStatusFromCache(status);
		}
	}

	/**
	 * Only positive saved progress is applied. A saved 0 leaves the seek bar and time text as they
	 * are.
	 */
	private void restoreCachedProgress(String fileName)
	{
		if (cacheService != null)
		{
			int cachedProgress = cacheService.getProgress(fileName);
			if (cachedProgress > 0)
			{
				SeekBar seekBar = getSeekBar();
				if (seekBar != null)
				{
					seekBar.setProgress(cachedProgress);

					setCurrentTime(TimeFormatter.formatMillis(cachedProgress));
				}
			}
		}
	}

	/**
	 * Falls back to an empty string when there is no playlist or no item at trackIndex. The
	 * receivers skip empty uris before comparing.
	 */
	private String getCurrentFileUri()
	{
		String activeFromUri = "";
		
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				activeFromUri = item.uri;
		}
		
		return activeFromUri;
	}

	/**
	 * Prefers the state recorded in the cache and uses defaultStatus only when that state is NONE.
	 * For example, a STREAMING entry is shown during playback instead of PLAYING.
	 */
	private CacheItem.CacheState resolveCacheStatus(String fromUri, CacheItem.CacheState defaultStatus)
	{
		CacheItem.CacheState cachedState = CacheItem.CacheState.NONE;
		if (cacheService != null)
			cachedState = cacheService.getStatus(fromUri);

		if (cachedState == CacheItem.CacheState.NONE)
			cachedState = defaultStatus;

		return cachedState;
	}
}
