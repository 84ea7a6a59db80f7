/*
 * Shows a change-password dialog with fields for the current password, the new password and its
 * repeat, and posts the change to the backend. collectValues copies the three fields into
 * ContentValues under the key constants below; validate checks that set, and
 * onValidationSuccessful builds the request from it. Server replies are handled inside an
 * anonymous download task: success shows a toast and closes the dialog, while known error codes
 * show a toast and leave it open. onStart and onStop report the visible period to IOL tracking
 * under the change-password category.
 */
package de.velbefen.epaper.android.base.plugins.userManager.defaultUserManager;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.fragmentDialogs.AbstractLibraryDialogFragment;
import de.velbefen.epaper.android.base.task.AbstractDownloadJsonAsyncTask;
import de.velbefen.epaper.android.base.tracking.IOL;
import de.velbefen.epaper.android.base.util.BackendTask;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordLibraryDialogFragment extends AbstractLibraryDialogFragment {

    /**
     * The current password is stored and posted under "password", and the new one under
     * "new_password". For example, typing "old1" and "new2" posts password=old1 and
     * new_password=new2.
     */
    public static final String CURRENT_PASSWORD = "password";
    public static final String PASSWORD = "new_password";
    /**
     * Used only locally to compare the repeated entry; it is never sent to the backend.
     */
    public static final String RE_PASSWORD = "re_password";

    protected EditText password;
    protected EditText rePassword;
    protected EditText currentPassword;

    @Override
    protected View templateOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_change_password, container, false);

        currentPassword = (EditText) root.findViewById(R.id.current_password);
        password = (EditText) root.findViewById(R.id.password);
        rePassword = (EditText) root.findViewById(R.id.re_password);

        return root;
    }

    /**
     * Reads all three fields as plain strings, so empty fields give "" rather than null.
     */
    @Override
    protected ContentValues collectValues() {
        ContentValues contentValues = new ContentValues();

        contentValues.put(CURRENT_PASSWORD, currentPassword.getText().toString());
        contentValues.put(PASSWORD, password.getText().toString());
        contentValues.put(RE_PASSWORD, rePassword.getText().toString());

        return contentValues;
    }

    /**
     * Both checks are evaluated even when the first already failed. Only the new password and its
     * repeat are checked here; the current password is passed through unchecked.
     */
    @Override
    protected boolean validate(ContentValues values) {
        boolean result = true;

        if (!isPasswordValid(values.getAsString(PASSWORD))) {
            result = false;
        }
        if (!arePasswordsEqual(values.getAsString(RE_PASSWORD), values.getAsString(PASSWORD))) {
            result = false;
        }

        return result;
    }

    @Override
    protected void onValidationSuccessful(final ContentValues values) {

        // Only the new and current passwords go into the POST body, keyed by the same constants
        // used in ContentValues.
        Map<String, String> settingsMap = new HashMap<String, String>();
        settingsMap.put(PASSWORD, values.getAsString(PASSWORD));
        settingsMap.put(CURRENT_PASSWORD, values.getAsString(CURRENT_PASSWORD));

        new AbstractDownloadJsonAsyncTask<String>(AppContext.modConfig().getBackendTask().getUrl(BackendTask.Url.CHANGE_PASSWORD)) {

            @Override
            public void extendedOnPreExecute() {
                super.extendedOnPreExecute();
            }

            @Override
            public String prepareResult(byte[] result) throws Exception {
                return null != result ? new String(result, "UTF-8") : null;
            }

            @Override
            public void onSuccess(String result) {
                Toast.makeText(getActivity(), getString(R.string.pwd_changed), Toast.LENGTH_LONG).show();
                dismiss();
            }

            @Override
            public void onJsonErrorResponse(String errorCode, String errorMessage) {
                if ("invalid-password".equals(errorCode)) {
                    Toast.makeText(getActivity(), getString(R.string.err_invalid_login_credentials), Toast.LENGTH_LONG).show();
                } else if ("bad-parameters".equals(errorCode)) {
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
                .setPostRequestMethod(settingsMap)
                .setShowProgressBar()
                .setContextListener(activityContext)
                .executeOnSeparateThread();

    }

    /**
     * Tracking starts after the fragment has started and stops before it stops, so the two calls
     * bracket the period in which the dialog is visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        AppContext.iolTracking().onActivityStart(getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_CHANGE_PWD);
    }

    @Override
    public void onStop() {
        AppContext.iolTracking().onActivityStop(getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_CHANGE_PWD);
        super.onStop();
    }

}
