package de.velbefen.android.generic.helpers;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and releases music-stream audio focus for one listener.
 */
public class AudioFocusHelper {

	private final AudioManager								mAM;
	private final AudioManager.OnAudioFocusChangeListener	onAudioFocusChangeListener;

	@SuppressWarnings("deprecation")
	public AudioFocusHelper(Context ctx, AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener) {
		mAM = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		this.onAudioFocusChangeListener = onAudioFocusChangeListener;
	}

	/** Requests audio focus. Returns whether request was successful or not. */
	public boolean requestFocus() {
		// Asks for lasting focus, not transient.
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.requestAudioFocus(onAudioFocusChangeListener,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
	}

	/** Abandons audio focus. Returns whether request was successful or not. */
	public boolean abandonFocus() {
		// Focus is released by listener instance, so it must be the same listener that requested
		// it.
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM
				.abandonAudioFocus(this.onAudioFocusChangeListener);
	}
}
