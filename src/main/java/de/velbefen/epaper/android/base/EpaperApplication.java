/*
 * Hands the application context to AppContext when the process starts, then initializes the
 * Facebook SDK and activates its app event logging.
 */
package de.velbefen.epaper.android.base;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import de.velbefen.epaper.android.base.app.AppContext;

public class EpaperApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // make the AppContext available for non-activity classes
        AppContext.initialize(getApplicationContext());

        // facebook
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

    }

}
