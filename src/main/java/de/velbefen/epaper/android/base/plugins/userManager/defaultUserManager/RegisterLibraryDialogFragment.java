/*
 * Turns the login dialog into a registration dialog by adding a repeat-password field. It inflates
 * its own layout but reuses the parent's email and password views. It extends the parent's value
 * collection and validation, then submits through RegisterAsyncTask. Since it replaces
 * templateOnCreateView, the parent's forgot-password button wiring is not set up here. Tracking is
 * reported under the register categories through the parent's template hooks.
 */
package de.velbefen.epaper.android.base.plugins.userManager.defaultUserManager;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.infonline.lib.IOLEventType;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.task.RegisterAsyncTask;
import de.velbefen.epaper.android.base.tracking.IOL;

public class RegisterLibraryDialogFragment extends LoginLibraryDialogFragment {

    public static final String RE_PASSWORD = "re_password";
    protected EditText rePassword;

    @Override
    protected View templateOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_register, container, false);

        // Reuses the parent's lookup for email and password, then adds the field only this dialog
        // has.
        assignViews(root);
        rePassword = (EditText) root.findViewById(R.id.re_password);

        return root;
    }

    /**
     * Adds the repeat to the parent's set, so values hold the keys email, password and
     * re_password.
     */
    @Override
    protected ContentValues collectValues() {
        ContentValues contentValues = super.collectValues();

        contentValues.put(RE_PASSWORD, rePassword.getText().toString());

        return contentValues;
    }

    /**
     * Keeps the parent's email and password checks, then also requires the repeat to equal
     * "password".
     */
    @Override
    protected boolean validate(ContentValues values) {
        boolean result = super.validate(values);

        if (!arePasswordsEqual(values.getAsString(RE_PASSWORD), values.getAsString("password"))) {
            result = false;
        }

        return result;
    }

    @Override
    protected void onValidationSuccessful(ContentValues values) {
        // All three values go to RegisterAsyncTask, without the progress bar and context listener
        // that the login path sets. The dialog is dismissed only on success.
        new RegisterAsyncTask(activityContext, values) {
            @Override
            public void onSuccess() {
                dismiss();
            }
        }
                .executeOnSeparateThread();
    }

    /**
     * Counts a failed form check as a failed login under the REGISTER category.
     */
    @Override
    protected void onValidationFailed() {
        // Track as failed log in event at IOL
        AppContext.iolTracking().logEvent(IOLEventType.LoginFailed, IOL.Category.REGISTER);
    }

    /**
     * Replaces the parent's hooks, so the inherited onStart and onStop report the register view
     * category.
     */
    @Override
    protected void templateOnStart() {
        AppContext.iolTracking().onActivityStart(getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_REGISTER);
    }

    @Override
    protected void templateOnStop() {
        AppContext.iolTracking().onActivityStop(getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_REGISTER);

    }

}
