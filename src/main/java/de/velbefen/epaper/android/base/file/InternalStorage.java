/*
 * Storage adapter that places the library in the app-private internal files directory from
 * getFilesDir and reports itself as INTERNAL storage.
 */
package de.velbefen.epaper.android.base.file;

import android.content.Context;

import java.io.File;

public class InternalStorage extends AbstractStorageAdapter {

    public InternalStorage(Context context) {
        super(context);
    }

    @Override
    public File getRootDirectory() {
        return context.getFilesDir();
    }

    @Override
    public FileStorage.StorageType getStorageType() {
        return FileStorage.StorageType.INTERNAL;
    }
}
