package de.velbefen.epaper.android.base.fragmentDialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.modConfig.LibraryFilterItem;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Filter for the issue library
 *
 * @see de.velbefen.epaper.android.base.app.modConfig.LibraryFilterItem
 */
public class LibraryFilterDialogFragment extends DialogFragment {
    public static final String TAG = "LibraryFilterDialogFragment_TAG";
    private Spinner monthSpinner;
    private Spinner yearSpinner;
    private Spinner extrasSpinner;

    private LibraryFilterItem[] extras;
    private LibraryFilterItem currentExtras;

    private int currentYear;
    private int currentMonth;
    private OnFilterSetListener onFilterSetListener;

    /**
     * Show month spinner
     */
    private boolean showMonth;
    /**
     * Show year spinner
     */
    private boolean showYear;
    /**
     * Show spinner for additional filters
     */
    private boolean showExtras;

    /**
     * The dialog has no window title; the title is set on the TextView inside the inflated layout
     * instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("showMonth", showMonth);
        outState.putBoolean("showYear", showYear);
        outState.putBoolean("showExtras", showExtras);

        // Spinner positions, not values, are saved, and they are applied after onCreateDialog
        // rebuilds the adapters. The extras array is saved too, because the extras position
        // indexes into it.
        outState.putInt("currentMonth", monthSpinner.getSelectedItemPosition());
        outState.putInt("currentYear", yearSpinner.getSelectedItemPosition());
        outState.putInt("currentExtras", extrasSpinner.getSelectedItemPosition());
        outState.putParcelableArray("extras", extras);

        super.onSaveInstanceState(outState);
    }

    /**
     * Create name list of extra filter values and show it inside the extras spinner, default month and year inside their spinner
     * Set the values from saved saveInstanceState
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only the flags and the extras list come back from the bundle. The selections are
        // restored from saved positions at the end of this method, once the adapters exist.
        if (savedInstanceState != null) {
            showMonth = savedInstanceState.getBoolean("showMonth");
            showYear = savedInstanceState.getBoolean("showYear");
            showExtras = savedInstanceState.getBoolean("showExtras");
            // A Parcelable[] once the bundle was parcelled, so the items are copied, not cast.
            Parcelable[] savedExtras = savedInstanceState.getParcelableArray("extras");
            extras = savedExtras == null ? null : Arrays.copyOf(savedExtras, savedExtras.length, LibraryFilterItem[].class);
        }
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        ViewGroup root = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.dialog_library_filter, null);
        alertDialogBuilder.setView(root);
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onFilterSetListener != null) {
                    // Hidden spinners report -1 for year and month and null for extras; the extras
                    // spinner is hidden also when no extras list was set. Month is the 0-based
                    // position with January as 0, and the year is parsed back from its label.
                    onFilterSetListener.onFilterSet(
                            showYear ? Integer.parseInt((String)yearSpinner.getSelectedItem()) : -1,
                            showMonth ? monthSpinner.getSelectedItemPosition() : -1,
                            showExtras && extras != null ? extras[extrasSpinner.getSelectedItemPosition()] : null
                    );
                }
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        TextView title = (TextView)root.findViewById(R.id.title);
        title.setText(R.string.filter);

        monthSpinner = (Spinner)root.findViewById(R.id.month);
        yearSpinner = (Spinner)root.findViewById(R.id.year);
        extrasSpinner = (Spinner)root.findViewById(R.id.extras);

        Calendar calendar = Calendar.getInstance();
        if (showMonth) {
            monthSpinner.setVisibility(View.VISIBLE);
            // Full month names use the default locale, one per position from 0 to 11, so a
            // position equals its Calendar.MONTH value.
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM");
            int i = 0;
            String[] months = new String[12];
            // Day 1 exists in every month, so a later day does not roll over into the next one.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            while (i < 12) {
                calendar.set(Calendar.MONTH, i);
                months[i] = sdf.format(new Date(calendar.getTimeInMillis()));
                i++;
            }
            ArrayAdapter adapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.dialog_library_filter_spinner_item, R.id.text, months);
            monthSpinner.setAdapter(adapter);
            // Position 0 is the spinner default, so January needs no explicit selection.
            if (currentMonth > 0) monthSpinner.setSelection(currentMonth, false);
        }

        if (showYear) {
            yearSpinner.setVisibility(View.VISIBLE);
            int year = calendar.get(Calendar.YEAR);
            int sinceYear = getActivity().getResources().getInteger(R.integer.library_filter_current_year_since);
            int additionalYears = getActivity().getResources().getInteger(R.integer.library_filter_current_year_plus);
            int i = 0;
            // The range runs from sinceYear through the current year plus additionalYears,
            // inclusive. For example, sinceYear 3 below the current year with additionalYears 1
            // gives 3 + 1 + 1 = 5 entries. A sinceYear above year + additionalYears + 1 makes the
            // size negative.
            String[] years = new String[year - sinceYear + additionalYears + 1];
            for (int j = sinceYear; j <= year + additionalYears; j++, i++) {
                years[i] = j + "";
            }

            ArrayAdapter adapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.dialog_library_filter_spinner_item, R.id.text, years);
            yearSpinner.setAdapter(adapter);

            // An unset year (0) defaults to the current one. A year outside the range selects
            // nothing, so the first entry stays selected.
            if (currentYear == 0) {
                currentYear = Calendar.getInstance().get(Calendar.YEAR);
            }
            i=0;
            for (String t : years) {
                if (Integer.parseInt(t) == currentYear) yearSpinner.setSelection(i, false);
                i++;
            }
        }

        // Extras are shown only when a list was supplied; the showExtras flag alone is not enough.
        if (showExtras && extras != null) {
            extrasSpinner.setVisibility(View.VISIBLE);
            String[] extraTitles = new String[extras.length];
            for (int i = 0; i < extras.length; i++) {
                extraTitles[i] = extras[i].title;
            }
            ArrayAdapter adapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.dialog_library_filter_spinner_item, R.id.text, extraTitles);
            extrasSpinner.setAdapter(adapter);

            if (currentExtras != null) {
                int i = 0;
                for (LibraryFilterItem lfi : extras) {
                    // Items are matched by remoteId rather than by reference, so an equal item
                    // from another instance still selects its entry.
                    if (currentExtras.remoteId == lfi.remoteId) extrasSpinner.setSelection(i, false);
                    i++;
                }
            }
        }
        // restore spinner selections
        if (savedInstanceState != null) {
            // This runs last so that saved positions override the defaults chosen above.
            // currentMonth, currentYear and currentExtras are not kept in the bundle.
            monthSpinner.setSelection(savedInstanceState.getInt("currentMonth"), false);
            yearSpinner.setSelection(savedInstanceState.getInt("currentYear"), false);
            extrasSpinner.setSelection(savedInstanceState.getInt("currentExtras"), false);
        }
        return alertDialogBuilder.create();
    }

    public OnFilterSetListener getOnFilterSetListener() {
        return onFilterSetListener;
    }

    public void setOnFilterSetListener(OnFilterSetListener onFilterSetListener) {
        this.onFilterSetListener = onFilterSetListener;
    }

    /**
     * Set the month selection and show the month spinner
     * @param currentMonth month number from 0 (January) to 11 (December)
     */
    public void setCurrentMonth(int currentMonth) {
        this.currentMonth = currentMonth;
        this.showMonth = true;
    }

    /**
     * Set the year selection and show the year spinner
     * @param currentYear desired year
     */
    public void setCurrentYear(int currentYear) {
        this.currentYear = currentYear;
        this.showYear = true;
    }

    /**
     * Select one of the additional filter values and build the spinner for them
     * @param currentExtras LibraryFilterItem for default selection
     * @param extras array of all selectable LibraryFilterItems
     */
    public void setCurrentExtras(LibraryFilterItem currentExtras, LibraryFilterItem[] extras) {
        this.currentExtras = currentExtras;
        this.extras = extras;
        this.showExtras = true;
    }

    /**
     * Like the setters above, these flags only take effect if they are set before onCreateDialog
     * runs, which is the only place they are read.
     */
    public void setShowExtras(boolean showExtras) {
        this.showExtras = showExtras;
    }

    public void setShowMonth(boolean showMonth) {
        this.showMonth = showMonth;
    }

    public void setShowYear(boolean showYear) {
        this.showYear = showYear;
    }

    /**
     * Receives the year, the 0-based month and the extras item, with -1, -1 and null for any
     * filter whose spinner is hidden.
     */
    public interface OnFilterSetListener {
        public void onFilterSet(int year, int month, LibraryFilterItem extras);
    }
}
