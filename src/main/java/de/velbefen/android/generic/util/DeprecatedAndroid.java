/*
 * Resolves color and drawable resource ids, passing the context's theme on API 23 (M) and later
 * and using the theme-less overload on older releases.
 */
package de.velbefen.android.generic.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class DeprecatedAndroid {

	public static int getColor(Context context, int color) {
		// Older releases lack the theme overload.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return context.getResources().getColor(color);
		} else {
			return context.getResources().getColor(color, context.getTheme());
		}
	}

	public static Drawable getDrawable(Context context, int drawable) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return context.getResources().getDrawable(drawable);
		} else {
			return context.getResources().getDrawable(drawable, context.getTheme());
		}
	}

}
