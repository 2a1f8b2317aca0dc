/*
 * Wraps AudioManager's focus calls in two forms: request objects from API 26, and the
 * listener-based calls before it. Each result becomes a granted-or-not boolean. In both forms this
 * helper is the focus listener, and it forwards each change to AudioService unchanged.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks AudioManager for audio focus on AudioService's behalf and passes focus changes back to it.
 * Each call reports true only when AudioManager grants it at once.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
	private final AudioManager audioManager;
	private final AudioService service;

	AudioFocusHelper(Context context, AudioService service)
	{
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.service = service;
	}

	/** API 26 and later. */
	public boolean requestFocus(AudioFocusRequest request)
	{
		return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	/** Before API 26: focus of the given gain type on the music stream. */
	public boolean requestFocus(int focusGainType)
	{
		// Registers this helper as the listener, so abandonFocus() must be called on the same
		// instance to release it.
		return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusGainType) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	public boolean abandonFocus(AudioFocusRequest request)
	{
		return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	public boolean abandonFocus()
	{
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		// Positive values are gains and negative values are losses; AudioService tells them apart
		// by sign.
		service.onAudioFocusChange(focusChange);
	}
}
