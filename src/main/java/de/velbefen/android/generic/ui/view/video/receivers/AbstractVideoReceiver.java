/*
 * A base broadcast receiver that checks the requested-orientation extra and passes it, with the
 * intent, to a subclass hook. Subclasses pick their actions in registerReceiver().
 */
package de.velbefen.android.generic.ui.view.video.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * Abstract class for video broadcast receiver for any kind of classes.
 */
public abstract class AbstractVideoReceiver extends BroadcastReceiver {

	/**
	 * Default list position that subclasses read when the intent carries none.
	 */
	public static final int NOT_SET = -1;

	/**
	 * Orientation of the screen normally defined by {@link Configuration#ORIENTATION_PORTRAIT} or
	 * {@link Configuration#ORIENTATION_LANDSCAPE} or {@link Configuration#ORIENTATION_SQUARE}.
	 */
	public static final String EXTRAS_REQUESTED_ORIENTATION =
			"VideoBroadcastReceiver.EXTRAS_REQUESTED_ORIENTATION";

	@Override
	public final void onReceive(Context context, Intent intent) {
		// A missing extra defaults to landscape. The check rejects values above ORIENTATION_SQUARE
		// (3), so 4 throws while 0 to 3 pass. Being final, this check cannot be skipped by
		// subclasses.
		int requestedOrientation = intent.getIntExtra(EXTRAS_REQUESTED_ORIENTATION, Configuration.ORIENTATION_LANDSCAPE);
		if (requestedOrientation > Configuration.ORIENTATION_SQUARE) {
			throw new RuntimeException("There is something fucking wrong in here, only " +
					"Configuration.ORIENTATION_* are allowed, instead " + requestedOrientation +
					" came. It is probably ActivityInfo.SCREEN_ORIENTATION constant but there must not be send " +
					"into video receiver!");
		}
		onReceive(requestedOrientation, intent);
	}

	public abstract void registerReceiver(Context context);

	protected abstract void onReceive(int requestedOrientation, Intent intent);
}
