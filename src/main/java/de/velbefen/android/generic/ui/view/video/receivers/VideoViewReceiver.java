package de.velbefen.android.generic.ui.view.video.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import de.velbefen.android.generic.app.Constants;

public class VideoViewReceiver extends AbstractVideoReceiver {

	@Override
	protected final void onReceive(int requestedOrientation, Intent intent) {
		if (Constants.BROADCAST_REQUEST_FULLSCREEN_INVALIDATE_TO_UNKNOWN_ORIENTATION.equals(intent.getAction())) {
			fullscreenInvalidateToUnknownOrientation(intent.getExtras().getBundle(Constants.EXTRAS));
		} else if (Constants.BROADCAST_REQUEST_FULLSCREEN_ORIENTATION_CHANGED.equals(intent.getAction())) {
			fullscreenOrientationChanged(requestedOrientation,
					intent.getIntExtra(Constants.EXTRAS_LIST_POSITION,
							AbstractVideoReceiver.NOT_SET));
		} else if (Constants.BROADCAST_REQUEST_FULLSCREEN_INVALIDATE_ORIENTATION_CHANGED.equals(intent
				.getAction())) {
			fullscreenInvalidateOrientationChanged(requestedOrientation,
					intent.getExtras().getBundle(Constants.EXTRAS));
		} else if (Constants.BROADCAST_ORIENTATION_CHANGED.equals(intent.getAction())) {
			orientationChanged(requestedOrientation);
		} else if (Constants.BROADCAST_REQUEST_VIDEO_STOP.equals(intent.getAction())) {
			requestVideoStop();
		} else if (Constants.BROADCAST_REQUEST_VIDEO_PAUSE.equals(intent.getAction())) {
			requestVideoPause();
		} else if (Constants.BROADCAST_REQUEST_VIDEO_START.equals(intent.getAction())) {
			requestVideoStart();
		}
	}

	/**
	 * This method is invoked when some video view requests to be shown at
	 * fullscreen but data contained in {@link AbstractVideoReceiver#EXTRAS_REQUESTED_ORIENTATION} is not
	 * known.
	 */
	public void fullscreenInvalidateToUnknownOrientation(Bundle extras) {

	}

	/**
	 * This method is called when the orientation changed for a fullscreen video.
	 *
	 * @param requestedOrientation Even if this is not provided in intent, it can be still provided
	 *                             as in method {@link #orientationChanged(int)}.
	 */
	public void fullscreenOrientationChanged(int requestedOrientation, int videoViewPosition) {

	}

	/**
	 * This method is called when the orientation changed after fullscreen has been invalidated.
	 *
	 * @param requestedOrientation Even if this is not provided in intent, it can be still provided
	 *                             as in method {@link #orientationChanged(int)}.
	 */
	public void fullscreenInvalidateOrientationChanged(int requestedOrientation, Bundle extras) {

	}
	public void requestVideoPause() {

	}
	public void requestVideoStop() {

	}
	public void requestVideoStart() {
		
	}
	/**
	 * Called when the orientation changed, with the value of {@link #EXTRAS_REQUESTED_ORIENTATION}.
	 */
	public void orientationChanged(int requestedOrientation) {

	}


	@Override
	public void registerReceiver(Context context) {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.BROADCAST_REQUEST_FULLSCREEN_INVALIDATE_ORIENTATION_CHANGED);
		intentFilter.addAction(Constants.BROADCAST_REQUEST_FULLSCREEN_ORIENTATION_CHANGED);
		intentFilter.addAction(Constants.BROADCAST_REQUEST_FULLSCREEN_INVALIDATE_TO_UNKNOWN_ORIENTATION);

		intentFilter.addAction(Constants.BROADCAST_ORIENTATION_CHANGED);
		intentFilter.addAction(Constants.BROADCAST_REQUEST_VIDEO_STOP);
		intentFilter.addAction(Constants.BROADCAST_REQUEST_VIDEO_PAUSE);
		intentFilter.addAction(Constants.BROADCAST_REQUEST_VIDEO_START);
		context.registerReceiver(this, intentFilter);
	}

}
