/*
 * Logs a user in against the backend and stores the returned authorization. For an e-mail login,
 * the e-mail and the notification registration id are formatted into the login URL, and the
 * password is sent as a POST parameter. The second constructor requests a given URL without
 * credentials. prepareResult hands a non-null response to saveLogin, which
 * AbstractDownloadJsonAsyncTask also calls for its automatic login; onSuccess then tracks, toasts,
 * broadcasts the login and starts bookmark syncing. JSON error responses become a tracked failure
 * and a toast chosen by error code.
 */
package de.velbefen.epaper.android.base.task;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import de.infonline.lib.IOLEventType;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.tracking.IOL;
import de.velbefen.epaper.android.base.util.BackendTask;
import de.velbefen.epaper.android.base.util.IntentUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginAsyncTask extends AbstractDownloadJsonAsyncTask<Void> {
    public static final String EMAIL = "email";
    public static final String PASSWORD = "password";
    protected Context context;
    private ContentValues contentValues;
    private boolean showResult = true;

    /**
     * @param context       the context
     * @param contentValues needs {@link #EMAIL} and {@link #PASSWORD}
     */
    public LoginAsyncTask(Context context, ContentValues contentValues) {
        // The login URL template takes the URL-encoded e-mail first and the registration id
        // second; encoding turns user@host, for example, into user%40host.
        super(String.format(AppContext.modConfig().getBackendTask().getUrl(BackendTask.Url.LOGIN),
                Uri.encode(contentValues.getAsString(EMAIL)),
                AppContext.prefs().getNotificationRegId()));
        this.context = context;
        this.contentValues = contentValues;

        // The password travels only in the POST parameters, never in the URL.
        Map<String, String> params = new HashMap<String, String>();
        params.put(PASSWORD, contentValues.getAsString(PASSWORD));
        setPostRequestMethod(params);
        setIsNullResponseSuccess();
    }

    /**
     * Only for anonymous logins.
     *
     * @param url the backend endpoint
     */
    public LoginAsyncTask(String url) {
        // contentValues stays null here, so prepareResult saves the login with a null email. The
        // toast and the login broadcast use the application context.
        super(url);
        this.context = AppContext.context();
        // As for the login with e-mail: the Void result is null, which counts as success.
        setIsNullResponseSuccess();
    }

    public LoginAsyncTask setShowResult(boolean showResult) {
        this.showResult = showResult;
        return this;
    }

    @Override
    public Void prepareResult(byte[] response) throws Exception {
        // A null response stores nothing and skips onLoginSuccessful.
        if (response != null) {
            saveLogin(response, contentValues == null ? null : contentValues.getAsString(EMAIL));
            // Hook for subclasses, run right after the authorization has been stored.
            onLoginSuccessful();
        }
        return null;
    }

    protected void onLoginSuccessful() {
    }

    /**
     * code and token are required: getString throws if either is missing, and then nothing is
     * stored. print and zip are optional, and the text false is dropped. A response with "print":
     * false therefore reads as "false" through optString, and print is saved as null.
     */
    public static void saveLogin(byte[] response, String email) throws Exception {
        String jsonString = new String(response, "UTF-8");
        // store in java objects
        Map<String, String> result = new HashMap<>();

        JSONObject jroot = new JSONObject(jsonString);
        result.put("code", jroot.getString("code"));
        result.put("token", jroot.getString("token"));

        String print = jroot.optString("print");
        if (!TextUtils.isEmpty(print) && !"false".equals(print)) {
            result.put("print", print);
        }
        String zip = jroot.optString("zip");
        if (!TextUtils.isEmpty(zip) && !"false".equals(zip)) {
            result.put("zip", zip);
        }

        AppContext.prefs().saveAuth(result.get("code"), result.get("token"), email, result.get("print"), result.get("zip"));
    }

    protected void sendSuccessToast() {
        if (showResult) {
            Toast.makeText(context, context.getString(R.string.login_success), Toast.LENGTH_LONG).show();
        }
    }

    protected void sendSuccessTracking() {
        // IOL
        AppContext.iolTracking().logEvent(IOLEventType.LoginSucceeded, IOL.Category.LOGIN);
    }

    /**
     * Runs tracking, the toast, the login broadcast that SettingsFragmentOverview listens for, and
     * the bookmark sync, in that order, and then the no-argument hook that subclasses override.
     */
    public void onSuccess(Void result) {
        sendSuccessTracking();
        sendSuccessToast();

        // broadcast that the login is done
        IntentUtil.broadcastLoginDone(context);
        // sync bookmarks with backend
        IntentUtil.startBookmarksSyncFromBackend(context);

        onSuccess();
    }

    public void onSuccess() {
    }

    @Override
    public void onJsonErrorResponse(String code, String message) {
        // The failure is tracked even when showResult is false. invalid-username and access-denied
        // share one message, bad-parameters shows the server's message as given, and unknown codes
        // fall back to a generic error.
        AppContext.iolTracking().logEvent(IOLEventType.LoginFailed, IOL.Category.LOGIN);

        if (showResult) {
            String resultMessage;
            if ("invalid-username".equals(code)) {
                resultMessage = context.getString(R.string.err_invalid_login_credentials);
            } else if ("access-denied".equals(code)) {
                resultMessage = context.getString(R.string.err_invalid_login_credentials);
            } else if ("bad-parameters".equals(code)) {
                resultMessage = message;
            } else if ("device-limit".equals(code)) {
                resultMessage = context.getString(R.string.err_device_limit);
            } else {
                resultMessage = context.getString(R.string.generic_error);
            }
            Toast.makeText(context, resultMessage, Toast.LENGTH_LONG).show();
        }
    }
}
