/*
 * Forwards every broadcast it receives, whatever its action or extras, to the subclass hook
 * onInsufficientStorage, so a subclass only supplies the reaction.
 */
package de.velbefen.epaper.android.base.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class InsufficientStorageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		onInsufficientStorage();
	}

	/**
	 * Called when an insufficient storage broadcast is received.
	 */
	protected abstract void onInsufficientStorage();
}
