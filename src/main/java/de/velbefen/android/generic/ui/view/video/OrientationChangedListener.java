package de.velbefen.android.generic.ui.view.video;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.OrientationEventListener;

import de.velbefen.android.generic.util.Log;
import de.velbefen.android.generic.videoOrientationActivityHelper.ActivityOrientationChangedListener;
import de.velbefen.android.generic.videoOrientationActivityHelper.VideoOrientationHandlerInterface;

/**
 * Follows the device rotation by its sensor and tells the VideoOrientationActivityHelper's handler
 * what to do: turning to landscape while a video plays takes it to fullscreen, turning back to
 * portrait leaves fullscreen, any other turn just rotates the activity. Also converts between the
 * Configuration.ORIENTATION_* values carried in the video broadcasts and the
 * ActivityInfo.SCREEN_ORIENTATION_* values an activity requests.
 */
public class OrientationChangedListener extends OrientationEventListener implements ActivityOrientationChangedListener {

	/**
	 * Degrees around 0/180 (portrait) and 90/270 (landscape) that count as that orientation; in
	 * between the last one stays.
	 */
	private static final int TOLERANCE = 30;

	private VideoOrientationHandlerInterface handler;
	private boolean isLandscape;
	private boolean isVideoInFullscreen;
	private boolean ignoreOrientationChange;
	private boolean isVideoPlaying;
	private int lastPlayedVideoViewPosition;

	public OrientationChangedListener(Context context) {
		super(context);
		isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	@Override
	public void onOrientationChanged(int degrees) {
		boolean landscape;
		if (degrees == ORIENTATION_UNKNOWN) {
			return;
		} else if (Math.abs(degrees % 180 - 90) <= TOLERANCE) {
			landscape = true;
		} else if (Math.abs(degrees % 180 - 90) >= 90 - TOLERANCE) {
			landscape = false;
		} else {
			return;
		}
		if (landscape == isLandscape) {
			return;
		}
		isLandscape = landscape;

		if (ignoreOrientationChange) {
			Log.debug("videoCycle - OrientationChangedListener - orientation change ignored, landscape: " + landscape);
			ignoreOrientationChange = false;
		} else if (handler == null) {
			return;
		} else if (landscape) {
			if (isVideoPlaying && !isVideoInFullscreen) {
				handler.videoToFullscreen(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				handler.orientationChanged(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
		} else {
			if (isVideoInFullscreen) {
				handler.videoLeaveFullscreen(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				isVideoInFullscreen = false;
			} else {
				handler.orientationChanged(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}

	@Override
	public void setVideoOrientationHandlerListener(VideoOrientationHandlerInterface listener) {
		handler = listener;
	}

	@Override
	public boolean isCurrentOrientationLandscape() {
		return isLandscape;
	}

	@Override
	public boolean isVideoInFullscreen() {
		return isVideoInFullscreen;
	}

	@Override
	public void setVideoInFullscreen(boolean isFullScreen) {
		isVideoInFullscreen = isFullScreen;
	}

	/**
	 * The next turn of the device is not handled: the activity already went where it leads.
	 */
	@Override
	public void setIgnoreOrientationChange() {
		ignoreOrientationChange = true;
	}

	@Override
	public boolean ignoreOrientationChange() {
		return ignoreOrientationChange;
	}

	/**
	 * A fullscreen video keeps the layout below it as it is.
	 */
	@Override
	public boolean shouldSwitchLayoutsAfterOrientationChange() {
		return !isVideoInFullscreen;
	}

	@Override
	public int getLastPlayedVideoViewPosition() {
		return lastPlayedVideoViewPosition;
	}

	/**
	 * A finished video has left fullscreen by itself.
	 */
	@Override
	public void videoHasFinished() {
		isVideoPlaying = false;
		isVideoInFullscreen = false;
	}

	@Override
	public void videoHasStarted(int position) {
		setVideoIsPlaying(true, position);
	}

	@Override
	public void setVideoIsPlaying(boolean val, int position) {
		isVideoPlaying = val;
		lastPlayedVideoViewPosition = position;
	}

	public static int configurationOrientationToActivityOrientation(int orientation) {
		switch (orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			case Configuration.ORIENTATION_PORTRAIT:
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			default:
				return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
	}

	public static int activityOrientationToConfigurationOrientation(int orientation) {
		switch (orientation) {
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
			case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
				return Configuration.ORIENTATION_LANDSCAPE;
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
			case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
				return Configuration.ORIENTATION_PORTRAIT;
			default:
				return Configuration.ORIENTATION_UNDEFINED;
		}
	}
}
