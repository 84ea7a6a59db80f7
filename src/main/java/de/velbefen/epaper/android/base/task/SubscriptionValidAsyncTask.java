/*
 * Asks the backend whether the logged-in user's subscription is valid and reports to an
 * OnCompletionListener: onComplete with the boolean, or onFailed on failure.
 */
package de.velbefen.epaper.android.base.task;

import de.velbefen.android.generic.tasks.AbstractAsyncTask;
import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.plugins.userManager.AbstractUserManager;
import de.velbefen.epaper.android.base.util.BackendTask;

import java.net.URLEncoder;

import org.json.JSONObject;

public class SubscriptionValidAsyncTask extends AbstractDownloadJsonAsyncTask<Boolean> {

    private AbstractUserManager.OnCompletionListener lst;

    public SubscriptionValidAsyncTask(AbstractUserManager.OnCompletionListener lst) {

        this.lst = lst;

        try {
            // The SUBSCRIPTION_EXPIRED URL serves as a format string, filled with the UTF-8
            // URL-encoded auth username; if this throws, the error is logged and setUrl is not
            // called.
            setUrl(String.format(AppContext.modConfig().getBackendTask().getUrl(BackendTask.Url.SUBSCRIPTION_EXPIRED), URLEncoder.encode(AppContext.prefs().getAuthUsername(), "UTF-8")));
        } catch (Exception e) {
            Log.error("Validate user subscription, could not encode user name", e);
        }
    }

    @Override
    public Boolean prepareResult(final byte[] r) throws Exception {

        // Reads the valid field of the JSON body, decoded as UTF-8.
        return new JSONObject(new String(r, "UTF-8")).getBoolean("valid");
    }

    @Override
    public void onSuccess(final Boolean result) {

        lst.onComplete(result);
    }

    @Override
    protected void extendedOnFailed(AbstractAsyncTask.FailHolder failHolder) {
        lst.onFailed();
    }
}
