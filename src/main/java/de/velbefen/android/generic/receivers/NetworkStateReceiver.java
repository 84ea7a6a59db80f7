package de.velbefen.android.generic.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.velbefen.android.generic.util.Log;
import de.velbefen.android.generic.util.Util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receiver for ConnectivityManager.CONNECTIVITY_ACTION. Keeps the last known connection state and
 * runs every registered runnable on each change. A runnable may remove itself while it runs.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	private static final List<Runnable> runnables = new CopyOnWriteArrayList<Runnable>();
	private static volatile boolean connected;

	@Override
	public void onReceive(Context context, Intent intent) {
		connected = Util.isOnline(context);
		Log.debug("NetworkStateReceiver - onReceive(), connected: " + connected);

		for (Runnable runnable : runnables) {
			runnable.run();
		}
	}

	public static void addOnReceiveRunnable(Runnable runnable) {
		runnables.add(runnable);
	}

	public static void removeOnReceiveRunnable(Runnable runnable) {
		runnables.remove(runnable);
	}

	public static boolean isConnected() {
		return connected;
	}
}
