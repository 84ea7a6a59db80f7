/*
 * Receives broadcasts about the video view resizing to or from fullscreen and sends each to an
 * empty hook. The fullscreen case carries a list position that defaults to NOT_SET (-1).
 */
package de.velbefen.android.generic.ui.view.video.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.velbefen.android.generic.app.Constants;

public class FragmentReceiver extends AbstractVideoReceiver {

	@Override
	protected void onReceive(int requestedOrientation, Intent intent) {
		if (Constants.BROADCAST_VIDEO_VIEW_RESIZED_TO_FULLSCREEN.equals(intent.getAction())) {
			viewResizedToFullscreen(intent.getIntExtra(Constants.EXTRAS_LIST_POSITION, AbstractVideoReceiver.NOT_SET));
		} else if (Constants.BROADCAST_VIDEO_VIEW_RESIZED_TO_NON_FULLSCREEN.equals(intent.getAction())) {
			viewResizedToNonFullscreen();
		}
	}
	public void viewResizedToFullscreen(int videoViewPosition) {

	}
	public void viewResizedToNonFullscreen() {

	}

	/**
	 * Registers exactly the two actions onReceive handles; other intents never reach this
	 * receiver.
	 */
	@Override
	public void registerReceiver(Context context) {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.BROADCAST_VIDEO_VIEW_RESIZED_TO_FULLSCREEN);
		intentFilter.addAction(Constants.BROADCAST_VIDEO_VIEW_RESIZED_TO_NON_FULLSCREEN);
		context.registerReceiver(this, intentFilter);
		
	}


}
