/*
 * Fetches the app configuration for this platform from the backend and announces when it is ready.
 * The task builds its URL from the CONFIG endpoint plus the platform string and parses the
 * response with Config.fromJson in its background step. On success it broadcasts config-ready, and
 * once it ends it logs the tracking end event and stops the service.
 */
package de.velbefen.epaper.android.base.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.infonline.lib.IOLEventType;
import de.velbefen.android.generic.tasks.AbstractHttpAsyncTask;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.Config;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;
import de.velbefen.epaper.android.base.util.BackendTask;
import de.velbefen.epaper.android.base.util.IntentUtil;

public class ConfigDownloadService extends Service {


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppContext.iolTracking().logEvent(IOLEventType.BackgroundTaskStart);
        new AbstractHttpAsyncTask<Config>(AppContext.modConfig().getBackendTask().getUrl(BackendTask.Url.CONFIG, AppContext.modConfig().getString(AbstractModConfig.Strings.PLATFORM))) {

            @Override
            protected Config extendedPostDoInBackground(byte[] result) {
                return Config.fromJson(result);
            }

            @Override
            public void onSuccess(Config result)  {
                IntentUtil.broadcastConfigReady(ConfigDownloadService.this);
            }

            @Override
            public void extendedOnPostExecuteEnds(Config config) {
                AppContext.iolTracking().logEvent(IOLEventType.BackgroundTaskEnd);
                // stopSelf() without a start id stops the service even if another start request is
                // still pending.
                ConfigDownloadService.this.stopSelf();
            }
        }.execute();
        // START_STICKY lets the system recreate the service after it is killed; the intent is
        // never read, so a restart behaves the same.
        return START_STICKY;
    }

}
