/*
 * Shows the storage-exceeded text as a long toast for every broadcast it receives, without looking
 * at the intent's action or extras.
 */
package de.velbefen.epaper.android.base.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.velbefen.android.generic.util.Util;
import de.velbefen.epaper.android.base.R;

public class StorageExceededReceiver extends BroadcastReceiver {

	/**
	 * Shows a notice that the storage was exceeded.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Util.toastMeLonger(context, context.getString(R.string.storage_exceeded), 5);
	}
}
