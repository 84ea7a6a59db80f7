/*
 * Links an Activity to video playback and screen orientation in both directions. Broadcasts from
 * the player arrive through an ActivityReceiver, which rotates the screen, enters or leaves
 * fullscreen, updates the ActivityOrientationChangedListener and calls the activity's VAH hooks.
 * Rotations reported by the listener come back through a VideoOrientationHandlerInterface and are
 * broadcast to the player again. Every rotation on either path goes through requestOrientation.
 * setOnOrientationChangedListener must run before any broadcast arrives or pauseVideoPlayback is
 * called, because both paths dereference the listener without a null check.
 */
package de.velbefen.android.generic.videoOrientationActivityHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import de.velbefen.android.generic.app.GenericAppContext;
import de.velbefen.android.generic.ui.view.video.OrientationChangedListener;
import de.velbefen.android.generic.ui.view.video.receivers.ActivityReceiver;
import de.velbefen.android.generic.util.IntentUtil;
import de.velbefen.android.generic.util.Log;

/**
 * The intersection bound lets the helper call Activity methods such as setRequestedOrientation and
 * also the VAH callback hooks on the same object.
 */
public class VideoOrientationActivityHelper<T extends Activity & VideoOrientationActivityHelperInterface> {

	/**
	 * Registered in activityOnStart and unregistered in activityOnStop, so the two calls must stay
	 * paired.
	 */
	private ActivityReceiver broadcastReceiver;

	/**
	 * The last orientation passed on to the activity; requestOrientation compares against it so
	 * that repeated identical requests are skipped.
	 */
	private int lastRequestedOrientation = -1;

	/**
	 * Stays null until setOnOrientationChangedListener runs; almost every method here dereferences
	 * it.
	 */
	private ActivityOrientationChangedListener orientationChangedListener;

	protected final T activity;

	/**
	 * Set by pauseVideoPlayback when a pause happens in fullscreen; only
	 * setIsPausedOnVideoFullScreen clears it.
	 */
	private boolean isPausedOnVideoFullScreen;

	protected boolean isVideoPlaying;

	public VideoOrientationActivityHelper (T activity) {
		this.activity = activity;
		// Each callback below converts incoming configuration orientations to activity
		// orientations before acting on them.
		broadcastReceiver = new ActivityReceiver() {
			@Override
			public void fullscreen(int requestedOrientation) {
				Log.debug("videoCycle - MainActivity (ActivityReceiver) - broadcast received - fullscreen(), orientation: " + requestedOrientation);
				int activityOrientation = OrientationChangedListener.configurationOrientationToActivityOrientation(requestedOrientation);
				videoToFullscreen(activityOrientation);

				// Here the ignore flag is set after the fullscreen rotation is requested;
				// fullscreenInvalidate sets it before leaving fullscreen.
				orientationChangedListener.setIgnoreOrientationChange();
				Log.debug("videoCycle - MainActivity (ActivityReceiver) - broadcast send - fullscreenOrientationChanged, orientation:" + requestedOrientation);
				// The player gets back the original configuration orientation, not the converted
				// value, together with the listener's last played position.
				IntentUtil.broadcastRequestFullscreenOrientationChanged(activity, requestedOrientation, orientationChangedListener.getLastPlayedVideoViewPosition());
			}

			@Override
			public void fullscreenInvalidate(int requestedOrientation, Bundle extras) {
				Log.debug("videoCycle - MainActivity (ActivityReceiver) - broadcast received - fullscreenInvalidate(), orientation: " + requestedOrientation);
				int activityOrientation = OrientationChangedListener.configurationOrientationToActivityOrientation(requestedOrientation);
				orientationChangedListener.setIgnoreOrientationChange();
				videoLeaveFullscreen(activityOrientation);
				Log.debug("videoCycle - MainActivity (ActivityReceiver) - broadcast send - fullscreenInvalidateOrientationChanged, orientation:" + requestedOrientation);
				IntentUtil.broadcastRequestFullscreenInvalidateOrientationChanged(activity, requestedOrientation, extras);
			}
			@Override
			public void started(int videoViewPosition) {
				Log.debug("videoCycle - MainActivity (ActivityReceiver) - broadcast received - started()");
				orientationChangedListener.videoHasStarted(videoViewPosition);
			}
			@Override
			public void requestInterstitial(String contentVideoUrl, String adUnit) {
				Log.debug("videoCycle - MainActivity (ActivityReceiver) - broadcast received - requestInterstitial(), iden: " + (System.identityHashCode(this)));
				// The outer-class qualifier is required because this anonymous class has its own
				// requestInterstitial, and an unqualified call would recurse into it.
				VideoOrientationActivityHelper.this.requestInterstitial(contentVideoUrl, adUnit);
			}
			@Override
			public void requestOrientationChange(int requestedOrientation) {
				int activityOrientation = OrientationChangedListener.configurationOrientationToActivityOrientation(requestedOrientation);
				Log.debug("videoCycle - MainActivity (ActivityReceiver) - broadcast received - requestOrientationChange(), orientation:" + activityOrientation);
				requestOrientation(activityOrientation);
			}
			@Override
			public void paused(int videoViewPosition) {
				Log.debug("videoCycle - MainActivity (ActivityReceiver) - broadcast received - paused()");
				orientationChangedListener.setVideoIsPlaying(false, videoViewPosition);
				// Kept alongside the listener's state so the activity can read playback state
				// through isVideoPlaying without going through the listener.
				isVideoPlaying = false;
			}

			@Override
			public void resumed(int videoViewPosition, Bundle extras) {
				Log.debug("videoCycle - MainActivity (ActivityReceiver) - broadcast received 0 - resumed()");

				// The activity hook runs before the playing state is updated, so during the hook
				// both flags still hold their pre-resume values.
				activity.VAHOnResumed(videoViewPosition, extras);

				Log.debug("videoCycle - MainActivity (ActivityReceiver) - broadcast received 1 - resumed()");
				orientationChangedListener.setVideoIsPlaying(true, videoViewPosition);
				isVideoPlaying = true;
			}

			@Override
			public void finished() {
				Log.debug("videoCycle - MainActivity (ActivityReceiver) - broadcast received - finished()");
				orientationChangedListener.videoHasFinished();
				isVideoPlaying = false;
			}

			@Override
			public void startButtonTapped(int videoViewPosition) {
				Log.debug("videoCycle - MainActivity (ActivityReceiver) - broadcast received - startButtonTapped()");
				orientationChangedListener.setVideoIsPlaying(true, videoViewPosition);
				activity.VAHOnVideoPlayButtonTapped();
			}
		};
	}

	public void activityOnStart () {
		broadcastReceiver.registerReceiver(activity);
	}

	public void activityOnPause () {
		pauseVideoPlayback();
	}

	public void activityOnStop () {
		activity.unregisterReceiver(broadcastReceiver);
	}

	public void setOnOrientationChangedListener (ActivityOrientationChangedListener listener) {
		orientationChangedListener = listener;
		// This handler is the way back from the listener: rotations it detects are applied here
		// and broadcast to the player.
		orientationChangedListener.setVideoOrientationHandlerListener(new VideoOrientationHandlerInterface() {
			@Override
			public void videoToFullscreen(int requestedOrientation) {
				// When auto rotation is off, each handler method returns early, so nothing is
				// rotated, broadcast or passed to the activity.
				if (! GenericAppContext.isAutoRotationOn()) {
					Log.warn("videoCycle - MainActivity - orientationListener - Auto rotation is off, no rotation for you.");
					return;
				}

				Log.debug("videoCycle - MainActivity - orientationListener - broadcast send - broadcastRequestFullscreenOrientationChanged");

				// The outer method is called with -1, which picks sensor landscape, so
				// requestedOrientation only reaches the activity hook below; the qualifier avoids
				// recursing into this handler's own videoToFullscreen.
				VideoOrientationActivityHelper.this.videoToFullscreen(-1);
				IntentUtil.broadcastRequestFullscreenOrientationChanged(activity, ActivityInfo.SCREEN_ORIENTATION_USER, orientationChangedListener.getLastPlayedVideoViewPosition());

				activity.VAHOrientationChangeListenerVideoToFullscreen(requestedOrientation);
			}

			@Override
			public void videoLeaveFullscreen(int requestedOrientation) {
				if (! GenericAppContext.isAutoRotationOn()) {
					Log.warn("videoCycle - MainActivity - orientationListener - Auto rotation is off, no rotation for you.");
					return;
				}

				Log.debug("videoCycle - MainActivity - orientationListener - broadcast send - broadcastRequestFullscreenInvalidateOrientationChanged");
				VideoOrientationActivityHelper.this.videoLeaveFullscreen(requestedOrientation);
				// The player is always told portrait, whatever orientation was requested.
				IntentUtil.broadcastRequestFullscreenInvalidateOrientationChanged(activity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

				activity.VAHOrientationChangeListenerVideoLeaveFullscreen(requestedOrientation);
			}

			@Override
			public void orientationChanged(int requestedOrientation) {
				if (! GenericAppContext.isAutoRotationOn()) {
					Log.warn("videoCycle - MainActivity - orientationListener - Auto rotation is off, no rotation for you.");
					return;
				}

				// This goes through the handler's own setRequestedOrientation, which repeats the
				// auto-rotation check before calling requestOrientation.
				setRequestedOrientation(requestedOrientation);

				// Converts back to a configuration orientation, the reverse of the conversion done
				// in the receiver callbacks.
				int receiverOrientation = OrientationChangedListener.activityOrientationToConfigurationOrientation(requestedOrientation);
				Log.debug("videoCycle - MainActivity - orientationListener - broadcast send - broadcastRequestOrientationChange, requestedOrientation: " + receiverOrientation);
				IntentUtil.broadcastOrientationChanged(activity, receiverOrientation);
				activity.VAHOrientationChangeListenerOrientationChanged(requestedOrientation);
			}

			@Override
			public void setRequestedOrientation(int requestedOrientation) {
				if (! GenericAppContext.isAutoRotationOn()) {
					Log.warn("videoCycle - MainActivity - orientationListener - Auto rotation is off, no rotation for you.");
					return;
				}

				VideoOrientationActivityHelper.this.requestOrientation(requestedOrientation);
			}
		});
		// Enabled only after the handler is attached, so the listener always has a handler to
		// call.
		orientationChangedListener.enable();
	}

	/**
	 * Does nothing here; a subclass overrides it to handle the interstitial requests that the
	 * receiver forwards.
	 */
	protected void requestInterstitial(String contentVideoUrl, String adUnit) {
	}



	protected void requestOrientation(int requestedOrientation) {

		Log.verbose("broadcast - MainActivity - setRequestedOrientation() 0, orientation: " + requestedOrientation);

		// Example: lastRequestedOrientation starts at -1, so a first SENSOR_LANDSCAPE request is
		// stored and applied, and an identical second one is skipped. A first request of -1 itself
		// is also skipped.
		if (requestedOrientation != this.lastRequestedOrientation) {
			Log.debug("broadcast - MainActivity - setRequestedOrientation() 1, orientation: " + requestedOrientation);
			this.lastRequestedOrientation = requestedOrientation;

			activity.setRequestedOrientation(requestedOrientation);
		}
	}


	public void pauseVideoPlayback() {
		Log.debug("videoCycle - MainActivity - broadcast sent - pauseVideoPlayback()");
		IntentUtil.broadcastRequestVideoPause(activity);
		// Marks playback as stopped right away at the last known position rather than waiting for
		// the player's paused broadcast.
		orientationChangedListener.setVideoIsPlaying(false, orientationChangedListener.getLastPlayedVideoViewPosition());

		if (orientationChangedListener.isVideoInFullscreen()) {
			Log.debug("videoCycle - MainActivity - pauseVideoPlayback(), is in fullscreen.");

			// The ignore flag is also set, so the listener can tell that a coming rotation belongs
			// to the pause and not to a user turn.
			this.isPausedOnVideoFullScreen = true;
			orientationChangedListener.setIgnoreOrientationChange();
		} else {
			Log.debug("videoCycle - MainActivity - pauseVideoPlayback(), video is not in fullscreen, do nothing.");
		}
	}

	public void stopVideoPlayback() {
		IntentUtil.broadcastRequestVideoStop(activity);
	}

	/**
	 * Switches the video to fullscreen unless it is already there.
	 * An orientation of -1 requests sensor landscape.
	 */
	@SuppressLint("NewApi")
	protected void videoToFullscreen(int requestedOrientation) {
		// Repeat calls while already in fullscreen neither rotate again nor call the activity hook
		// again.
		Log.debug("videoCycle - MainActivity - videoToFullscreen()");

		if (!orientationChangedListener.isVideoInFullscreen()) {
			Log.debug("videoCycle - MainActivity - videoToFullscreen() - video not in fullscreen, go there.");

			requestOrientation(requestedOrientation == -1 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : requestedOrientation);
			orientationChangedListener.setVideoInFullscreen(true);
			activity.VAHOnVideoToFullScreen();

		} else {
			Log.debug("videoCycle - MainActivity - videoToFullscreen() - video in fullscreen already, do nothing.");
		}
	}

	protected void videoLeaveFullscreen(int requestedOrientation) {
		Log.debug("videoCycle - MainActivity - videoLeaveFullscreen(), requestedOrientation: " + requestedOrientation);
		// Both conditions must hold: the listener must report fullscreen and the activity must
		// allow leaving it. Unlike videoToFullscreen, this method does not change the listener's
		// fullscreen flag.
		if (orientationChangedListener.isVideoInFullscreen() && activity.VAHCanLeaveFullScreen()) {
			Log.debug("videoCycle - MainActivity - videoLeaveFullscreen(), video in fullscreen and interstitial not in progress, leave the fullscreen.");
			requestOrientation(requestedOrientation);
			activity.VAHOnVideoLeavesFullscreen();
		} else {
			Log.debug("videoCycle - MainActivity - videoLeaveFullscreen(), video not in fullscreen or interstitial in progress, so do not leave fullscreen.");
		}
	}

	/**
	 * These accessors delegate to the listener, so the listener, not this helper, owns fullscreen
	 * and ignore state.
	 */
	public boolean isCurrentOrientationLandscape() {
		return orientationChangedListener.isCurrentOrientationLandscape();
	}

	public void setIsVideoInFullScreen(boolean val) {
		orientationChangedListener.setVideoInFullscreen(val);
	}

	public boolean isVideoInFullscreen() {
		return orientationChangedListener.isVideoInFullscreen();
	}

	public void ignoreOrientationChange() {
		orientationChangedListener.setIgnoreOrientationChange();
	}

	public boolean isOrientationChangeIgnored() {
		return orientationChangedListener.ignoreOrientationChange();
	}

	public boolean shouldSwitchLayoutsAfterOrientationChange() {
		return orientationChangedListener.shouldSwitchLayoutsAfterOrientationChange();
	}

	public boolean isPausedOnVideoFullScreen() {
		return isPausedOnVideoFullScreen;
	}

	public void setIsPausedOnVideoFullScreen(boolean val) {
		this.isPausedOnVideoFullScreen = val;
	}

	/**
	 * Affects only the helper's own flag; the listener's playing state is not changed.
	 */
	public void setIsVideoPlaying (boolean val) {
		isVideoPlaying = val;
	}

	public boolean isVideoPlaying () {
		return isVideoPlaying;
	}
}
