/*
 * Print-subscriber login form. onStart checks the saved subscription state: when subscribed it
 * shows the stored number and postal code masked and turns the OK button into a change button that
 * switches back to the input fields; otherwise it shows the fields with OK wired to the base
 * class's submit listener. On submit both fields are collected, both must be non-empty, and a
 * LoginSubscriberAsyncTask with a progress bar then runs and dismisses the dialog in its success
 * callback.
 */
package de.velbefen.epaper.android.base.fragmentDialogs;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.task.LoginSubscriberAsyncTask;
import de.velbefen.epaper.android.base.tracking.IOL;

/**
 * Print subscribers login form
 */
public class SubscribersLibraryDialogFragment extends AbstractLibraryDialogFragment {
    private EditText subscriptionNumber;
    private EditText postalCode;
    private TextView subscriptionNumberFilled;
    private TextView postalCodeFilled;

    /**
     * Keys of the ContentValues built by collectValues and handed to LoginSubscriberAsyncTask.
     */
    public static final String FIELD_SUBSCRIPTION_NUMBER = "subscription_number";
    public static final String FIELD_POSTAL_CODE = "postal_code";

    @Override
    protected View templateOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_subscribers, container, false);
        subscriptionNumber = (EditText)view.findViewById(R.id.subscription_number);
        postalCode = (EditText)view.findViewById(R.id.postal_code);
        subscriptionNumberFilled = (TextView)view.findViewById(R.id.subscription_number_filled);
        postalCodeFilled = (TextView)view.findViewById(R.id.postal_code_filled);
        return view;
    }

    @Override
    public void onStart() {
        AppContext.iolTracking().onActivityStart(this.getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_PRINT_SUB);
        // Chooses between the two states every time the dialog starts, so a login saved elsewhere
        // is reflected.
        if (AppContext.prefs().isPrintSubscribed()) {
            showLoggedIn();
        } else {
            showNotLoggedIn();
        }
        super.onStart();
    }

    protected void showLoggedIn() {
        subscriptionNumberFilled.setVisibility(View.VISIBLE);
        String printSubscription = AppContext.prefs().getAuthPrintSubscription();
        subscriptionNumberFilled.setText(formatSubscriptionNumber(printSubscription));
        postalCodeFilled.setVisibility(View.VISIBLE);
        // replaceAll takes a regex, and "." matches every character, so each one becomes "*" and
        // only the length shows.
        postalCodeFilled.setText(AppContext.prefs().getAuthPrintZip().replaceAll(".", "*"));
        subscriptionNumber.setVisibility(View.GONE);
        postalCode.setVisibility(View.GONE);
        okButton.setText(R.string.change);
        // In this state OK does not submit; it only swaps back to the input form.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotLoggedIn();
            }
        });
    }

    /**
     * Masks all but the last four characters, e.g. "12345678" becomes "****5678"; null or fewer
     * than four characters gives "***".
     */
    public static String formatSubscriptionNumber(String number) {
        if (number != null && number.length() >= 4) {
            return number.substring(0, number.length() - 4).replaceAll(".", "*") + number.substring(number.length() - 4);
        }
        return "***";
    }

    protected void showNotLoggedIn() {
        subscriptionNumberFilled.setVisibility(View.GONE);
        postalCodeFilled.setVisibility(View.GONE);
        subscriptionNumber.setVisibility(View.VISIBLE);
        postalCode.setVisibility(View.VISIBLE);
        okButton.setText(R.string.ok);
        // Restores submission, undoing the change-button listener set by showLoggedIn.
        okButton.setOnClickListener(new AbstractLibraryDialogFragment.DoSubmitOnClickListener());
    }

    @Override
    protected ContentValues collectValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(FIELD_SUBSCRIPTION_NUMBER, subscriptionNumber.getText().toString());
        contentValues.put(FIELD_POSTAL_CODE, postalCode.getText().toString());
        return contentValues;
    }

    @Override
    protected boolean validate(ContentValues contentValues) {
        // Both fields are checked without stopping early, so both errors can be reported together.
        boolean isValid = true;
        if (TextUtils.isEmpty(contentValues.getAsString(FIELD_SUBSCRIPTION_NUMBER))) {
            isValid = false;
            addValidationError(R.string.err_field_empty_print_1);
        }
        if (TextUtils.isEmpty(contentValues.getAsString(FIELD_POSTAL_CODE))) {
            isValid = false;
            addValidationError(R.string.err_field_empty_print_2);
        }
        return isValid;
    }

    @Override
    protected void onValidationSuccessful(ContentValues contentValues) {
        new LoginSubscriberAsyncTask(contentValues, getActivity()) {
            @Override
            public void afterOnSuccess() {
                // The dialog closes only from the success callback.
                SubscribersLibraryDialogFragment.this.dismiss();
            }
        }.setShowProgressBar().setContextListener(activityContext).execute();
    }

    @Override
    public void onStop() {
        AppContext.iolTracking().onActivityStop(this.getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_PRINT_SUB);
        super.onStop();
    }
}
