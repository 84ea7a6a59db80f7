/*
 * Replays stored scheduled items against the backend and broadcasts whether they all went through.
 * A background task loads every Scheduled row. For each BACKEND_REQUEST entry it rebuilds an
 * Intent from the stored bytes, tags it with the row id and sends it through SendReceiptAsyncTask
 * on the same thread. The first failure ends the loop, and onSuccess or onFailed sends the
 * matching broadcast before the service stops itself.
 */
package de.velbefen.epaper.android.base.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.velbefen.android.generic.tasks.AbstractAsyncTask;
import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Scheduled;
import de.velbefen.epaper.android.base.task.SendReceiptAsyncTask;
import de.velbefen.epaper.android.base.util.IntentUtil;

import java.util.List;

public class SyncScheduledItemsService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new AbstractAsyncTask<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.debug("SyncScheduledPurchasesService ends successfully.");
                IntentUtil.broadcastSyncPurchasesSuccessful(SyncScheduledItemsService.this);
            }

            @Override
            public void extendedOnPostExecuteEnds(Void result) {
                SyncScheduledItemsService.this.stopSelf();
            }

            @Override
            public void onFailed(FailHolder failHolder, Void result) {
                Log.debug("SyncScheduledPurchasesService failed.");
                IntentUtil.broadcastSyncPurchasesFailed(SyncScheduledItemsService.this);
            }

            @Override
            protected Void extendedDoInBackground() {
                List<Scheduled> list = AppContext.scheduledDao().findAll();
                try {
                    Result res = new Result();
                    for (Scheduled scheduled : list) {
                        switch (scheduled.getAction()) {
                            case BACKEND_REQUEST:
                                // The stored bytes are read as an intent URI string; a malformed
                                // one throws, is caught below and fails the whole run.
                                Intent intent = Intent.parseUri(new String(scheduled.getData()), 0);
                                intent.putExtra("domain_scheduled_id", scheduled.getId());

                                // Run with executeOnCurrentThread inside this background step, so
                                // its failure callback can set the flag checked right after the
                                // switch.
                                new SendReceiptAsyncTask(SyncScheduledItemsService.this, intent) {
                                    @Override
                                    protected void extendedOnFailed(FailHolder failHolder) {
                                        res.atLeastOneRequestFailed = true;
                                    }
                                }.executeOnCurrentThread();

                                break;
                        }
                        // stop at the first failed request
                        if (res.atLeastOneRequestFailed) {
                            // Example: with items A, B, C where B fails, A is sent, B fails here
                            // and C is never attempted.
                            failed = new FailHolder(new RuntimeException("Purchase sync failed."));
                            break;
                        }
                    }
                } catch (Exception e) {
                    failed = new FailHolder(e);
                    Log.error(e);
                }
                return null;
            }

        }.setIsNullResponseSuccess().execute();
        // START_STICKY asks the system to recreate the service after a kill; since the intent is
        // not read, that starts a new sync pass.
        return Service.START_STICKY;
    }

    /**
     * Mutable holder for the failure flag: the anonymous SendReceiptAsyncTask can only capture an
     * effectively final local, so it sets a field instead.
     */
    public static class Result {
        public boolean atLeastOneRequestFailed;
    }
}
