/*
 * Logs a print subscriber in by calling the PRINT_SUBSCRIPTION backend URL, which is built from
 * the subscription number and postal code held in the given ContentValues. The response body is
 * decoded as UTF-8 text. On success the credentials are stored in prefs, a toast is shown, a
 * print-login-done broadcast is sent and the afterOnSuccess hook runs. Each known backend error
 * code maps to its own toast.
 */
package de.velbefen.epaper.android.base.task;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.widget.Toast;

import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.util.BackendTask;
import de.velbefen.epaper.android.base.util.IntentUtil;

public class LoginSubscriberAsyncTask extends AbstractDownloadJsonAsyncTask<String> {

    protected Activity activity;
    protected ContentValues contentValues;

    public LoginSubscriberAsyncTask(ContentValues contentValues, Activity activity) {
        // Both values are URI-encoded before they go into the URL; onSuccess reads the same two
        // keys again, so the ContentValues must still hold them.
        setUrl(AppContext.modConfig().getBackendTask().getUrl(BackendTask.Url.PRINT_SUBSCRIPTION, Uri.encode(contentValues.getAsString("subscription_number")), Uri.encode(contentValues.getAsString("postal_code"))));
        this.activity = activity;
        this.contentValues = contentValues;
    }

    @Override
    public String prepareResult(final byte[] response) throws Exception {

        return (response != null) ? new String(response, "UTF-8") : null;
    }

    @Override
    public void onSuccess(final String result) {

        AppContext.prefs().savePrintAuth(contentValues.getAsString("subscription_number"), contentValues.getAsString("postal_code"));

        Toast.makeText(activity, activity.getString(R.string.print_subscription_success), Toast.LENGTH_LONG).show();

        IntentUtil.broadcastPrintLoginDone(activity);

        afterOnSuccess();
    }

    /**
     * Empty hook that runs last in onSuccess, after the broadcast, for subclasses to extend.
     */
    public void afterOnSuccess() { }

    @Override
    public void onJsonErrorResponse(String errCode, String message) {

        // Error codes other than these four show nothing.
        if ("print-user-different".equals(errCode)) {
            Toast.makeText(activity, activity.getString(R.string.err_print_user_different), Toast.LENGTH_LONG).show();
        } else if ("print-user-expired".equals(errCode)) {
            Toast.makeText(activity, activity.getString(R.string.err_print_user_expired), Toast.LENGTH_LONG).show();
        } else if ("print-user-invalid".equals(errCode)) {
            Toast.makeText(activity, activity.getString(R.string.err_print_user_invalid), Toast.LENGTH_LONG).show();
        } else if ("invalid-print-subscription".equals(errCode)) {
            Toast.makeText(activity, activity.getString(R.string.err_print_invalid), Toast.LENGTH_LONG).show();
        }
    }

}
