/*
 * Drives the library settings dialog. The first test starts with one fully downloaded issue and
 * mounted external storage. It checks the form's download count and size, then switches the
 * storage type and limit, turns tracking off, and presses OK. It verifies the toast, the prefs,
 * the storage adapter and the now empty library grid. The second test shows that the storage-type
 * choices follow the media state: one choice while external storage is removed, and two after a
 * media-mounted broadcast. Two helpers read text views and find fragments by type.
 */
package de.velbefen.epaper.android.base.fragmentDialogs;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.cyvidex.pc.epaper.android.uni.Host;
import de.velbefen.epaper.android.base.LibraryActivity;
import de.velbefen.epaper.android.base.LibraryFragmentLocal;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.file.FileStorage;
import de.velbefen.epaper.android.base.util.Cfg;
import de.velbefen.epaper.android.base.util.FormatFileSize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SettingsLibraryDialogFragmentTest {

    @Test
    public void settingsShowStatsAndSwitchStorageLimitAndTracking() throws Exception {
        // The issue is downloaded before launch, so the form counts one issue and its file size.
        Document issue = Host.downloadIssue(112502, Cfg.DownloadVariant.FULL);
        // The external storage has to be mounted for the form to offer it as a second storage
        // type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LibraryActivity library = (LibraryActivity) Host.launch().get();
        Host.settle();

        Host.openSettings(library).findViewById(R.id.settings).performClick();
        Host.settle();
        View form = fragment(library, SettingsLibraryDialogFragment.class).getView();

        assertEquals(library.getString(R.string.issues_downloaded) + " 1", text(form, R.id.count_downloaded_issues));
        // The size text uses the same formatFileSize call with 3 and true, so the two strings
        // match character for character.
        assertEquals(library.getString(R.string.size_taken) + " " + FormatFileSize.formatFileSize(issue.getFileSize(), 3, true),
                text(form, R.id.count_size_taken));
        ((Spinner) form.findViewById(R.id.storage_type)).setSelection(1);
        Host.settle();
        ((SeekBar) form.findViewById(R.id.storage_limit)).setProgress(25);
        ((CheckBox) form.findViewById(R.id.allow_tracking)).setChecked(false);
        form.findViewById(R.id.ok).performClick();
        Host.settle();

        assertEquals(library.getString(R.string.settings_success), ShadowToast.getTextOfLatestToast());
        assertEquals(FileStorage.StorageType.EXTERNAL, AppContext.prefs().getStorageType());
        // OK has to switch the live storage adapter too, not only the stored pref.
        assertEquals(FileStorage.StorageType.EXTERNAL, AppContext.fileStorage().getAdapter().getStorageType());
        assertEquals(AppContext.fileStorage().getAdapter().getMaxSize() / 4, AppContext.prefs().getStorageLimit());
        assertFalse(AppContext.prefs().isAllowedTracking());
        // the library lists the issues of the new storage only: none
        RecyclerView grid = fragment(library, LibraryFragmentLocal.class).getView().findViewById(R.id.grid);
        // The downloaded issue lives in the internal storage, so the grid for the new external
        // storage has no items.
        assertEquals(0, grid.getAdapter().getItemCount());
    }

    @Test
    public void storageTypesFollowTheMountedMedia() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        LibraryActivity library = (LibraryActivity) Host.launch().get();
        Host.settle();
        Host.openSettings(library).findViewById(R.id.settings).performClick();
        Host.settle();
        Spinner storageType = fragment(library, SettingsLibraryDialogFragment.class).getView().findViewById(R.id.storage_type);
        // With external storage removed, only one storage type is offered.
        assertEquals(1, storageType.getAdapter().getCount());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Changing the state alone is not enough, because the form updates when it receives the
        // media-mounted broadcast. The same spinner is checked afterwards, so its adapter must
        // change in place.
        library.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sdcard1")));
        Host.settle();
        assertEquals(2, storageType.getAdapter().getCount());
    }

    private static String text(View form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    /**
     * Returns the first fragment of the given type in the activity's fragment manager. It throws
     * AssertionError, so a missing fragment fails the test with its class name.
     */
    private static Fragment fragment(LibraryActivity library, Class<? extends Fragment> type) {
        for (Fragment fragment : library.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
