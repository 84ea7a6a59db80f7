package de.velbefen.android.generic.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import de.velbefen.android.generic.R;
import de.velbefen.android.generic.app.Constants;
import de.velbefen.android.generic.ui.view.video.receivers.AbstractVideoReceiver;

/**
 * A {@link Intent} utilty class for general used Intents as well as broadcasts
 */
public class IntentUtil {

	/**
	 * Fetch Video Intent for given Urls, android mediaplayer can handle
	 * @param context
	 * @param url
	 */
	public static void video(Context context, String url) {
		Intent mediaPlayer = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
		// setDataAndType keeps both values, because setData and setType each clear the other. The
		// URI set by the constructor is replaced by the same parsed URI.
		mediaPlayer.setDataAndType(Uri.parse(url), "video/mp4");
		// A chooser is shown every time, even if a default player is set.
		context.startActivity(Intent.createChooser(mediaPlayer, context.getResources().getText(R.string.video_playback_fallback_2_3)));
	}

	public static void mail(Context context, String[] adressList, String subject, String body, String title) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		// EXTRA_EMAIL expects a String array, so the address list is passed as is.
		intent.putExtra(Intent.EXTRA_EMAIL, adressList);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		context.startActivity(Intent.createChooser(intent, title));
	}

	public static void pdf(Context context, Uri uri, String descriptionText) {
		Intent pdfIntent = new Intent(Intent.ACTION_VIEW, uri);
		pdfIntent.setDataAndType(uri, "application/pdf"); // mimetype set
		context.startActivity(Intent.createChooser(pdfIntent, descriptionText));
	}

	public static void market(Context context, String packageName) {
		try {
			// The market scheme needs an installed store app. Without one, the web URL is tried
			// instead, and a failure there propagates to the caller.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException anfe) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	public static void browser(Context context, String url, String descriptionText) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(Uri.parse(url));
		context.startActivity(Intent.createChooser(browserIntent, descriptionText));
	}

	public static void desktop(Context context) {
		Intent desktopIntent = new Intent(Intent.ACTION_MAIN);
		desktopIntent.addCategory(Intent.CATEGORY_HOME);
		// NEW_TASK lets this start from a non-Activity context, such as a service or the
		// application context.
		desktopIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(desktopIntent);
	}

	public static void googlePlay(Context context, String bundleId) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Unlike market(), there is no web fallback: if nothing handles the scheme,
		// ActivityNotFoundException reaches the caller.
		intent.setData(Uri.parse("market://details?id=" + bundleId));
		context.startActivity(intent);
	}

	public static void showSystemApplicationSettings(Context context) {
		Uri packageURI = Uri.parse("package:" + context.getPackageName());
		Intent intentSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);

		// No NEW_TASK flag is set here, so the context should be an Activity. appSettings sets the
		// flag.
		context.startActivity(intentSettings);
	}

	// RESTART APP
	public static void restartApp(Activity activity) {
		PackageManager mPackageManager = activity.getPackageManager();
		Intent mStartActivity = mPackageManager.getLaunchIntentForPackage(activity.getPackageName());
		// Reusing this request code with FLAG_CANCEL_CURRENT replaces any restart intent still
		// pending from an earlier call.
		int mPendingIntentId = 123456;
		PendingIntent mPendingIntent = PendingIntent.getActivity(activity, mPendingIntentId, mStartActivity,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// RTC uses wall-clock time and does not wake the device. The launch fires about 300 ms
		// after the activities are finished.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 300, mPendingIntent);
		// finishAffinity, which closes every activity of this task, exists only from Jelly Bean
		// on. Below it, only this activity is finished.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			activity.finishAffinity();
		}
		activity.finish();
	}

	public static void appSettings(Activity activity) {
		Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + activity.getPackageName()));
		myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
		// NEW_TASK opens the settings screen in its own task rather than on this activity's stack.
		myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(myAppSettings);
	}

	/*
	 * Broadcasts
	 */
	/**
	 * Broadcast requesting to set the fullscreen flag under the specified requested orientation
	 * @param context
	 * @param requestedOrientation
	 */
	public static void broadcastRequestFullscreen(final Context context, int requestedOrientation) {
		Intent intent = new Intent(Constants.BROADCAST_REQUEST_FULLSCREEN);
		intent.putExtra(AbstractVideoReceiver.EXTRAS_REQUESTED_ORIENTATION, requestedOrientation);
		// Delivery is asynchronous, so this returns before any receiver runs.
		context.sendBroadcast(intent);
	}

	/**
	 * Broadcast telling that the video player view has bean resized since the media player has started
	 * @param context
	 * @param listPosition
	 */
	public static void broadcastVideoViewResizedToFullscreen(final Context context, int listPosition) {
		Intent intent = new Intent(Constants.BROADCAST_VIDEO_VIEW_RESIZED_TO_FULLSCREEN);
		intent.putExtra(Constants.EXTRAS_LIST_POSITION, listPosition);
		context.sendBroadcast(intent);
	}

	/**
	 * Broadcast telling that the video player view has bean resized to its original non fullscreen size since the media player has started
	 * @param context
	 */
	public static void broadcastVideoViewResizedToNonFullscreen(final Context context) {
		Intent intent = new Intent(Constants.BROADCAST_VIDEO_VIEW_RESIZED_TO_NON_FULLSCREEN);
		context.sendBroadcast(intent);
	}

	/**
	 * Broadcast requesting an orientation setting under requested orientation
	 * @param context
	 * @param requestedOrientation
	 */
	public static void broadcastRequestOrientationChange(final Context context, int requestedOrientation) {
		Intent intent = new Intent(Constants.BROADCAST_REQUEST_ORIENTATION_CHANGE);
		intent.putExtra(AbstractVideoReceiver.EXTRAS_REQUESTED_ORIENTATION, requestedOrientation);
		context.sendBroadcast(intent);
	}

	/**
	 * Broadcast telling that orientation has been changed under requested orientation
	 * @param context
	 * @param requestedOrientation
	 */
	public static void broadcastOrientationChanged(final Context context, int requestedOrientation) {
		Intent intent = new Intent(Constants.BROADCAST_ORIENTATION_CHANGED);
		intent.putExtra(AbstractVideoReceiver.EXTRAS_REQUESTED_ORIENTATION, requestedOrientation);
		context.sendBroadcast(intent);
	}

	public static void broadcastVideoRequestInterstitial(final Context context, String contentVideoUrl, String adUnitPreRoll) {
		Intent intent = new Intent(Constants.BROADCAST_VIDEO_REQUEST_INTERSTITIAL);
		intent.putExtra(Constants.EXTRAS_CONTENT_VIDEO_URL, contentVideoUrl);
		intent.putExtra(Constants.EXTRAS_AD_UNIT_PRE_ROLL, adUnitPreRoll);
		context.sendBroadcast(intent);
	}

	public static void broadcastRequestFullscreenInvalidate(final Context context, int requestedOrientation) {
		// Delegates with a null bundle, so the intent carries no "extras" entry at all.
		broadcastRequestFullscreenInvalidate(context, requestedOrientation, null);
	}

	/**
	 * Broadcast telling to invalidate fullscreen while requesting the given orientation
	 * @param context
	 * @param requestedOrientation
	 * @param bundle optional extra bundle which will be available as {@link BroadcastReceiver} receiving the intent
	 */
	public static void broadcastRequestFullscreenInvalidate(final Context context, int requestedOrientation, Bundle bundle) {
		Intent intent = new Intent(Constants.BROADCAST_REQUEST_FULLSCREEN_INVALIDATE);
		intent.putExtra(AbstractVideoReceiver.EXTRAS_REQUESTED_ORIENTATION, requestedOrientation);
		// The "extras" key is added only for a non-null bundle, so receivers must expect it to be
		// absent.
		if (bundle != null) {
			intent.putExtra(Constants.EXTRAS, bundle);
		}
		context.sendBroadcast(intent);
	}

	/**
	 * Broadcast telling to invalidate fullscreen while requesting the given orientation
	 * @param context
	 * @param bundle optional extra bundle which will be available as {@link BroadcastReceiver} receiving the intent
	 */
	public static void broadcastRequestFullscreenInvalidateToUnknownOrientation(final Context context, Bundle bundle) {
		Intent intent = new Intent(Constants.BROADCAST_REQUEST_FULLSCREEN_INVALIDATE_TO_UNKNOWN_ORIENTATION);
		// No orientation extra is sent here, only the optional bundle.
		if (bundle != null) {
			intent.putExtra(Constants.EXTRAS, bundle);
		}
		context.sendBroadcast(intent);
	}

	/**
	 * Broadcast telling that fullscreen video playback has been started by user
	 * @param context
	 * @param requestedOrientation
	 * @param videoViewPosition
	 */
	public static void broadcastRequestFullscreenOrientationChanged(final Context context, int requestedOrientation, int videoViewPosition) {
		// Carries both the orientation and the list position, unlike the other orientation
		// broadcasts.
		Intent intent = new Intent(Constants.BROADCAST_REQUEST_FULLSCREEN_ORIENTATION_CHANGED);
		intent.putExtra(AbstractVideoReceiver.EXTRAS_REQUESTED_ORIENTATION, requestedOrientation);
		intent.putExtra(Constants.EXTRAS_LIST_POSITION, videoViewPosition);
		context.sendBroadcast(intent);
	}

	public static void broadcastRequestFullscreenInvalidateOrientationChanged(final Context context, int requestedOrientation) {
		// Same null-bundle delegation as broadcastRequestFullscreenInvalidate.
		broadcastRequestFullscreenInvalidateOrientationChanged(context, requestedOrientation, null);
	}

	/**
	 * Broadcast telling that orientation has been changed while fullscreen has been invalidated
	 * @param context
	 * @param requestedOrientation
	 * @param bundle optional extra bundle which will be available as {@link BroadcastReceiver} receiving the intent
	 */
	public static void broadcastRequestFullscreenInvalidateOrientationChanged(final Context context, int requestedOrientation, Bundle bundle) {
		Intent intent = new Intent(Constants.BROADCAST_REQUEST_FULLSCREEN_INVALIDATE_ORIENTATION_CHANGED);
		intent.putExtra(AbstractVideoReceiver.EXTRAS_REQUESTED_ORIENTATION, requestedOrientation);
		if (bundle != null) {
			intent.putExtra(Constants.EXTRAS, bundle);
		}
		context.sendBroadcast(intent);
	}

	/**
	 * Broadcast telling that video has been started
	 * @param context
	 * @param videoViewPosition
	 */
	public static void broadcastVideoStarted(final Context context, int videoViewPosition) {
		Intent intent = new Intent(Constants.BROADCAST_VIDEO_STARTED);
		intent.putExtra(Constants.EXTRAS_LIST_POSITION, videoViewPosition);
		context.sendBroadcast(intent);
	}

	/**
	 * Broadcast telling that video play button has been clicked which will start the video
	 * @param context
	 * @param videoViewPosition
	 */
	public static void broadcastVideoPlayButtonTapped(final Context context, int videoViewPosition) {
		Intent intent = new Intent(Constants.BROADCAST_VIDEO_PLAY_BUTTON_TAPPED);
		intent.putExtra(Constants.EXTRAS_LIST_POSITION, videoViewPosition);
		context.sendBroadcast(intent);
	}

	/**
	 * Broadcast telling that video has been paused
	 * @param context
	 * @param videoViewPosition
	 */
	public static void broadcastVideoPaused(final Context context, int videoViewPosition) {
		Intent intent = new Intent(Constants.BROADCAST_VIDEO_PAUSED);
		intent.putExtra(Constants.EXTRAS_LIST_POSITION, videoViewPosition);
		context.sendBroadcast(intent);
	}

	public static void broadcastVideoResumed(final Context context, int videoViewPosition) {
		// Delegates with a null bundle, so the intent then has no "extras" entry.
		broadcastVideoResumed(context, videoViewPosition, null);
	}

	/**
	 * Broadcast telling that video has been resumed after a pause event
	 * @param context
	 * @param videoViewPosition
	 * @param bundle optional extra bundle which will be availabel as {@link BroadcastReceiver} receiving the intent
	 */
	public static void broadcastVideoResumed(final Context context, int videoViewPosition, Bundle bundle) {
		Intent intent = new Intent(Constants.BROADCAST_VIDEO_RESUMED);
		intent.putExtra(Constants.EXTRAS_LIST_POSITION, videoViewPosition);
		if (bundle != null) {
			intent.putExtra(Constants.EXTRAS, bundle);
		}
		context.sendBroadcast(intent);
	}

	/**
	 * Broadcast telling that video has finished, no extra data
	 * @param context
	 */
	public static void broadcastVideoFinished(final Context context) {
		Intent intent = new Intent(Constants.BROADCAST_VIDEO_FINISHED);
		context.sendBroadcast(intent);
	}

	/**
	 * Broadcast requesting a video to start
	 * @param context
	 */
	public static void broadcastRequestVideoStart(final Context context) {
		Intent intent = new Intent(Constants.BROADCAST_REQUEST_VIDEO_START);
		context.sendBroadcast(intent);
	}

	/**
	 * Broadcast requesting a video to stop
	 * @param context
	 */
	public static void broadcastRequestVideoStop(final Context context) {
		// Only the stop and pause requests accept a null context, and then they do nothing. The
		// other broadcast methods dereference it.
		if (context != null) {
			Intent intent = new Intent(Constants.BROADCAST_REQUEST_VIDEO_STOP);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcast requesting a video to pause
	 * @param context
	 */
	public static void broadcastRequestVideoPause(final Context context) {
		if (context != null) {
			Intent intent = new Intent(Constants.BROADCAST_REQUEST_VIDEO_PAUSE);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcast telling that network connection is ready
	 * @param context
	 */
	public static void broadcastConnectionReady(final Context context) {
		Intent intent = new Intent(Constants.BROADCAST_CONNECTION_READY);
		context.sendBroadcast(intent);
	}

	/**
	 * Broadcast that permission has been granted, declined, not determined or restricted
	 * @param context
	 * @param requestCode
	 * @param permissionsResult
	 */
	public static void broadcastPermissionAllowanceChanged(final Context context, int requestCode, int permissionsResult) {
		Intent intent = new Intent(Constants.BROADCAST_PERMISSIONS_ALLOWANCE_CHANGED);
		intent.putExtra(Constants.EXTRAS_REQUEST_CODE, requestCode);
		intent.putExtra(Constants.EXTRAS_RESULT, permissionsResult);
		context.sendBroadcast(intent);
	}


}
