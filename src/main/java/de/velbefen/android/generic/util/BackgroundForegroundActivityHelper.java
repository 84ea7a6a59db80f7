package de.velbefen.android.generic.util;

/**
 * Counts started activities to tell when the app comes to the foreground or goes to the
 * background. Call from onStart and onStop of every activity.
 */
public final class BackgroundForegroundActivityHelper {

	private static int startedActivities;

	private BackgroundForegroundActivityHelper() {
	}

	/**
	 * @return true if the app has just come to the foreground (count went from 0 to 1)
	 */
	public static synchronized boolean onActivityStart() {
		startedActivities++;
		return startedActivities == 1;
	}

	/**
	 * @return true if the app has just gone to the background (count reached 0)
	 */
	public static synchronized boolean onActivityStop() {
		if (startedActivities > 0) {
			startedActivities--;
		}
		return startedActivities == 0;
	}
}
