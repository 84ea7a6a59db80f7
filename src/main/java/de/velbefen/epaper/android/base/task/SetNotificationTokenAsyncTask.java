/*
 * Sends a push registration id to the SET_NOTIFICATION_TOKEN backend URL passed to the base
 * constructor; the base prepareResult handles the response, and success needs no further handling.
 */
package de.velbefen.epaper.android.base.task;

import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.util.BackendTask;

public class SetNotificationTokenAsyncTask extends AbstractDownloadJsonAsyncTask<String> {

    public SetNotificationTokenAsyncTask(String regId) {
        super(AppContext.modConfig().getBackendTask().getUrl(BackendTask.Url.SET_NOTIFICATION_TOKEN, regId));
    }

    @Override
    public String prepareResult(byte[] response) throws Exception {
        return super.prepareResult(response);
    }

    @Override
    public void onSuccess(String result) {
        // nothing to do...
    }
}
