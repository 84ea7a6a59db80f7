package de.velbefen.android.generic.ui.view.video;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**
 * Converts between the Configuration.ORIENTATION_* values carried in the video broadcasts and the
 * ActivityInfo.SCREEN_ORIENTATION_* values an activity requests.
 */
public class OrientationChangedListener {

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
