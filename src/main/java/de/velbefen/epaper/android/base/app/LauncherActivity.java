/*
 * Performs start-up work for the launcher FragmentActivity it wraps; it is not itself an Activity.
 * Construction registers crash reporting with the listener built in AppContext. The host then
 * calls onPreCreate, which starts bookmark sync for authorized users and runs onCreate. onCreate
 * starts the scheduled-items and config download services and registers for GCM push when the
 * module config and Play Services allow it. It also shows the welcome screen once, restores a
 * saved reading intent and, for modules without a news activity, starts the web templates
 * download. Subclasses can override onCreate and runFragmentOnLaunch.
 */
package de.velbefen.epaper.android.base.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.velbefen.android.generic.tasks.AbstractAsyncTask;
import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.NewsActivity;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;
import de.velbefen.epaper.android.base.task.SetNotificationTokenAsyncTask;
import de.velbefen.epaper.android.base.util.FragmentUtil;
import de.velbefen.epaper.android.base.util.IntentUtil;
import de.velbefen.epaper.android.base.util.Serializer;

import java.io.IOException;

import net.hockeyapp.android.CrashManager;

public class LauncherActivity {

    protected FragmentActivity activity;

    /**
     * AppContext must be initialized and its module config set before construction, since both are
     * read here.
     */
    public LauncherActivity(FragmentActivity activity) {
        this.activity = activity;

        CrashManager.register(activity,
                activity.getString(AppContext.modConfig().getInt(AbstractModConfig.Integers.HOCKEY_APP_ID)),
                AppContext.crashManagerListener());
    }

    // methods

    public final void onPreCreate() {
        // onPreCreate is final, so this sync always runs before any overriding onCreate.
        if (AppContext.prefs().isAuthorized()) {
            IntentUtil.startBookmarksSyncFromBackend(AppContext.context());
        }

        this.onCreate();
    }

    protected void onCreate() {
        Log.debug("LauncherActivity - onCreate()");

        Context context = AppContext.context();

        IntentUtil.startSyncScheduledItemsService(context);
        IntentUtil.startConfigDownloadService(context);

        // Play Services is checked only when the module allows it, and checkPlayServices may show
        // an error dialog even when MOD_GCM turns out false. Registration needs all three
        // conditions.
        if (AppContext.modConfig().getBoolean(AbstractModConfig.Booleans.CAN_USE_GOOGLE_PLAY_SERVICES) &&
                this.checkPlayServices() && AppContext.modConfig().getBoolean(AbstractModConfig.Booleans.MOD_GCM)) {

            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
            String regId = this.getRegistrationId(AppContext.context());

            // An empty id means none was stored or it was saved under another app version, so a
            // new registration runs in the background; otherwise the stored id is sent to the
            // backend again.
            if (regId.isEmpty()) {
                registerInBackground(gcm);
            } else {
                new SetNotificationTokenAsyncTask(regId).execute();
            }
        }

        this.runFragmentOnLaunch();

        // The finally clears the restore point whether the start succeeded, the intent was null or
        // ActivityNotFoundException was thrown, so a restore point is used at most once.
        if (AppContext.context().getResources().getBoolean(R.bool.can_restore_app_in_reading_mode)) {
            String appRestore = AppContext.prefs().getRestoreAppOnIssue();

            if (appRestore != null) {
                Log.debug("BackgroundForeground - LauncherActivity, appRestorePoint: " + appRestore);

                try {
                    Intent intent = Serializer.deserRestorePoint(appRestore);

                    if (intent != null) {
                        activity.startActivity(intent);
                    }
                } catch (ActivityNotFoundException e) {
                    Log.error("BackgroundForeground - LauncherActivity - Cannot restore app from intent parsed from prefs.", e);

                } finally {
                    AppContext.prefs().clearRestoreAppOnIssue();
                }
            }
        }

        /** without a news activity, the web templates are downloaded at launch **/
        if (!AppContext.modConfig().getBoolean(AbstractModConfig.Booleans.HAS_NEWS_ACTIVITY)) {
            Log.debug("LauncherActivity - startWebTemplatesDownloadService");
            IntentUtil.startWebTemplatesDownloadService(activity, NewsActivity.getWebTemplatesUrl());
        }
    }

    protected void runFragmentOnLaunch() {
        // The flag is saved right after showing the fragment, so the welcome screen appears on a
        // single launch.
        if (AppContext.modConfig().getBoolean(AbstractModConfig.Booleans.SHOW_WELCOME_SCREEN) && !AppContext.prefs().isWelcomeScreenShown()) {
            FragmentUtil.showWelcomeScreenFragment(activity);
            AppContext.prefs().setIsWelcomeScreenShown(true);
        }
    }

    // gcm

    private boolean checkPlayServices() {
        // Any non-success code returns false; a user-recoverable one first shows the Play Services
        // error dialog.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 9000).show();
            } else {
                Log.error("This device is not supported to use Google Play services.");
            }

            return false;
        }

        return true;
    }

    /**
     * Both failure cases return "" rather than null, so the caller can test isEmpty.
     */
    private String getRegistrationId(Context context) {
        String registrationId = AppContext.prefs().getNotificationRegId();

        if (registrationId.isEmpty()) {
            Log.warn("GCM - Registration not found.");
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.

        int registeredVersion = AppContext.prefs().getNotificationRegIdAppVersion(AbstractModConfig.PushNotifications.GCM);
        int currentVersion = AppContext.getAppVersionCode();

        // For example, an id saved under version code 41 is ignored once the app runs as 42, which
        // forces a new registration.
        if (registeredVersion != currentVersion) {
            Log.warn("GCM - App version changed.");
            return "";
        }

        Log.debug("GCM - registrationId: " + registrationId);

        return registrationId;
    }

    /**
     * gcm.register blocks on network I/O, so it runs off the main thread. On IOException nothing
     * is saved, and the next launch tries again.
     */
    private void registerInBackground(final GoogleCloudMessaging gcm) {
        new AbstractAsyncTask<Void>() {

            @Override
            protected Void extendedDoInBackground() {
                try {
                    String regId = gcm.register(AppContext.modConfig().getString(AbstractModConfig.Strings.GCM_SENDER_ID));
                    Log.debug("GCM - Device registered, registration ID=" + regId);
                    new SetNotificationTokenAsyncTask(regId).execute();
                    // Saving the current version code with the id lets getRegistrationId spot app
                    // updates.
                    AppContext.prefs().saveNotificationRegId(regId, AppContext.getAppVersionCode(), AbstractModConfig.PushNotifications.GCM);
                } catch (IOException ex) {
                    Log.error("GCM - Error while register :" + ex.getMessage());
                }

                return null;
            }
        }.setIsNullResponseSuccess().executeOnSeparateThread();
    }
}
