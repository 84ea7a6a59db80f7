/*
 * Central action and extra names for intents and broadcasts passed within the app. Most are the
 * running package name plus a suffix, so two apps built on this code do not receive each other's
 * broadcasts. The five names from EXTRAS to EXTRAS_CONTENT_VIDEO_URL have no prefix and are the
 * same in every app.
 */
package de.velbefen.android.generic.app;

public class Constants {
	/**
	 * Evaluated once, when the class first initialises, so GenericAppContext must already hold a
	 * context before any constant here is read; the result then stays fixed for the process.
	 */
	public static final String PACKAGE_NAME = GenericAppContext.context().getPackageName();
	
	/**
	 * Each constant is the package name, a dot and the suffix; for package a.b this one is
	 * "a.b.BROADCAST_REQUEST_FULLSCREEN".
	 */
	public static final String BROADCAST_REQUEST_FULLSCREEN = PACKAGE_NAME + ".BROADCAST_REQUEST_FULLSCREEN";
	public static final String BROADCAST_REQUEST_FULLSCREEN_INVALIDATE = PACKAGE_NAME + ".BROADCAST_REQUEST_FULLSCREEN_INVALIDATE";
	public static final String BROADCAST_REQUEST_FULLSCREEN_INVALIDATE_TO_UNKNOWN_ORIENTATION = PACKAGE_NAME + ".BROADCAST_REQUEST_FULLSCREEN_INVALIDATE_TO_UNKNOWN_ORIENTATION";
	public static final String BROADCAST_REQUEST_FULLSCREEN_ORIENTATION_CHANGED = PACKAGE_NAME + ".BROADCAST_REQUEST_FULLSCREEN_ORIENTATION_CHANGED";
	public static final String BROADCAST_REQUEST_FULLSCREEN_INVALIDATE_ORIENTATION_CHANGED = PACKAGE_NAME + ".BROADCAST_REQUEST_FULLSCREEN_INVALIDATE_ORIENTATION_CHANGED";
	public static final String BROADCAST_VIDEO_VIEW_RESIZED_TO_FULLSCREEN = PACKAGE_NAME + ".BROADCAST_VIDEO_VIEW_RESIZED_TO_FULLSCREEN";
	public static final String BROADCAST_VIDEO_VIEW_RESIZED_TO_NON_FULLSCREEN = PACKAGE_NAME + ".BROADCAST_VIDEO_VIEW_RESIZED_TO_NON_FULLSCREEN";

	/**
	 * Unlike the REQUEST names below, the VIDEO_STARTED to VIDEO_FINISHED group names video
	 * events, while the REQUEST_VIDEO group names requests.
	 */
	public static final String BROADCAST_VIDEO_REQUEST_INTERSTITIAL = PACKAGE_NAME + ".BROADCAST_VIDEO_REQUEST_INTERSTITIAL";

	public static final String BROADCAST_REQUEST_ORIENTATION_CHANGE = PACKAGE_NAME + ".BROADCAST_REQUEST_ORIENTATION_CHANGE";
	public static final String BROADCAST_ORIENTATION_CHANGED = PACKAGE_NAME + ".BROADCAST_ORIENTATION_CHANGED";
	
	public static final String BROADCAST_VIDEO_STARTED = PACKAGE_NAME + ".BROADCAST_VIDEO_STARTED";
	public static final String BROADCAST_VIDEO_PLAY_BUTTON_TAPPED = PACKAGE_NAME + ".BROADCAST_VIDEO_PLAY_BUTTON_TAPPED";
	public static final String BROADCAST_VIDEO_PAUSED = PACKAGE_NAME + ".BROADCAST_VIDEO_PAUSED";
	public static final String BROADCAST_VIDEO_RESUMED = PACKAGE_NAME + ".BROADCAST_VIDEO_RESUMED";
	public static final String BROADCAST_VIDEO_FINISHED = PACKAGE_NAME + ".BROADCAST_VIDEO_FINISHED";

	public static final String BROADCAST_REQUEST_VIDEO_START = PACKAGE_NAME + ".BROADCAST_REQUEST_VIDEO_START";
	public static final String BROADCAST_REQUEST_VIDEO_PAUSE = PACKAGE_NAME + ".BROADCAST_REQUEST_VIDEO_PAUSE";
	public static final String BROADCAST_REQUEST_VIDEO_STOP = PACKAGE_NAME + ".BROADCAST_REQUEST_VIDEO_STOP";

	public static final String BROADCAST_PERMISSIONS_ALLOWANCE_CHANGED = PACKAGE_NAME + ".BROADCAST_PERMISSIONS_ALLOWANCE_CHANGED";

	/**
	 * These two extra keys carry the package prefix, unlike the plain keys further down.
	 */
	public static final String EXTRAS_REQUEST_CODE = PACKAGE_NAME + ".EXTRAS_REQUEST_CODE";
	public static final String EXTRAS_RESULT = PACKAGE_NAME + ".EXTRAS_RESULT";

	public static final String BROADCAST_CONNECTION_READY = PACKAGE_NAME + ".BROADCAST_CONNECTION_READY";

	/**
	 * Plain keys, identical across apps; they only need to match between sender and receiver.
	 */
	public static final String EXTRAS = "extras";
	public static final String EXTRAS_VIDEO_TYPE = "extras_video_type";
	public static final String EXTRAS_LIST_POSITION = "extras_list_position";
	
	public static final String EXTRAS_AD_UNIT_PRE_ROLL = "EXTRAS_AD_UNIT_PRE_ROLL";
	public static final String EXTRAS_CONTENT_VIDEO_URL = "EXTRAS_CONTENT_VIDEO_URL";

	/**
	 * Declared from lowest to highest, so ordinal runs from 0 for ULTRA_LOW to 4 for ULTRA_HIGH;
	 * reordering or inserting values changes any compareTo or ordinal result.
	 */
	public enum Priority {
		ULTRA_LOW, LOW, NORMAL, HIGH, ULTRA_HIGH
	}	
}
