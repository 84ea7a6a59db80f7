/*
 * Sends a request whose URL and POST parameters come from Intent extras, and keeps a local
 * scheduled-table record in step with the outcome. A scheduledId of -1 marks a request that has no
 * row yet: on failure its Intent is stored as a BACKEND_REQUEST row. A request that already has a
 * row has that row deleted on success. In every case a success or failure broadcast carries the
 * document remote id, and a background-task-end event is logged when post-execution finishes.
 */
package de.velbefen.epaper.android.base.task;

import android.content.Context;
import android.content.Intent;

import de.infonline.lib.IOLEventType;
import de.velbefen.android.generic.tasks.AbstractAsyncTask;
import de.velbefen.android.generic.util.Log;
import de.velbefen.android.generic.util.Util;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.db.ScheduledTable;
import de.velbefen.epaper.android.base.util.IntentUtil;

public class SendReceiptAsyncTask extends AbstractDownloadJsonAsyncTask<String> {

    private final Context context;
    private final Intent intent;
    private final long scheduledId;
    private final long documentRemoteId;

    public SendReceiptAsyncTask(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
        // -1 is the fallback when the extra is absent, and both later branches compare against it.
        this.scheduledId = intent.getLongExtra("domain_scheduled_id", -1L);
        this.documentRemoteId = intent.getLongExtra("domain_document_remote_id", -1L);
        setPostRequestMethod(Util.deserializePostParams(intent.getStringExtra("extras_post_params")));
        setUrl(intent.getStringExtra("extras_url"));
    }

    @Override
    public String prepareResult(byte[] response) throws Exception {
        return (response != null) ? new String(response) : null;
    }

    @Override
    public void onSuccess(String result) {
        if (scheduledId != -1) {
            Log.debug("SendReceiptAsyncTask - delete scheduled backend sync from the local db");
            AppContext.scheduledDao().delete(scheduledId);
        }
        IntentUtil.broadcastSyncPurchaseSuccessful(context, documentRemoteId);
    }

    @Override
    protected void extendedOnFailed(AbstractAsyncTask.FailHolder failHolder) {
        if (scheduledId == -1) {
            Log.debug("SendReceiptAsyncTask - save scheduled backend sync to the local db");
            // The whole Intent is stored as the bytes of its URI string, which keeps the extras
            // this constructor reads.
            AppContext.scheduledDao().insert(ScheduledTable.Action.BACKEND_REQUEST, intent.toUri(0).getBytes());
        }
        IntentUtil.broadcastSyncPurchaseFailed(context, documentRemoteId);
    }

    @Override
    public void extendedOnPostExecuteEnds(String result) {
        AppContext.iolTracking().logEvent(IOLEventType.BackgroundTaskEnd);
    }

}
