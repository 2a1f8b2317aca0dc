/*
 * Plays soundboard clips as a service built on AudioService, mapping fixed action strings in start
 * intents to the inherited playback methods. The playback hooks are final and empty, so pause,
 * stop, progress and source changes cause no extra work here. Audio focus is requested as a
 * transient gain that lets other apps duck. On API 26 and later it uses one cached
 * AudioFocusRequest, and on older APIs it passes the raw focus constant. The shared focusState
 * field stops requests and abandons from repeating. A receiver registered in onCreate turns
 * audio-becoming-noisy broadcasts into a pause routed through onStartCommand.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	/**
	 * Built once by buildFocusRequest and then reused, so requesting and abandoning both hand
	 * audioFocusHelper the same object.
	 */
	protected AudioFocusRequest focusRequest=null;

	private BroadcastReceiver noisyReceiver=new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action=intent.getAction();
			// The system sends this broadcast when output is about to fall back to the device
			// speaker, for example when headphones are unplugged.
			if (action.equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY))
			{
				Intent serviceIntent=new Intent("com.ixratec.muhammadtahaaljunayd.soundboard.action.PAUSE", null, context, AudioService.class);
				serviceIntent.putExtra("com.ixratec.muhammadtahaaljunayd.extra.IGNORE_PAUSE_IF_STOPPED", true);
				// Calls the dispatcher directly on the receiver's thread instead of starting the
				// service, so the pause runs at once; flags and startId are not read there.
				onStartCommand(serviceIntent, 0, 0);
			}
		}
	};

	/**
	 * These callbacks are final, so subclasses cannot add behaviour to them.
	 */
	@Override
	protected final void onPlaybackPaused()
	{
	}

	@Override
	protected final void onPlaybackResumed()
	{
	}

	@Override
	protected final void onPlaybackStopped()
	{
	}

	@Override
	protected final void onPlaybackReleased()
	{
	}
	
	@Override
	protected final void onTrackProgress(String path, long progress)
	{
	}
	
	@Override
	protected final void onSourceChanged(String path)
	{
	}
	
	@Override
	final int getFocusGainType()
	{
		return AudioManager.AUDIOFOCUS_GAIN;
	}

	@Override
	final int getFocusLossType()
	{
		return -AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
	}

	@Override
	final AudioFocusRequest buildFocusRequest()
	{
		if (focusRequest == null)
		{
			// setWillPauseWhenDucked(true) tells the system this app pauses rather than being
			// lowered in volume. Delayed gain means a request can be granted later through the
			// listener instead of at once.
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
				.setAudioAttributes(getAudioAttributes())
				.setAcceptsDelayedFocusGain(true)
				.setWillPauseWhenDucked(true)
				.setOnAudioFocusChangeListener(audioFocusHelper)
				.build();
		}
		return focusRequest;
	}

	@Override
	final void requestAudioFocus()
	{
		// AudioFocusRequest exists only from API 26 on; below that the helper takes the focus type
		// directly.
		if (Build.VERSION.SDK_INT >= 26)
		{
			// Skips the call when focus is already held. focusState becomes Have only when the
			// helper reports success, so a refused request leaves it unchanged and the next call
			// tries again.
			if (focusState != FocusState.Have && audioFocusHelper != null)
			{
				if (audioFocusHelper.requestFocus(buildFocusRequest()))
				{
					focusState = FocusState.Have;
				}
			}
		}
		else
		{
			if (focusState != FocusState.Have && audioFocusHelper != null)
			{
				if (audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
				{
					focusState = FocusState.Have;
				}
			}
		}
	}

	@Override
	final void abandonAudioFocus()
	{
		if (Build.VERSION.SDK_INT >= 26)
		{
			// Releases focus only when it is held, and returns focusState to None only if the
			// helper reports that the release succeeded.
			if (focusState == FocusState.Have && audioFocusHelper != null)
			{
				if (audioFocusHelper.abandonFocus(buildFocusRequest()))
				{
					focusState = FocusState.None;
				}
			}
		}
		else
		{
			if (focusState == FocusState.Have && audioFocusHelper != null)
			{
				if (audioFocusHelper.abandonFocus())
				{
					focusState = FocusState.None;
				}
			}
		}
	}

	/**
	 * Each action string must match a case in onStartCommand, or intents built from it are
	 * ignored.
	 */
	@Override
	public final String getPlayAction()
	{
		return "com.ixratec.muhammadtahaaljunayd.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction()
	{
		return "com.ixratec.muhammadtahaaljunayd.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction()
	{
		return "com.ixratec.muhammadtahaaljunayd.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction()
	{
		return "com.ixratec.muhammadtahaaljunayd.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction()
	{
		return "com.ixratec.muhammadtahaaljunayd.soundboard.action.REWIND";
	}

	@Override
	final void play(Intent intent)
	{
		// A sound that is already playing restarts from the beginning
		if (playbackState == PlaybackState.Playing)
		if (player != null)
		if (player.supportsAction(PlayerWrapper.Action.SEEK_TO))
		{
			player.seekTo(0);
		}
		super.play(intent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Clients that bind get this service instance wrapped in a binder.
		return new ServiceBinder<SoundboardService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		try
		{
			// Registered on the application context and removed from the same context in
			// onDestroy. Any exception is swallowed, so a failed registration does not stop the
			// service from being created.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}
		catch (Exception e)
		{}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try
		{
			// Unregistering a receiver that was never registered throws IllegalArgumentException;
			// the empty catch absorbs that.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		}
		catch (Exception e)
		{}
	}

	@Override
	public void onPrepared(MediaPlayer player)
	{
		// Marks playback as playing as soon as the player finishes preparing, then shows "title
		// (playing)" in the notification.
		setPlaybackState(PlaybackState.Playing);
		setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		updateNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent, or an action that matches no case, does nothing but still returns the
		// flag below.
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.ixratec.muhammadtahaaljunayd.soundboard.action.PLAY".equals(action))
			{
				play(intent);
			}
			else if ("com.ixratec.muhammadtahaaljunayd.soundboard.action.PAUSE".equals(action))
			{
				pause(true);
			}
			else if ("com.ixratec.muhammadtahaaljunayd.soundboard.action.SKIP".equals(action))
			{
				skip();
			}
			else if ("com.ixratec.muhammadtahaaljunayd.soundboard.action.STOP".equals(action))
			{
				stop();
			}
			else if ("com.ixratec.muhammadtahaaljunayd.soundboard.action.REWIND".equals(action))
			{
				rewind();
			}
			else if ("com.ixratec.muhammadtahaaljunayd.soundboard.action.URL".equals(action))
			{
				playUrl(intent);
			}
			else if ("com.ixratec.muhammadtahaaljunayd.soundboard.action.PAUSE_IF_PLAYING".equals(action))
			{
				pauseIfPlaying();
			}
			else if ("com.ixratec.muhammadtahaaljunayd.soundboard.action.PLAY_IF_PAUSED".equals(action))
			{
				playIfPaused(intent);
			}
		}
		// START_NOT_STICKY keeps the system from recreating the service after it is killed unless
		// new start intents are pending.
		return START_NOT_STICKY;
	}
}
