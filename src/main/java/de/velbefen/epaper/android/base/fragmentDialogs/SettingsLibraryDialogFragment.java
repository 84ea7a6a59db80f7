/*
 * Shows library storage settings: the issue count and bytes used on the chosen storage type, a
 * choice between internal and external storage, a storage limit set as a percentage of that
 * storage's max size, and a tracking checkbox. The storageAdapter field starts as the app's
 * current adapter and is swapped whenever the spinner selection changes, so the counts and limit
 * text follow the pending choice. Storage type, adapter, limit and tracking flag are written only
 * in onValidationSuccessful. A receiver registered in onStart and unregistered in onStop rebuilds
 * the storage-type spinner when media is mounted or removed.
 */
package de.velbefen.epaper.android.base.fragmentDialogs;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.file.AbstractStorageAdapter;
import de.velbefen.epaper.android.base.file.ExternalStorage;
import de.velbefen.epaper.android.base.file.FileStorage;
import de.velbefen.epaper.android.base.tracking.IOL;
import de.velbefen.epaper.android.base.util.FormatFileSize;
import de.velbefen.epaper.android.base.util.IntentUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Library settings form
 */
public class SettingsLibraryDialogFragment extends AbstractLibraryDialogFragment {
    private TextView countDownloadedIssues;
    private TextView countSizeTaken;
    private TextView textStorageLimit;
    private Spinner storageType;
    private SeekBar storageLimit;
    private CheckBox allowTracking;

    /**
     * Created in onCreate but registered only between onStart and onStop, so it can rebuild the
     * spinner only while the dialog is started.
     */
    private BroadcastReceiver externalStorageStateReceiver;

    /**
     * Drives the stats and the limit's maximum; it is replaced when a new type is selected and is
     * handed to the app's file storage only on save.
     */
    private AbstractStorageAdapter storageAdapter;
    /**
     * Cached by countStats; updateTextStorageLimit compares the limit with it, so countStats has
     * to run first for the warning colour to be right.
     */
    private long documentsFileSizeTaken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Begins with the adapter already in use, so the stats first describe the storage
        // currently configured.
        storageAdapter = AppContext.fileStorage().getAdapter();

        externalStorageStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Rebuilding the list adds or drops the external option as media comes and goes.
                setStorageTypeView();
            }
        };
    }

    @Override
    protected View templateOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_settings, container, false);
        countDownloadedIssues = (TextView)view.findViewById(R.id.count_downloaded_issues);
        countSizeTaken = (TextView)view.findViewById(R.id.count_size_taken);
        textStorageLimit = (TextView)view.findViewById(R.id.text_storage_limit);
        storageType = (Spinner)view.findViewById(R.id.storage_type);
        storageLimit = (SeekBar)view.findViewById(R.id.storage_limit);
        allowTracking = (CheckBox)view.findViewById(R.id.allow_tracking);

        // Needs the storageType spinner, so it can only run after the views are looked up.
        setStorageTypeView();

        // Progress is a percentage from 0 to 100 of the adapter's max size, not a byte count.
        storageLimit.setMax(100);
        storageLimit.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                long maxSize = storageAdapter.getMaxSize();
                // Float division keeps small fractions from truncating to zero; e.g. progress 25
                // with maxSize 8,000,000,000 gives 2,000,000,000 bytes.
                long limit = (long) ((progress / 100.0f) * maxSize);
                updateTextStorageLimit(limit);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        return view;
    }

    protected void setStorageTypeView() {
        FileStorage.StorageType st = AppContext.prefs().getStorageType();
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        list.add(createNewSpinnerItem(FileStorage.StorageType.INTERNAL.name(), getString(FileStorage.StorageType.INTERNAL.stringResId())));
        // External is also listed when it is the saved type, so the stored choice stays selectable
        // even while the media is not writable.
        if(ExternalStorage.isWritable() || st == FileStorage.StorageType.EXTERNAL) {
            list.add(createNewSpinnerItem(FileStorage.StorageType.EXTERNAL.name(), getString(FileStorage.StorageType.EXTERNAL.stringResId())));
        }
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), list, R.layout.storage_type_item, new String[]{"text"}, new int[]{R.id.text});
        storageType.setAdapter(adapter);

        // Clearing the listener first keeps the new adapter and the selection below from counting
        // as a user change; posting re-attaches it only after work already queued on the view has
        // run.
        storageType.setOnItemSelectedListener(null);
        // Position 1 is picked only when the saved type is not internal and the external entry
        // exists; otherwise it falls back to internal at 0.
        storageType.setSelection(st != FileStorage.StorageType.INTERNAL && list.size() != 1 ? 1 : 0);
        storageType.post(new Runnable() {
            @Override
            public void run() {
                storageType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The row's "id" holds the enum constant's name, so valueOf turns it back
                        // into the type.
                        FileStorage.StorageType st = FileStorage.StorageType.valueOf(((Map<String, String>)parent.getItemAtPosition(position)).get("id"));
                        storageAdapter = FileStorage.storageTypeToAdapter(parent.getContext(), st);
                        // Passing -1 resets the limit to half of the newly selected storage's max
                        // size.
                        updateSeekBarStorageLimit(-1);
                        updateTextStorageLimit(-1);
                        countStats();

                        // storage type changed, so reset the web templates e-tag
                        AppContext.prefs().removeWebTemplatesETag();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        });
    }

    /**
     * "id" carries the enum name that is read back on selection and on save; "text" is the only
     * key SimpleAdapter shows.
     */
    private Map<String, String> createNewSpinnerItem(String key, String value) {
        Map<String, String> item = new HashMap<String, String>();
        item.put("id", key);
        item.put("text", value);
        return item;
    }

    @Override
    public void onStart() {
        super.onStart();
        AppContext.iolTracking().onActivityStart(this.getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_ADDITIONAL_SETTINGS);
        // Runs before updateTextStorageLimit so the red check uses the current size.
        countStats();
        // The stored limit is in bytes and is turned back into a percentage by
        // updateSeekBarStorageLimit.
        long limit = AppContext.prefs().getStorageLimit();
        updateSeekBarStorageLimit(limit);
        updateTextStorageLimit(limit);

        allowTracking.setChecked(AppContext.prefs().isAllowedTracking());

        // add or remove the Internal/External option based on is external storage attached/detached.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // The media broadcasts carry the volume's file: path as data.
        intentFilter.addDataScheme("file");
        getActivity().registerReceiver(externalStorageStateReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        AppContext.iolTracking().onActivityStop(this.getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_ADDITIONAL_SETTINGS);
        getActivity().unregisterReceiver(externalStorageStateReceiver);
        super.onStop();
    }

    protected void countStats() {
        // Both the size and the count are filtered by the storage type of the adapter currently
        // chosen.
        documentsFileSizeTaken = AppContext.documentDao().sumDocumentsFileSize(storageAdapter.getStorageType());
        setTextValue(countDownloadedIssues, getString(R.string.issues_downloaded), AppContext.documentDao().countDocuments(storageAdapter.getStorageType()) + "");
        setTextValue(countSizeTaken, getString(R.string.size_taken), FormatFileSize.formatFileSize(documentsFileSizeTaken, 3, true));
    }

    /**
     * Update the storage seek bar and set the progress based on given or half storage space
     * @param limit storage limit in bytes as long or half storage size by -1
     */
    protected void updateSeekBarStorageLimit(long limit) {
        long maxSize = storageAdapter.getMaxSize();
        if (limit == -1) limit = maxSize/2;
        // E.g. maxSize 10,000 and limit -1 gives 5,000, so progress is 50; the int cast drops any
        // fraction.
        storageLimit.setProgress((int) (((float) limit / maxSize) * 100));
    }

    protected void updateTextStorageLimit(long limit) {
        long maxSize = storageAdapter.getMaxSize();
        if (limit == -1) limit = maxSize/2;

        int color = R.color.settings_value_color;
        // Red marks a limit below the space downloaded issues already take.
        if (limit < documentsFileSizeTaken) color = R.color.red;
        setTextValue(textStorageLimit, getString(R.string.storage_limit),
                FormatFileSize.formatFileSize(limit, 3, false)+" / "+FormatFileSize.formatFileSize(maxSize, 3, true), color);
    }

    private void setTextValue(TextView textView, String prefix, String value) {
        setTextValue(textView, prefix, value, R.color.settings_value_color);
    }

    private void setTextValue(TextView textView, String prefix, String value, int color) {
        SpannableString span = new SpannableString(prefix+" "+value);
        // The colour covers only the value, which starts after the prefix and one space; e.g.
        // prefix "Size" spans characters 5 to 5 plus the value's length.
        span.setSpan(new ForegroundColorSpan(getResources().getColor(color)), prefix.length()+1, prefix.length()+1+value.length(), 0);
        textView.setText(span, TextView.BufferType.SPANNABLE);
    }

    @Override
    protected ContentValues collectValues() {
        // No form fields are collected; all settings are read straight from the widgets on save.
        return null;
    }

    @Override
    protected boolean validate(ContentValues contentValues) {
        // Accepts any input, because the seek bar and spinner cannot hold an invalid value.
        return true;
    }

    /**
     * Broadcast a storage type change if there is one and save the settings inside shared preferences
     * @param contentValues null, because we don't collect any values
     */
    @Override
    protected void onValidationSuccessful(ContentValues contentValues) {
        FileStorage.StorageType st = FileStorage.StorageType.valueOf(((Map<String, String>)storageType.getSelectedItem()).get("id"));
        // The comparison must happen before setStorageType overwrites the saved value, or a change
        // would never be detected.
        if (st != AppContext.prefs().getStorageType()) {
            IntentUtil.broadcastStorageTypeChanged(getActivity());
        }
        AppContext.prefs().setStorageType(st);
        AppContext.fileStorage().setAdapter(storageAdapter);

        AppContext.flurry().setState(allowTracking.isChecked(), getActivity());
        AppContext.prefs().setAllowedTracking(allowTracking.isChecked());
        if(allowTracking.isChecked()) {
            AppContext.iolTracking().initSession(AppContext.context());
        } else {
            AppContext.iolTracking().terminate();
        }

        // The percentage is applied to the selected adapter's max size, so the same progress gives
        // different byte limits on internal and external storage.
        long maxSize = storageAdapter.getMaxSize();
        long progress = storageLimit.getProgress();
        AppContext.prefs().setStorageLimit((long) ((progress / 100.0f) * maxSize));

        Toast.makeText(getActivity(), getString(R.string.settings_success), Toast.LENGTH_LONG).show();
        dismiss();
    }
}
