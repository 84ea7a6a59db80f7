package de.velbefen.android.generic.util;

import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/**
 * A helper class to queue the amount of toasts currently being shown. 
 * Queue is alive and check before creation, that means, WONT_START_LATE 
 */
public class ToastQueueHandler {

    /**
     * Holds, per type, the time before which another toast of that type is suppressed. The map
     * lives as long as the process.
     */
    private static Map<ToastType, Long> toastTracker = new HashMap<>();

    public enum ToastType {
        BOOKMARK_ERROR,
        BOOKMARK_INFO,
        BOOKMARK_ADDED,
        BOOKMARK_REMOVED,
        GENERIC,
        CONNECTION,
        VIDEO
    }

    public static void showToast(ToastType toastType, Context context, int text, int duration) {
        showToast(toastType, context, context.getString(text), duration);
    }

    /**
     * show toast if queued item was long ago or toast was never shown
     *
     * @param toastType
     * @param context
     * @param text
     * @param duration
     */
    public static void showToast(ToastType toastType, Context context, String text, int duration) {

        boolean showToast = false;
        if (toastTracker.containsKey(toastType)) {
            // key was contained, check if interval is compatible 
            if (toastTracker.get(toastType) < System.currentTimeMillis()) {
                // allowed
                showToast = true;
            }
        } else {
            showToast = true;
        }

        if (showToast) {
            Toast.makeText(context, text, duration).show();

            long suspendTime = System.currentTimeMillis();
            // A short toast blocks its type for 4 s and a long one for 6 s. Any other duration
            // stores the current time, so a call a millisecond later passes.
            switch (duration) {
                case Toast.LENGTH_SHORT:
                    suspendTime = System.currentTimeMillis() + 4 * 1000;
                    break;
                case Toast.LENGTH_LONG:
                    suspendTime = System.currentTimeMillis() + 6 * 1000;
                    break;
            }
            toastTracker.put(toastType, suspendTime);
        } else {
            Log.debug("Toast of type: " + toastType + " not shown, too early.");
        }
    }

}
