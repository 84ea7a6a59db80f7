package de.velbefen.epaper.android.base.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows toasts one at a time: a new toast replaces the one still shown instead of queueing
 * behind it.
 */
public class EnhancedToast {

    private Toast toast;

    public void show(Context context, String text, int duration) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, text, duration);
        toast.show();
    }
}
