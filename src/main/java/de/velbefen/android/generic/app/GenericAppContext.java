/*
 * Keeps the application Context in a static field and works out device, display, package and
 * preference facts from it on every call, so nothing here is cached except the device uid stored
 * in preferences. All methods except initialize, context and isAmazon read that field, so
 * initialize has to run before any of them.
 */
package de.velbefen.android.generic.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.util.UUID;

/**
 * Application-wide static context with device, display and app facts. initialize must run before
 * anything else uses it.
 */
public class GenericAppContext {

	private static final String PREFS_NAME = "generic_app_context";
	private static final String PREFS_DEVICE_UID = "device_uid";

	/**
	 * Set only by initialize. Each helper that reads it throws a NullPointerException if
	 * initialize has not run yet.
	 */
	protected static Context context;

	public static void initialize(Context c) {
		context = c;
	}

	public static Context context() {
		return context;
	}

	/**
	 * A phone has a smallest screen width below 600dp.
	 */
	public static boolean isPhone() {
		// smallestScreenWidthDp is the smaller of the two screen sides, so the answer does not
		// flip on rotation: 411dp gives a phone, 800dp does not.
		return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
	}

	public static boolean isLandscape() {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * True for a debuggable build.
	 */
	public static boolean isDev() {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean isAmazon() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isAutoRotationOn() {
		// A missing setting reads as 0, so auto-rotation then counts as off.
		return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
	}

	public static int dp2px(float dp) {
		// Rounds to the nearest pixel: 10.5dp at density 1.5 is 15.75, which becomes 16px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static Display getDisplay() {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	public static int getDisplayWidth() {
		Point size = new Point();
		// getSize gives the area the app can use, which can be smaller than getDisplayRealSize.
		getDisplay().getSize(size);
		return size.x;
	}

	public static int getDisplayHeight() {
		Point size = new Point();
		getDisplay().getSize(size);
		return size.y;
	}

	/**
	 * The physical screen size in px, including system bars.
	 */
	public static Point getDisplayRealSize() {
		Point size = new Point();
		// getRealSize exists only from API 17. Older devices get the usable size, which can leave
		// out the system bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			getDisplay().getRealSize(size);
		} else {
			getDisplay().getSize(size);
		}
		return size;
	}

	public static int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		// With resolveRefs true the theme attribute resolves to a dimension: 56dp at density 3
		// gives 168px. An unknown attribute yields 0.
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
		}
		return 0;
	}

	public static int getNotificationBarHeight() {
		return getAndroidDimension("status_bar_height");
	}

	public static int getNavigationBarHeight() {
		return getAndroidDimension("navigation_bar_height");
	}

	private static int getAndroidDimension(String name) {
		// getIdentifier returns 0 when the platform has no such dimen, so a missing bar gives 0
		// instead of an exception.
		int id = context.getResources().getIdentifier(name, "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	public static String getAppName() {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static String getAppVersion() {
		PackageInfo info = getPackageInfo();
		return info != null && info.versionName != null ? info.versionName : "";
	}

	public static int getAppVersionCode() {
		PackageInfo info = getPackageInfo();
		return info != null ? info.versionCode : 0;
	}

	private static PackageInfo getPackageInfo() {
		try {
			// Any failure, such as the package lookup throwing, becomes null. The two version
			// getters turn that into "" or 0.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A random id made on first use and kept in the app's preferences, so it stays the same until
	 * the app data is cleared.
	 */
	public static synchronized String getDeviceUid() {
		// Synchronized so that two threads can't each create and store a different uid. commit
		// writes before returning, so the next call reads the same value.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String uid = prefs.getString(PREFS_DEVICE_UID, null);
		if (uid == null) {
			uid = UUID.randomUUID().toString();
			prefs.edit().putString(PREFS_DEVICE_UID, uid).commit();
		}
		return uid;
	}
}
