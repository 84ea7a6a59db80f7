package de.velbefen.epaper.android.base.file;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Root is the app-specific external files folder. getExternalFilesDir returns null while shared
 * storage is unavailable, which makes the base class poll.
 */
public class ExternalStorage extends AbstractStorageAdapter {

    /**
     * These flags are static and shared by all instances. Every public query refreshes them first,
     * so they reflect the current mount state.
     */
    private static boolean isWritable = false;
    private static boolean isReadable = false;

    public ExternalStorage(Context context) {
        super(context);

        // Runs after the base constructor, which may already have started the background polling.
        refreshStates();
    }

    /**
     * local state refresh
     */
    private static void refreshStates() {
        String state = Environment.getExternalStorageState();

        if(Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            isWritable = true;
            isReadable = true;
        } else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            isReadable = true;
            isWritable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            isWritable = false;
            isReadable = false;
        }
    }

    /**
     * @return true if the device is modifiable
     */
    public static boolean isWritable() {
        refreshStates();
        return isWritable;
    }

    /**
     * @return true if the device is readable
     */
    public static boolean isReadable() {
        refreshStates();
        return isReadable;
    }

    @Override
    public File getRootDirectory() {
        return context.getExternalFilesDir(null);
    }

    @Override
    public FileStorage.StorageType getStorageType() {
        return FileStorage.StorageType.EXTERNAL;
    }
}
