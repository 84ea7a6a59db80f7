/*
 * Reports whether a runtime permission is held, treating it as granted before API 23, and can ask
 * the user for it when it is missing.
 */
package de.velbefen.android.generic.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

public class PermissionsUtil {

	public static boolean isPermissionGranted(Activity activity, String permission, int requestCode, boolean requestIfDenied) {
		boolean granted = true;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // permissions are granted at install time below M
		} else {
			granted = activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            if (!granted && requestIfDenied) {
                // The request runs asynchronously, so false is still returned here; the user's
                // answer arrives later with requestCode.
                ActivityCompat.requestPermissions(activity,
                        new String[]{permission},
                        requestCode);
            }
		}
		
		return granted;
	}

}
