/*
 * Shows the two ads development settings loaded from prefs, gathers them into ContentValues, and
 * writes them back to prefs on ok before closing. The base class calls the hooks
 * templateOnCreateView, collectValues, validate and onValidationSuccessful. validate accepts every
 * input.
 */
package de.velbefen.epaper.android.base.fragmentDialogs;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;

/**
 * Developer ads settings: the ads debug flag and the ads key-value string, stored in prefs on ok.
 */
public class DevelopmentAdsDialogFragment extends AbstractLibraryDialogFragment {

    public static final String TAG = "DEVELOPMENT_ADS_DIALOG_FRAGMENT";

    /**
     * These keys are used only in the ContentValues passed between the hooks.
     */
    private static final String FIELD_DEBUG = "ads_debug";
    private static final String FIELD_KW_VALUES = "ads_kw_values";

    private CheckBox debug;
    private EditText kwValues;

    @Override
    protected View templateOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_development_ads, container, false);
        debug = (CheckBox) view.findViewById(R.id.ads_debug);
        kwValues = (EditText) view.findViewById(R.id.ads_kw_values);

        // The form starts from the stored values, so ok without edits keeps them, apart from
        // trimming.
        debug.setChecked(AppContext.prefs().getDevelopmentAdsDebug());
        kwValues.setText(AppContext.prefs().getDevelopmentAdsKwValues());
        return view;
    }

    @Override
    protected ContentValues collectValues() {
        ContentValues vals = new ContentValues();
        vals.put(FIELD_DEBUG, debug.isChecked());
        // Trimmed, so a field of only spaces becomes empty and clears the stored value below.
        vals.put(FIELD_KW_VALUES, kwValues.getText().toString().trim());
        return vals;
    }

    @Override
    protected boolean validate(ContentValues vals) {
        // No checks are made; every input is accepted.
        return true;
    }

    @Override
    protected void onValidationSuccessful(ContentValues vals) {
        // The value was put as a boolean in collectValues, so getAsBoolean is not null here.
        AppContext.prefs().setDevelopmentAdsDebug(vals.getAsBoolean(FIELD_DEBUG));
        // An empty field clears the value, which then reads as null like an unset one.
        String kw = vals.getAsString(FIELD_KW_VALUES);
        AppContext.prefs().setDevelopmentAdsKwValues(TextUtils.isEmpty(kw) ? null : kw);
        // The dialog closes only after both prefs are written.
        dismiss();
    }
}
