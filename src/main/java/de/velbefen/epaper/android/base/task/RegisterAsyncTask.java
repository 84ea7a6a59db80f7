/*
 * Registers a new account by email, reusing LoginAsyncTask and overriding its success toast,
 * success tracking and error handling for registration. The URL is the REGISTER backend URL with
 * the URI-encoded email. After the inherited login success handling it also sends any stored push
 * notification token to the backend.
 */
package de.velbefen.epaper.android.base.task;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import de.infonline.lib.IOLEventType;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.UiComponentContext;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;
import de.velbefen.epaper.android.base.tracking.IOL;
import de.velbefen.epaper.android.base.util.BackendTask;

public class RegisterAsyncTask extends LoginAsyncTask {

    public RegisterAsyncTask(UiComponentContext context, ContentValues contentValues) {
        super(context, contentValues);
        setUrl(AppContext.modConfig().getBackendTask().getUrl(BackendTask.Url.REGISTER, Uri.encode(contentValues.getAsString("email"))));
        setIsNullResponseSuccess();

    }

    @Override
    protected void sendSuccessToast() {

        Toast.makeText(context, context.getString(R.string.reg_success), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void sendSuccessTracking() {

        AppContext.iolTracking().logEvent(IOLEventType.LoginSucceeded, IOL.Category.REGISTER);
    }

    @Override
    public void onJsonErrorResponse(String errCode, String message) {

        // username-exists goes through onAlreadyRegistered, which subclasses may override;
        // bad-parameters logs a failed attempt and shows the wrong-credentials toast; any other
        // code is ignored.
        if ("username-exists".equals(errCode)) {
            onAlreadyRegistered();
        } else if ("bad-parameters".equals(errCode)) {

            AppContext.iolTracking().logEvent(IOLEventType.LoginFailed, IOL.Category.REGISTER);
            Toast.makeText(context, R.string.err_credentials_wrong, Toast.LENGTH_LONG).show();
        }
    }

    public void onAlreadyRegistered() {

        AppContext.iolTracking().logEvent(IOLEventType.LoginFailed, IOL.Category.REGISTER);
        Toast.makeText(context, context.getString(R.string.err_username_exists), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onLoginSuccessful() {

        // The parent login handling runs first, and only after it is the token sent.
        super.onLoginSuccessful();

        // If no push type is configured, or the stored token is empty, no token request is made.
        AbstractModConfig.PushNotifications type = AppContext.modConfig().getPushNotificationType();
        if (type != null) {
            String token = AppContext.prefs().getNotificationRegId(type);
            if (!TextUtils.isEmpty(token)) {
                new SetNotificationTokenAsyncTask(token).execute();
            }
        }
    }
}
