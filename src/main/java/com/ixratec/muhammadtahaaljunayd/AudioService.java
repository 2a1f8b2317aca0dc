/*
 * Receives commands in onStartCommand and turns each into work on one PlayerWrapper and the
 * playbackState field. Nearly every change is announced with a CATEGORY_DEFAULT local broadcast. A
 * track begins in prepareSource, which asks for focus, reuses or creates the player, prefers a
 * downloaded copy from the audio_cache.dat map over the network address, and starts a
 * once-a-second position ticker; onPrepared, onCompletion and onError then move the state along. A
 * PLAY for a playlist not yet held waits in pendingPlayIntent until a playlist manager calls the
 * static onPlaylistLoaded. That hook finds this instance through a weak reference and posts to the
 * main-thread handler. Focus changes come back through AudioFocusHelper and pause, duck or resume
 * playback.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a playlist's tracks, or a single address, with MediaPlayer. Screens start it with the
 * audio.action.* intents and bind it for its state; it reports changes through local broadcasts
 * and shows an ongoing notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		/**
		 * Stopped is both the starting state and the state stop() leaves. Preparing lasts from
		 * prepareSource until onPrepared, and Paused is set only by pause().
		 */
		Preparing, Playing, Paused, Stopped
	}

	public enum FocusState
	{
		None, Have
	}

	/**
	 * START has no branch in onStartCommand; sending it only gets the service running.
	 */
	static final String ACTION_START = "com.ixratec.muhammadtahaaljunayd.audio.action.START";
	static final String ACTION_PLAY = "com.ixratec.muhammadtahaaljunayd.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.ixratec.muhammadtahaaljunayd.audio.action.PAUSE";
	static final String ACTION_STOP = "com.ixratec.muhammadtahaaljunayd.audio.action.STOP";
	static final String ACTION_SKIP = "com.ixratec.muhammadtahaaljunayd.audio.action.SKIP";
	static final String ACTION_PREVIOUS = "com.ixratec.muhammadtahaaljunayd.audio.action.PREVIOUS";
	static final String ACTION_REWIND = "com.ixratec.muhammadtahaaljunayd.audio.action.REWIND";
	static final String ACTION_URL = "com.ixratec.muhammadtahaaljunayd.audio.action.URL";

	static final String EXTRA_TRACK_INDEX = "com.ixratec.muhammadtahaaljunayd.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.ixratec.muhammadtahaaljunayd.extra.PLAYER_TYPE";
	static final String EXTRA_SEEK_TO = "com.ixratec.muhammadtahaaljunayd.extra.SEEK_TO";
	static final String EXTRA_TITLE = "com.ixratec.muhammadtahaaljunayd.extra.TITLE";
	static final String EXTRA_PLAYLIST_ID = "com.ixratec.muhammadtahaaljunayd.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.ixratec.muhammadtahaaljunayd.extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixratec.muhammadtahaaljunayd.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = "com.ixratec.muhammadtahaaljunayd.extra.STATE";
	static final String EXTRA_CURRENT_ITEM = "com.ixratec.muhammadtahaaljunayd.extra.CURRENT_ITEM";
	static final String EXTRA_SEEK_POSITION = "com.ixratec.muhammadtahaaljunayd.extra.SEEK_POSITION";
	static final String EXTRA_FILE = "com.ixratec.muhammadtahaaljunayd.extra.FILE";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.ixratec.muhammadtahaaljunayd.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.ixratec.muhammadtahaaljunayd.extra.ERROR_MESSAGE";

	/**
	 * All of these are sent through broadcast(), which adds CATEGORY_DEFAULT, so a receiver's
	 * filter must list that category.
	 */
	static final String BROADCAST_STATE_CHANGED = "com.ixratec.muhammadtahaaljunayd.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.ixratec.muhammadtahaaljunayd.broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixratec.muhammadtahaaljunayd.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.ixratec.muhammadtahaaljunayd.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.ixratec.muhammadtahaaljunayd.broadcast.ERROR";

	private static final String NOTIFICATION_CHANNEL = "audio_playback";
	/**
	 * The ticker's period, and the delay before its first run, in milliseconds.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 1000;
	/** Volume while another app holds focus and lets this one duck. */
	private static final float DUCK_VOLUME = 0.2f;

	/** The running service, for the playlist managers' static hooks. */
	private static WeakReference<AudioService> runningService = new WeakReference<>(null);

	/**
	 * Changed only through setPlaybackState, which does not broadcast; its callers announce the
	 * change themselves.
	 */
	protected PlaybackState playbackState = PlaybackState.Stopped;
	protected FocusState focusState = FocusState.None;
	/**
	 * Created by the first prepareSource and reused for later tracks until stop() releases it.
	 */
	protected PlayerWrapper player = null;
	/**
	 * Created in onCreate; the focus methods skip their work while it is null.
	 */
	protected AudioFocusHelper audioFocusHelper = null;

	/** Where the next track starts, in milliseconds, unless the PLAY intent carries SEEK_TO. */
	public int startPosition = 0;
	/** The PLAYER_TYPE of the screen that handed over the playlist; broadcasts carry it. */
	public int playerType = 0;
	/** The playlist index of the loaded track, -1 for none or for a single address. */
	public int currentTrackIndex = -1;

	/**
	 * The playlist that commands act on. It can be replaced while a track from an earlier one
	 * keeps playing, which play() detects through sourcePlaylist.
	 */
	private Playlist playlist = null;
	/**
	 * Null while a single address plays, which is how play() and getTrackTitle tell the two cases
	 * apart.
	 */
	private AudioItem currentItem = null;
	/**
	 * The address or asset name given to prepareSource, not the path of a downloaded copy. It is
	 * null once stopped, and hasTrack reports exactly that.
	 */
	private String currentSource = null;
	/** The playlist the loaded source was taken from: sections may name their tracks alike. */
	private Playlist sourcePlaylist = null;
	private String trackTitle = null;
	/**
	 * Emptied by stop(), after which onPlaybackReleased sends that empty text.
	 */
	private String nowPlayingText = "";
	/**
	 * Null makes updateNotification do nothing, so an update after stop() shows nothing.
	 */
	private String notificationText = null;
	/** A pause that came from a passing focus loss ends when focus returns. */
	private boolean resumePending = false;
	/** An active playlist goes on to its next track when one ends. */
	private boolean playlistActive = true;
	/**
	 * Used only while no playlist is held; with a playlist, that playlist's own mode is read and
	 * written.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	private AudioFocusRequest defaultFocusRequest = null;
	/** A PLAY that waits for its playlist to be loaded. */
	private Intent pendingPlayIntent = null;
	/**
	 * Ends a waiting PLAY when a manager's failure broadcast arrives; it is registered only while
	 * a PLAY waits.
	 */
	private BroadcastReceiver playlistManagerReceiver = null;
	/**
	 * Main-thread handler for the position ticker and for the static playlist hooks, which post
	 * here before touching state.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Broadcasts only while the player is actually playing, so a source that is still
			// preparing produces no position.
			if (player != null && player.isPlaying())
			{
				onTrackProgress(currentSource, player.getCurrentPosition());
			}
			// Reschedules itself only while Playing or Preparing; in any other state the ticker
			// ends after this run.
			if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing)
			{
				handler.postDelayed(this, PROGRESS_INTERVAL_MILLIS);
			}
		}
	};

	//region Hooks, each reporting to the screens through a local broadcast

	protected void onPlaybackPaused()
	{
		broadcastState();
	}

	protected void onPlaybackResumed()
	{
		broadcastState();
	}

	protected void onPlaybackStopped()
	{
		broadcastState();
	}

	/** The player is gone, and with it the now-playing text. */
	protected void onPlaybackReleased()
	{
		// When called from stop(), nowPlayingText is already "", so screens receive an empty text.
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		broadcast(intent);
	}

	protected void onTrackProgress(String path, long progress)
	{
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_FILE, path);
		intent.putExtra(EXTRA_SEEK_POSITION, (int) progress);
		broadcast(intent);
	}

	/** A new source is being prepared. */
	protected void onSourceChanged(String path)
	{
		// Sent in this order: the new index (-1 for a single address), the title now playing, then
		// the Preparing state.
		Intent trackIntent = new Intent(BROADCAST_TRACK_CHANGED);
		trackIntent.putExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
		broadcast(trackIntent);
		Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		broadcast(textIntent);
		broadcastState();
	}

	//endregion

	//region Audio focus

	/** The focus asked for while playing. */
	int getFocusGainType()
	{
		return AudioManager.AUDIOFOCUS_GAIN;
	}

	/**
	 * The most passing focus loss that still ends playback for good, as a positive number:
	 * 1 = AUDIOFOCUS_LOSS, 2 = AUDIOFOCUS_LOSS_TRANSIENT. Losses that pass sooner pause until
	 * focus returns, or lower the volume when ducking is allowed.
	 */
	int getFocusLossType()
	{
		// AUDIOFOCUS_LOSS is -1, so this returns 1. In onAudioFocusChange, LOSS (-1) gives loss 1
		// and pauses for good, and LOSS_TRANSIENT (-2) gives 2 and pauses until focus returns.
		// LOSS_TRANSIENT_CAN_DUCK (-3) gives 3 and lowers the volume.
		return -AudioManager.AUDIOFOCUS_LOSS;
	}

	AudioFocusRequest buildFocusRequest()
	{
		if (defaultFocusRequest == null)
		{
			// The same object must reach abandonFocus; AudioManager matches the two by it.
			defaultFocusRequest = new AudioFocusRequest.Builder(getFocusGainType())
				.setAudioAttributes(getAudioAttributes())
				.setOnAudioFocusChangeListener(audioFocusHelper)
				.build();
		}
		return defaultFocusRequest;
	}

	void requestAudioFocus()
	{
		// Asks only when focus is not already held. A refusal leaves focusState at None, and the
		// callers start playback either way.
		if (focusState != FocusState.Have && audioFocusHelper != null)
		{
			// From API 26 the request object from buildFocusRequest is used; earlier versions use
			// the stream-type call with the helper as listener.
			boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? audioFocusHelper.requestFocus(buildFocusRequest())
				: audioFocusHelper.requestFocus(getFocusGainType());
			if (granted)
			{
				focusState = FocusState.Have;
			}
		}
	}

	void abandonAudioFocus()
	{
		if (focusState == FocusState.Have && audioFocusHelper != null)
		{
			boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? audioFocusHelper.abandonFocus(buildFocusRequest())
				: audioFocusHelper.abandonFocus();
			// A failed abandon keeps focusState at Have, so a later call tries again.
			if (abandoned)
			{
				focusState = FocusState.None;
			}
		}
	}

	/** Called by audioFocusHelper. */
	void onAudioFocusChange(int focusChange)
	{
		// Any positive value is a gain. It ends ducking by restoring full volume, and resumes only
		// a pause that a passing loss caused.
		if (focusChange > 0)
		{
			focusState = FocusState.Have;
			if (player != null)
			{
				player.setVolume(1.0f);
			}
			if (resumePending && playbackState == PlaybackState.Paused)
			{
				resume();
			}
			return;
		}
		int loss = -focusChange;
		// With the default threshold of 1, only AUDIOFOCUS_LOSS (-1) lands here and pauses as if
		// the user had. A subclass returning 2 makes LOSS_TRANSIENT pause for good as well.
		if (loss <= getFocusLossType())
		{
			focusState = FocusState.None;
			pause(true);
		}
		else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
		{
			// Ducking keeps focusState at Have and keeps playing at DUCK_VOLUME until the next
			// gain restores 1.0.
			if (player != null)
			{
				player.setVolume(DUCK_VOLUME);
			}
		}
		else
		{
			focusState = FocusState.None;
			// A passing loss, such as LOSS_TRANSIENT under the default threshold, pauses with
			// resumePending set, so the next gain resumes.
			pause(false);
		}
	}

	public AudioAttributes getAudioAttributes()
	{
		return new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_MEDIA)
			.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
			.build();
	}

	//endregion

	//region Actions

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getSkipAction()
	{
		return ACTION_SKIP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getRewindAction()
	{
		return ACTION_REWIND;
	}

	//endregion

	//region Service

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any command is handled, so the focus calls made during play have a
		// helper.
		audioFocusHelper = new AudioFocusHelper(this, this);
		runningService = new WeakReference<>(this);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START only binds or keeps the service running; unknown actions do nothing.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_PLAY.equals(action))
			{
				play(intent);
			}
			else if (ACTION_PAUSE.equals(action))
			{
				pause(true);
			}
			else if (ACTION_STOP.equals(action))
			{
				stop();
			}
			else if (ACTION_SKIP.equals(action))
			{
				skip();
			}
			else if (ACTION_PREVIOUS.equals(action))
			{
				previous();
			}
			else if (ACTION_REWIND.equals(action))
			{
				rewind();
			}
			else if (ACTION_URL.equals(action))
			{
				playUrl(intent);
			}
		}
		// If the process is killed, the system does not restart the service on its own.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		stop();
		// Drops a waiting PLAY and unregisters its receiver, so LocalBroadcastManager does not
		// keep the receiver after the service is gone.
		cancelPendingPlay();
		// Held weakly so the static hooks do not keep a destroyed service alive. It is cleared
		// only while it still points at this instance rather than a newer one.
		if (runningService.get() == this)
		{
			runningService.clear();
		}
		super.onDestroy();
	}

	//endregion

	//region Playback

	/**
	 * Plays the TRACK_INDEX track of the playlist (its current one when the extra is missing),
	 * from SEEK_TO or startPosition. The loaded track resumes if paused, and seeks to SEEK_TO when
	 * the extra is given. With a PLAYLIST_ID that is not the held playlist, the playlist is loaded
	 * through PLAYLIST_LOAD_INTENT first.
	 */
	void play(Intent intent)
	{
		// Kept from the previous command when the extra is absent.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// A PLAYLIST_ID other than the held playlist's defers the whole request; without a
		// PLAYLIST_ID the held playlist is used.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
		{
			loadPlaylistThenPlay(intent);
			return;
		}
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		// No TRACK_INDEX, no playlist item, but a source loaded: this is the single address from
		// playUrl.
		if (index < 0 && currentItem == null && currentSource != null)
		{
			// A single address is loaded: PLAY without a track resumes it.
			if (playbackState == PlaybackState.Paused)
			{
				resume();
			}
			return;
		}
		if (playlist == null)
		{
			return;
		}
		if (index < 0)
		{
			// A current index of -1 falls back to the first track.
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		AudioItem item = playlist.getItem(index);
		if (item == null)
		{
			return;
		}
		// -1 means no seek was requested.
		int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
		playlist.setCurrentIndex(index);
		// All of these must hold for the request to count as the loaded track. For example, PLAY
		// with TRACK_INDEX 2 while track 2 of the same playlist is paused resumes it, and with
		// SEEK_TO 30000 it seeks to 30 s first. A stopped track is prepared again.
		if (player != null && AudioItem.areSame(item, currentItem) && index == currentTrackIndex && playbackState != PlaybackState.Stopped
			&& playlist.isSamePlaylist(sourcePlaylist))
		{
			if (seekTo >= 0)
			{
				seekTo(seekTo);
			}
			if (playbackState == PlaybackState.Paused)
			{
				resume();
			}
			return;
		}
		currentTrackIndex = index;
		currentItem = item;
		// May be null; getTrackTitle then falls back to the item's title or address.
		trackTitle = intent.getStringExtra(EXTRA_TITLE);
		// Without SEEK_TO the track starts at startPosition, which stays 0 unless a screen sets
		// it.
		prepareSource(item.uri, item.isAsset(), seekTo >= 0 ? seekTo : startPosition);
	}

	/** Plays the intent's data address on its own, outside any playlist. */
	void playUrl(Intent intent)
	{
		Uri address = intent.getData();
		if (address == null)
		{
			return;
		}
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		currentTrackIndex = -1;
		currentItem = null;
		trackTitle = intent.getStringExtra(EXTRA_TITLE);
		// Unlike play(), a missing SEEK_TO here starts at 0, not at startPosition.
		prepareSource(address.toString(), false, intent.getIntExtra(EXTRA_SEEK_TO, 0));
	}

	/** Plays the track the playlist now points at, from its start. */
	private void playCurrentTrack()
	{
		// Callers check that a playlist is held; the playlist has already moved its current index.
		int index = playlist.getCurrentIndex();
		currentTrackIndex = index;
		currentItem = playlist.getItem(index);
		// Cleared so the new track shows its own title, not the one a PLAY intent gave the
		// previous track.
		trackTitle = null;
		prepareSource(currentItem.uri, currentItem.isAsset(), 0);
	}

	private void prepareSource(String source, boolean asset, int startAt)
	{
		// Focus is requested before anything is prepared; see requestAudioFocus for what a refusal
		// does.
		requestAudioFocus();
		if (player == null)
		{
			player = new PlayerWrapper(getAudioAttributes(), this, this, this);
		}
		// A new source drops any resume left over from a passing focus loss.
		resumePending = false;
		currentSource = source;
		// Remembered so that play() can tell whether a later PLAY refers to the playlist this
		// source came from.
		sourcePlaylist = playlist;
		// currentSource and trackTitle are set before this, so the fallback to the address uses
		// the new source.
		nowPlayingText = getTrackTitle();
		setPlaybackState(PlaybackState.Preparing);
		try
		{
			if (asset)
			{
				// Bundled tracks sit in the playlist's asset folder.
				String folder = playlist != null ? playlist.folder : null;
				// A folder "audio" and source "a.mp3" open the asset "audio/a.mp3"; without a
				// folder, the source itself is the asset path.
				String path = folder != null && folder.length() > 0 ? folder + "/" + source : source;
				player.prepare(getAssets().openFd(path), startAt);
			}
			else
			{
				// A downloaded copy in the audio_cache.dat map is played instead of the network
				// address; currentSource keeps the address either way.
				String copy = downloadedCopy(source);
				player.prepare(copy != null ? copy : source, startAt);
			}
		}
		catch (IOException | RuntimeException e)
		{
			// An asset that cannot be opened, or a failed prepare, stops everything and broadcasts
			// ERROR, skipping the Preparing broadcast below.
			failPlayback();
			return;
		}
		onSourceChanged(source);
		// Removing first means only one ticker stays scheduled when one track replaces another.
		handler.removeCallbacks(progressUpdater);
		handler.postDelayed(progressUpdater, PROGRESS_INTERVAL_MILLIS);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		// PlayerWrapper has started the track by now.
		setPlaybackState(PlaybackState.Playing);
		// notificationText becomes non-null here, so updateNotification shows the notification and
		// puts the service in the foreground.
		setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		updateNotification();
		broadcastState();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		// A currentTrackIndex of -1 marks a single address, which never advances. When next()
		// returns false or the playlist is inactive, playback stops.
		if (playlist != null && playlistActive && currentTrackIndex >= 0 && playlist.next(Playlist.AdvanceReason.AUTOMATIC))
		{
			playCurrentTrack();
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		failPlayback();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/** The source could not be played: it is dropped, with an ERROR broadcast. */
	private void failPlayback()
	{
		// Read before stop() clears currentSource, which for a single address is the only title
		// available.
		String title = getTrackTitle();
		stop();
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_unable_to_play, title));
		broadcast(intent);
	}

	private void resume()
	{
		requestAudioFocus();
		// Called only while Paused, and pause() sets Paused only when a player exists, while
		// stop() releases the player and leaves Stopped; so player is set here.
		player.start();
		resumePending = false;
		setPlaybackState(PlaybackState.Playing);
		setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		updateNotification();
		handler.removeCallbacks(progressUpdater);
		handler.postDelayed(progressUpdater, PROGRESS_INTERVAL_MILLIS);
		onPlaybackResumed();
	}

	/**
	 * Pauses a playing track. A pause the user asks for stays; otherwise (a passing focus loss)
	 * the track resumes when focus returns, unless a screen calls setResumePending(false).
	 */
	void pause(boolean byUser)
	{
		if (playbackState != PlaybackState.Playing || player == null)
		{
			return;
		}
		player.pause();
		// A user pause clears resumePending and a focus pause sets it, so only the latter resumes
		// on the next gain.
		resumePending = !byUser;
		// The ticker stops while paused; resume() starts it again.
		handler.removeCallbacks(progressUpdater);
		setPlaybackState(PlaybackState.Paused);
		setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
		updateNotification();
		onPlaybackPaused();
	}

	void pauseIfPlaying()
	{
		if (isPlaying())
		{
			pause(true);
		}
	}

	void playIfPaused(Intent intent)
	{
		if (isPaused())
		{
			play(intent);
		}
	}

	/** Goes on to the next track; past the last one the list starts again. */
	void skip()
	{
		if (playlist != null && playlist.size() > 0)
		{
			// When next() refuses to move, the loaded track plays on unchanged.
			if (playlist.next(Playlist.AdvanceReason.MANUAL))
			{
				playCurrentTrack();
			}
		}
	}

	/** Goes back to the track before; before the first one comes the last. */
	void previous()
	{
		if (playlist != null && playlist.size() > 0)
		{
			// The result of previous() is not checked, so whatever track the list then points at
			// is started from 0.
			playlist.previous();
			playCurrentTrack();
		}
	}

	/** Back to the start of the loaded track. */
	void rewind()
	{
		// Does nothing without a player; seekTo sends the position broadcast.
		seekTo(0);
	}

	/** Stops playback, lets the focus go and drops the notification. */
	void stop()
	{
		handler.removeCallbacks(progressUpdater);
		resumePending = false;
		// Captured before the release, so onPlaybackReleased is sent only when a player actually
		// existed.
		boolean hadPlayer = player != null;
		releasePlayer();
		currentSource = null;
		nowPlayingText = "";
		notificationText = null;
		abandonAudioFocus();
		// Removes the ongoing notification and takes the service out of the foreground.
		stopForeground(true);
		// Only a real change of state broadcasts, so repeated stop() calls stay quiet. currentItem
		// and currentTrackIndex are kept, and a later PLAY of that track prepares it again.
		if (playbackState != PlaybackState.Stopped)
		{
			setPlaybackState(PlaybackState.Stopped);
			onPlaybackStopped();
		}
		if (hadPlayer)
		{
			onPlaybackReleased();
		}
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	//endregion

	//region Playlist loading

	/** The PLAY waits for its playlist, which the PLAYLIST_LOAD_INTENT asks the manager for. */
	private void loadPlaylistThenPlay(Intent intent)
	{
		// Without a load intent the PLAY is dropped.
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		if (loadIntent == null)
		{
			return;
		}
		// Only one PLAY waits at a time; a newer one replaces the older one and its receiver.
		cancelPendingPlay();
		// Stays parked until onPlaylistLoaded brings the matching playlist, a failure broadcast
		// arrives, another PLAY takes its place, or the service is destroyed.
		pendingPlayIntent = intent;
		String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		if (prefix != null)
		{
			// A manager that cannot load the playlist ends the wait.
			playlistManagerReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent managerIntent)
				{
					cancelPendingPlay();
				}
			};
			// With prefix "manager." the filter takes "manager.broadcast.PLAYLIST_NOT_LOADED" and
			// "manager.broadcast.ERROR", so the prefix must end with its own separator.
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.ERROR");
			// Lets the filter match broadcasts carrying CATEGORY_DEFAULT, as all of this service's
			// own broadcasts do.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(this).registerReceiver(playlistManagerReceiver, filter);
		}
		try
		{
			loadIntent.send();
		}
		catch (PendingIntent.CanceledException e)
		{
			// A cancelled load intent can never answer, so the wait ends at once.
			cancelPendingPlay();
		}
	}

	private void cancelPendingPlay()
	{
		pendingPlayIntent = null;
		if (playlistManagerReceiver != null)
		{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
	}

	/** Called by a playlist manager, on its worker thread, with the playlist it has just loaded. */
	public static void onPlaylistLoaded(final Playlist loaded)
	{
		final AudioService service = runningService.get();
		if (service != null && loaded != null)
		{
			// Managers call from their worker thread; posting here moves all state access onto the
			// main thread.
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Intent waiting = service.pendingPlayIntent;
					// A playlist whose id differs from the waiting PLAY's is ignored, as is any
					// playlist when nothing is waiting.
					if (waiting != null && loaded.id != null && loaded.id.equals(waiting.getStringExtra(EXTRA_PLAYLIST_ID)))
					{
						// The wait is cleared and the playlist set before play(), so play() finds
						// a matching id and plays instead of deferring again.
						service.cancelPendingPlay();
						service.setPlaylist(loaded);
						service.play(waiting);
					}
				}
			});
		}
	}

	/**
	 * Called by a playlist manager, on its worker thread, with the playlist as it was before it
	 * was expanded. A service that holds that list without playing from it lets it go, so that
	 * screens hand it the expanded one.
	 */
	public static void onPlaylistExpanded(final Playlist oldPlaylist)
	{
		final AudioService service = runningService.get();
		if (service != null && oldPlaylist != null)
		{
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Compared by identity: only that exact old object is released, and only while
					// nothing is playing or paused.
					if (service.playlist == oldPlaylist && service.playbackState == PlaybackState.Stopped)
					{
						service.playlist = null;
					}
				}
			});
		}
	}

	//endregion

	//region State, notification and broadcasts

	void setPlaybackState(PlaybackState state)
	{
		playbackState = state;
	}

	void setNotificationText(String text)
	{
		notificationText = text;
	}

	/** Shows notificationText in the ongoing notification; it opens the playlist's screen. */
	void updateNotification()
	{
		// stop() sets the text to null, so this does nothing after a stop.
		if (notificationText == null)
		{
			return;
		}
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null)
		{
			// Runs on every update; creating a channel that already exists does not add a second
			// one.
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
				getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		// The icon follows the state: play while Playing, pause otherwise.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
			.setSmallIcon(playbackState == PlaybackState.Playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(notificationText)
			.setOngoing(true);
		if (playlist != null && playlist.ownerClassName != null)
		{
			Intent screen = new Intent().setClassName(this, playlist.ownerClassName);
			screen.putExtra("fromNotification", true);
			screen.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT updates a matching pending intent in place
			// rather than keeping stale extras.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		// Each update reposts under the same id, replacing the notification shown and keeping the
		// service in the foreground.
		startForeground(R.id.audio_notification, builder.build());
	}

	private void broadcastState()
	{
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, playbackState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		// Null while a single address plays or when nothing has been loaded yet.
		intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	//endregion

	//region Bound API

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/** The loaded track keeps playing; PLAY, SKIP and the others then work on this playlist. */
	public void setPlaylist(Playlist playlist)
	{
		// Neither the held repeatMode nor shuffleMode is copied into the new playlist; its own
		// modes apply.
		this.playlist = playlist;
		playlistActive = true;
	}

	/** An inactive playlist stops at the end of the loaded track instead of going on. */
	public void setPlaylistActive(boolean active)
	{
		playlistActive = active;
	}

	public void setResumePending(boolean pending)
	{
		resumePending = pending;
	}

	/** The loaded track, or null for none or for a single address. */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/** The TITLE the track was started with, else its own title, else its address; "" for none. */
	public String getTrackTitle()
	{
		// For example, a PLAY with TITLE "Intro" shows "Intro". Without it, a track titled "Track
		// 1" shows that title, and with an empty title the address itself is shown.
		if (trackTitle != null && trackTitle.length() > 0)
		{
			return trackTitle;
		}
		if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0)
		{
			return currentItem.title;
		}
		return currentSource != null ? currentSource : "";
	}

	/** The title of what plays, "" when nothing is loaded. */
	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	public PlaybackState getPlaybackState()
	{
		return playbackState;
	}

	public int getPlayerType()
	{
		return playerType;
	}

	public boolean isPlaying()
	{
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return playbackState == PlaybackState.Stopped;
	}

	public boolean isPreparing()
	{
		return playbackState == PlaybackState.Preparing;
	}

	/** A track or address is loaded, whatever its state. */
	public boolean hasTrack()
	{
		return currentSource != null;
	}

	/** The loaded source is prepared: its position and duration can be read. */
	public boolean isPrepared()
	{
		return player != null && player.isPrepared();
	}

	/** The loaded source comes over the network. */
	public boolean isStreaming()
	{
		return currentSource != null && currentSource.matches("(?i)^https?://.*");
	}

	/** The loaded source is a file on the device (a downloaded copy or a local track). */
	public boolean isPlayingDownloadedFile()
	{
		// currentSource holds the address even when a downloaded copy plays, hence the cache
		// lookup.
		return currentSource != null && (currentSource.startsWith("/") || currentSource.startsWith("file:")
			|| downloadedCopy(currentSource) != null);
	}

	/** The path of the address's downloaded copy in the screens' shared cache, or null. */
	private static String downloadedCopy(String source)
	{
		// Always the map registered as "audio_cache.dat", whichever cache file the starting screen
		// uses; null when none is registered.
		AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
		// A key without the downloaded flag gives null, even if a file name is recorded for it.
		return cache != null && cache.isDownloaded(source) ? cache.getFilePath(source) : null;
	}

	/** In milliseconds; -1 while nothing is prepared. */
	public int getCurrentPosition()
	{
		return player != null ? player.getCurrentPosition() : -1;
	}

	/** In milliseconds; -1 while nothing is prepared or for a live stream. */
	public int getDuration()
	{
		return player != null ? player.getDuration() : -1;
	}

	/** Moves the loaded track to the position, in milliseconds. */
	public void seekTo(int milliseconds)
	{
		if (player != null)
		{
			player.seekTo(milliseconds);
			// Broadcasts the requested position right away rather than waiting for the next tick.
			onTrackProgress(currentSource, milliseconds);
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		// The held playlist's mode wins; the field answers only when there is no playlist.
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		// The field keeps the mode for when no playlist is held; a held playlist receives it too.
		repeatMode = mode;
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		// No setter exists for shuffleMode, so without a playlist this is always SEQUENTIAL.
		return playlist != null ? playlist.shuffleMode : shuffleMode;
	}

	//endregion
}
