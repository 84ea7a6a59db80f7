/*
 * Template for form dialogs that have OK and Cancel buttons. Subclasses supply the layout, read
 * the form into ContentValues, and validate it. The OK click runs collect, validate, then either
 * onValidationSuccessful or an error toast. The shared validation helpers add localized messages
 * to a buffer that exists only during a submit, so the toast can list every failed rule at once.
 */
package de.velbefen.epaper.android.base.fragmentDialogs;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import de.velbefen.epaper.android.base.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractLibraryDialogFragment extends AbstractDialogFragment {
    public enum Dialogs {
        LOGIN, REGISTER, CHANGE_PASSWORD, SUBSCRIBERS, SETTINGS
    }

    /**
     * Null until the first OK click and replaced on each click, so messages never carry over
     * between submits.
     */
    protected StringBuilder validationErrors;
    protected View.OnClickListener cancelDialogOnClickListener;
    protected ViewGroup root;
    protected Button cancelButton;
    protected Button okButton;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cancelDialogOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AbstractLibraryDialogFragment.this.dismiss();
            }
        };

        // The layout from the subclass must contain buttons with ids cancel and ok, or the lookups
        // below return null and the listener calls throw.
        root = (ViewGroup) this.templateOnCreateView(inflater, container, savedInstanceState);
        cancelButton = (Button) root.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(cancelDialogOnClickListener);

        okButton = (Button) root.findViewById(R.id.ok);
        okButton.setOnClickListener(new DoSubmitOnClickListener());

        return root;
    }

    protected abstract View templateOnCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState);

    protected abstract ContentValues collectValues();

    protected abstract boolean validate(ContentValues vals);

    protected abstract void onValidationSuccessful(ContentValues vals);

    protected void onValidationFailed() {
    }

    protected boolean isEmailValid(String email) {
        boolean isValid = true;

        Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$",
                                          Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        if (!matcher.matches()) {
            isValid = false;
            this.addValidationError(R.string.err_email_wrong_format);
        }

        return isValid;
    }

    protected boolean isPasswordValid(String password) {
        boolean isValid = true;

        if (TextUtils.isEmpty(password)) {
            this.addValidationError(R.string.err_pwd_empty);
            isValid = false;
        } else {
            // The checks do not stop at the first failure, so "abc!" adds both the too-short
            // message (3 < 6) and the wrong-format message ('!' is not an allowed character).
            if (password.length() < 6) {
                this.addValidationError(R.string.err_pwd_too_short);
                isValid = false;
            }

            Pattern pattern = Pattern.compile("[a-zA-Z0-9\\.\\*#_]*", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(password);
            if (!matcher.matches()) {
                isValid = false;
                this.addValidationError(R.string.err_pwd_wrong_format);
            }
        }

        return isValid;
    }

    protected boolean arePasswordsEqual(String password1, String password2) {
        boolean isValid = true;

        // password1 must not be null because equals is called on it.
        if (!password1.equals(password2)) {
            isValid = false;
            this.addValidationError(R.string.err_pwd_not_equal);
        }

        return isValid;
    }

    /**
     * Calls made outside a submit, while the buffer is still null, record nothing; each message
     * ends with a newline so the toast shows one rule per line.
     */
    protected void addValidationError(int messageId) {
        if (validationErrors != null) {
            validationErrors.append(this.getString(messageId)).append("\n");
        }
    }

    public class DoSubmitOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            validationErrors = new StringBuilder();

            ContentValues vals = collectValues();

            boolean valid = validate(vals);
            if (valid) {
                onValidationSuccessful(vals);
            } else {
                // A validate that returns false without adding any message closes nothing and
                // shows no toast.
                final String errors = validationErrors.toString();
                if (!TextUtils.isEmpty(errors)) {
                    activityContext.showToast(errors, Toast.LENGTH_LONG);
                }
            }
        }
    }

}
