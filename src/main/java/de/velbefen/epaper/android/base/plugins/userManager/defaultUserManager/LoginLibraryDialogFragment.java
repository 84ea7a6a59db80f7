/*
 * Shows the login dialog with email and password fields plus a forgot-password button. On submit,
 * collectValues writes the fields under "email" and "password", validate checks them, and
 * onValidationSuccessful runs a LoginAsyncTask that closes the dialog on success. A failed
 * validation is logged to IOL. The forgot-password button checks the typed email, asks for
 * confirmation, then requests a reset mail. The confirmation dialog is kept in a field so
 * onDestroyView can close it. templateOnStart and templateOnStop are the tracking hooks that
 * RegisterLibraryDialogFragment overrides.
 */
package de.velbefen.epaper.android.base.plugins.userManager.defaultUserManager;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.infonline.lib.IOLEventType;
import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.dialogs.Abstract2ButtonsOkCancelAlertDialog;
import de.velbefen.epaper.android.base.fragmentDialogs.AbstractLibraryDialogFragment;
import de.velbefen.epaper.android.base.task.AbstractDownloadJsonAsyncTask;
import de.velbefen.epaper.android.base.task.LoginAsyncTask;
import de.velbefen.epaper.android.base.tracking.IOL;
import de.velbefen.epaper.android.base.util.BackendTask;

public class LoginLibraryDialogFragment extends AbstractLibraryDialogFragment {

    protected EditText email;
    protected EditText password;

    @Override
    protected View templateOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_login, container, false);

        assignViews(root);

        Button forgotPassword = (Button) root.findViewById(R.id.forgot_password);

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check if e-Mail is valid
                final String email = LoginLibraryDialogFragment.this.email.getText().toString();
                // The address is read when the button is tapped. A malformed address only shows a
                // toast, and no confirmation dialog appears.
                if (!isEmailValid(email)) {
                    Toast.makeText(getActivity(), getString(R.string.err_email_wrong_format), Toast.LENGTH_LONG).show();
                } else {
                    // Stored in the field so onDestroyView can dismiss it if the view goes away
                    // while it is open. OK starts the reset request, and Cancel closes the dialog.
                    confirmForgotPasswordDialog = new Abstract2ButtonsOkCancelAlertDialog() {
                        @Override
                        public void onOk() {
                            forgotPassword(email);
                        }

                        @Override
                        public void onCancel() {
                            confirmForgotPasswordDialog.dismiss();
                        }
                    };
                    confirmForgotPasswordDialog.createAndShow(getActivity(), R.string.confirm_pwd_reset);
                }
            }
        });
        return root;
    }

    /**
     * <b>METHOD</b> sends resetPW request to backend
     *
     * @param toEmail recipient email address
     */
    protected void forgotPassword(String toEmail) {
        new AbstractDownloadJsonAsyncTask<String>(AppContext.modConfig().getBackendTask().getUrl(BackendTask.Url.RESTORE_PASSWORD, Uri.encode(toEmail))) {
            @Override
            protected String extendedPostDoInBackground(byte[] result) {
                if (null != result) {
                    try {
                        return new String(result, "UTF-8");
                    } catch (Exception e) {
                        Log.error("Forgot password async task failed.", e);
                    }
                }
                return null;
            }

            @Override
            public void onSuccess(String result) {
                Toast.makeText(getActivity(), getString(R.string.pwd_sent), Toast.LENGTH_LONG).show();
                dismiss();
            }

            @Override
            public void onJsonErrorResponse(String errorCode, String errorMessage) {
                if ("invalid-username".equals(errorCode)) {
                    Toast.makeText(getActivity(), getString(R.string.err_invalid_login_credentials), Toast.LENGTH_LONG).show();
                } else if ("bad-parameters".equals(errorCode)) {
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }.setShowProgressBar().setContextListener(activityContext).execute();
    }

    /**
     * Shared with RegisterLibraryDialogFragment, so any layout it inflates must contain the email
     * and password ids.
     */
    protected void assignViews(View root) {
        email = (EditText) root.findViewById(R.id.email);
        password = (EditText) root.findViewById(R.id.password);
    }

    /**
     * Closes a confirmation dialog that is still open before the view is torn down. Nulling the
     * field makes a later call skip it.
     */
    @Override
    public void onDestroyView() {
        if (null != confirmForgotPasswordDialog) {
            confirmForgotPasswordDialog.dismiss();
            confirmForgotPasswordDialog = null;
        }

        super.onDestroyView();
    }

    private Abstract2ButtonsOkCancelAlertDialog confirmForgotPasswordDialog;


    /**
     * Reads the same "email" and "password" keys that collectValues writes. Both checks run even
     * if the first fails, and the subclass extends this result.
     */
    @Override
    protected boolean validate(ContentValues values) {
        boolean result = true;

        if (!isEmailValid(values.getAsString("email"))) {
            result = false;
        }
        if (!isPasswordValid(values.getAsString("password"))) {
            result = false;
        }

        return result;
    }

    /**
     * The whole ContentValues set goes to LoginAsyncTask. The dialog is dismissed only in
     * onSuccess, so a failed login leaves it open.
     */
    @Override
    protected void onValidationSuccessful(ContentValues values) {
        new LoginAsyncTask(activityContext, values) {
            @Override
            public void onSuccess() {
                dismiss();
            }
        }
                .setShowProgressBar()
                .setContextListener(activityContext)
                .executeOnSeparateThread();
    }

    /**
     * Counts a failed form check as a failed login under the LOGIN category.
     */
    @Override
    protected void onValidationFailed() {
        // Track as failed log in event at IOL
        AppContext.iolTracking().logEvent(IOLEventType.LoginFailed, IOL.Category.LOGIN);
    }

    @Override
    protected ContentValues collectValues() {
        ContentValues contentValues = new ContentValues();

        contentValues.put("email", email.getText().toString());
        contentValues.put("password", password.getText().toString());

        return contentValues;
    }

    /**
     * Tracking goes through the template hooks so subclasses can report a different category
     * without redoing the lifecycle order. Start runs before super.onStart, and stop runs before
     * super.onStop.
     */
    @Override
    public void onStart() {
        templateOnStart();
        super.onStart();
    }

    @Override
    public void onStop() {
        templateOnStop();
        super.onStop();
    }

    protected void templateOnStart() {
        AppContext.iolTracking().onActivityStart(getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_LOGIN);
    }

    protected void templateOnStop() {
        AppContext.iolTracking().onActivityStop(getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_LOGIN);
    }
}
