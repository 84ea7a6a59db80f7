/*
 * Receives fullscreen, orientation, playback-state and interstitial broadcasts and sends each
 * action to its own hook, all empty here for subclasses to override. List-position extras fall
 * back to NOT_SET (-1) when absent.
 */
package de.velbefen.android.generic.ui.view.video.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import de.velbefen.android.generic.app.Constants;

public class ActivityReceiver extends AbstractVideoReceiver {

	@Override
	protected void onReceive(int requestedOrientation, Intent intent) {
		// Comparing with the constant first means an intent with a null action matches no branch
		// and is ignored.
		if (Constants.BROADCAST_REQUEST_FULLSCREEN.equals(intent.getAction())) {
			fullscreen(requestedOrientation);
		} else if (Constants.BROADCAST_REQUEST_FULLSCREEN_INVALIDATE.equals(intent.getAction())) {
			// getBundleExtra returns null when the intent has no such bundle, so hooks may get
			// null extras.
			fullscreenInvalidate(requestedOrientation, intent.getBundleExtra(Constants.EXTRAS));
		} else if (Constants.BROADCAST_VIDEO_STARTED.equals(intent.getAction())) {
			started(intent.getIntExtra(Constants.EXTRAS_LIST_POSITION, AbstractVideoReceiver.NOT_SET));
		} else if (Constants.BROADCAST_VIDEO_PLAY_BUTTON_TAPPED.equals(intent.getAction())) {
			startButtonTapped(intent.getIntExtra(Constants.EXTRAS_LIST_POSITION, AbstractVideoReceiver.NOT_SET));
		} else if (Constants.BROADCAST_VIDEO_PAUSED.equals(intent.getAction())) {
			paused(intent.getIntExtra(Constants.EXTRAS_LIST_POSITION, AbstractVideoReceiver.NOT_SET));
		} else if (Constants.BROADCAST_REQUEST_ORIENTATION_CHANGE.equals(intent.getAction())) {
			requestOrientationChange(requestedOrientation);
		} else if (Constants.BROADCAST_VIDEO_RESUMED.equals(intent.getAction())) {
			resumed(intent.getIntExtra(Constants.EXTRAS_LIST_POSITION, AbstractVideoReceiver.NOT_SET),
					intent.getBundleExtra(Constants.EXTRAS));
		} else if (Constants.BROADCAST_VIDEO_FINISHED.equals(intent.getAction())) {
			finished();
		} else if (Constants.BROADCAST_VIDEO_REQUEST_INTERSTITIAL.equals(intent.getAction())) {
			// Both strings are null when the extras are absent.
			requestInterstitial(intent.getStringExtra(Constants.EXTRAS_CONTENT_VIDEO_URL),
					intent.getStringExtra(Constants.EXTRAS_AD_UNIT_PRE_ROLL));
		}
	}
	/**
	 * This hook and every one below do nothing here; a subclass overrides only those it needs.
	 */
	public void fullscreen(int requestedOrientation) {

	}

	public void fullscreenInvalidate(int requestedOrientation, Bundle extras) {

	}
	public void requestOrientationChange(int requestedOrientation) {

	}
	public void started(int videoViewPosition) {

	}
	public void startButtonTapped(int videoViewPosition) {

	}
	public void paused(int videoViewPosition) {
		
	}
	public void resumed(int videoViewPosition, Bundle extras) {
		
	}

	public void finished() {

	}
	public void requestInterstitial(String contentVideoUrl, String adUnit) {
		
	}
	/**
	 * The filter holds the same nine actions that onReceive dispatches. Registration uses the
	 * given context, and unregistering is left to the caller.
	 */
	@Override
	public void registerReceiver(Context context) {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.BROADCAST_REQUEST_FULLSCREEN);
		intentFilter.addAction(Constants.BROADCAST_REQUEST_FULLSCREEN_INVALIDATE);
		intentFilter.addAction(Constants.BROADCAST_REQUEST_ORIENTATION_CHANGE);

		intentFilter.addAction(Constants.BROADCAST_VIDEO_PAUSED);
		intentFilter.addAction(Constants.BROADCAST_VIDEO_STARTED);
		intentFilter.addAction(Constants.BROADCAST_VIDEO_RESUMED);
		intentFilter.addAction(Constants.BROADCAST_VIDEO_FINISHED);
		intentFilter.addAction(Constants.BROADCAST_VIDEO_REQUEST_INTERSTITIAL);
		intentFilter.addAction(Constants.BROADCAST_VIDEO_PLAY_BUTTON_TAPPED);
		context.registerReceiver(this, intentFilter);
	}
}
