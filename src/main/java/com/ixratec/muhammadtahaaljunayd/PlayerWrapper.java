/*
 * Wraps one MediaPlayer. Each prepare resets it, applies the audio attributes, sets the source and
 * prepares asynchronously. onPrepared then seeks, starts and only afterwards notifies the service.
 * The prepared flag guards every query, so position and duration read -1 and seeks are held back
 * until a source is ready.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The MediaPlayer AudioService plays through. A source is prepared asynchronously and starts as
 * soon as it is prepared, from the position asked for; the service's own listeners then hear of
 * it. A seek asked for before that is kept as the start position.
 */
public class PlayerWrapper implements MediaPlayer.OnPreparedListener
{
	/** What a caller may ask of the prepared source. */
	public enum Action
	{
		SEEK_TO
	}

	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private final MediaPlayer.OnPreparedListener preparedListener;
	private final AudioAttributes attributes;
	private boolean prepared = false;
	private int startAt = 0;

	PlayerWrapper(AudioAttributes attributes, MediaPlayer.OnPreparedListener preparedListener,
		MediaPlayer.OnCompletionListener completionListener, MediaPlayer.OnErrorListener errorListener)
	{
		this.preparedListener = preparedListener;
		this.attributes = attributes;
		// The wrapper listens itself so it can seek and start before the service's listener runs;
		// completion and errors go straight to the service.
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(completionListener);
		mediaPlayer.setOnErrorListener(errorListener);
	}

	/** Prepares a stream address or a file path and starts it at startAt milliseconds. */
	void prepare(String source, int startAt) throws IOException
	{
		// reset must come before setDataSource, since MediaPlayer accepts a new source only in its
		// idle state. It also clears the previous source's prepared flag.
		reset(startAt);
		mediaPlayer.setDataSource(source);
		mediaPlayer.prepareAsync();
	}

	/** Prepares a bundled asset and starts it at startAt milliseconds. */
	void prepare(AssetFileDescriptor asset, int startAt) throws IOException
	{
		reset(startAt);
		try
		{
			mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		}
		finally
		{
			// The descriptor is closed once the source is set, and also when setDataSource throws.
			asset.close();
		}
		mediaPlayer.prepareAsync();
	}

	private void reset(int startAt)
	{
		mediaPlayer.reset();
		mediaPlayer.setAudioAttributes(attributes);
		prepared = false;
		// Negative positions become 0, so a start of -500 plays from the beginning.
		this.startAt = startAt > 0 ? startAt : 0;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		// The seek follows setting prepared because supportsAction needs it. For a source without
		// a known length the stored start is dropped and playback begins where the stream does.
		if (startAt > 0 && supportsAction(Action.SEEK_TO))
		{
			mediaPlayer.seekTo(startAt);
		}
		startAt = 0;
		mediaPlayer.start();
		preparedListener.onPrepared(mp);
	}

	/** Seeking needs a prepared source with a known length, which a live stream lacks. */
	public boolean supportsAction(Action action)
	{
		return action == Action.SEEK_TO && prepared && mediaPlayer.getDuration() > 0;
	}

	public void seekTo(int milliseconds)
	{
		if (prepared)
		{
			// Once prepared, a seek on a source without a known length is ignored; before that,
			// the latest request replaces startAt.
			if (supportsAction(Action.SEEK_TO))
			{
				mediaPlayer.seekTo(milliseconds);
			}
		}
		else
		{
			startAt = milliseconds;
		}
	}

	void start()
	{
		mediaPlayer.start();
	}

	void pause()
	{
		mediaPlayer.pause();
	}

	void setVolume(float volume)
	{
		mediaPlayer.setVolume(volume, volume);
	}

	void release()
	{
		prepared = false;
		mediaPlayer.release();
	}

	boolean isPrepared()
	{
		return prepared;
	}

	boolean isPlaying()
	{
		return prepared && mediaPlayer.isPlaying();
	}

	/** -1 while nothing is prepared. */
	int getCurrentPosition()
	{
		return prepared ? mediaPlayer.getCurrentPosition() : -1;
	}

	/** -1 while nothing is prepared or the length is unknown. */
	int getDuration()
	{
		int duration = prepared ? mediaPlayer.getDuration() : -1;
		return duration > 0 ? duration : -1;
	}
}
