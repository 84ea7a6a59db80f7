/*
 * Sends one receipt request to the backend in the background: onStartCommand logs a tracking start
 * and, given an intent, hands it to a SendReceiptAsyncTask whose end callback stops the service.
 */
package de.velbefen.epaper.android.base.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.infonline.lib.IOLEventType;
import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.task.SendReceiptAsyncTask;

public class SendReceiptService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppContext.iolTracking().logEvent(IOLEventType.BackgroundTaskStart);
        Log.debug("scheduled backend sync service started");
        // The intent is the task's only input, so without one no task starts.
        if (intent != null) {
            run(intent);
        }

        return START_NOT_STICKY;
    }

    private void run(Intent intent) {
        new SendReceiptAsyncTask(SendReceiptService.this, intent) {
            @Override
            public void extendedOnPostExecuteEnds(String s) {
                super.extendedOnPostExecuteEnds(s);
                // Runs after the base end handling; stopSelf() with no start id stops the service
                // regardless of pending starts.
                SendReceiptService.this.stopSelf();
            }

        }.execute();
    }

}
