/*
 * Holds the storage adapter the app currently uses and maps each StorageType to a newly built
 * InternalStorage or ExternalStorage adapter. The constructor falls back to internal storage when
 * external media can't be read and saves that choice in the preferences; setAdapter with a type
 * does no such check.
 */
package de.velbefen.epaper.android.base.file;

import android.content.Context;

import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;

public class FileStorage {

    public static final StorageType DEFAULT_STORAGE_TYPE = StorageType.EXTERNAL;
    private AbstractStorageAdapter adapter;
    private Context context;

    /**
     * Each type carries a string resource id for its display name.
     */
    public enum StorageType {
        INTERNAL(R.string.internal),
        EXTERNAL(R.string.external);

        private int stringResId;

        StorageType(int stringResId) {
            this.stringResId = stringResId;
        }

        public int stringResId() {
            return this.stringResId;
        }
    }

    public FileStorage(Context context, StorageType storageType) {
        this.context = context;

        // fall back to internal storage if external storage can't be read
        if(storageType == StorageType.EXTERNAL && !ExternalStorage.isReadable()) {
            storageType = StorageType.INTERNAL;
            AppContext.prefs().setStorageType(StorageType.INTERNAL);
        }

        setAdapter(storageType);
    }

    public void setAdapter(AbstractStorageAdapter adapter) {
        this.adapter = adapter;
    }

    public void setAdapter(StorageType storageType) {
        adapter = storageTypeToAdapter(context, storageType);
    }

    /**
     * Every call builds a fresh adapter, which starts its own root setup; a null type throws at
     * the switch.
     */
    public static AbstractStorageAdapter storageTypeToAdapter(Context context, StorageType storageType) {
        AbstractStorageAdapter adapter = null;

        switch(storageType) {
            case INTERNAL:
                adapter = new InternalStorage(context);
                break;
            case EXTERNAL:
                adapter = new ExternalStorage(context);
                break;
        }

        return adapter;
    }

    public AbstractStorageAdapter getAdapter() {
        return adapter;
    }

}
