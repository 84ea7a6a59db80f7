package de.velbefen.epaper.android.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.cyvidex.pc.epaper.android.uni.Host;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.ui.library.LibraryRecyclerAdapter;
import de.velbefen.epaper.android.base.util.Cfg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentAbstractTest {

    @Test
    public void longPressInLibraryDeletesIssueFilesAndRow() throws Exception {
        Host.downloadIssue(112502, Cfg.DownloadVariant.FULL);
        LibraryActivity library = (LibraryActivity) Host.launch().get();
        Host.settle();
        RecyclerView grid = fragment(library, LibraryFragmentLocal.class).getView().findViewById(R.id.grid);

        grid.findViewHolderForItemId(112502).itemView.performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(library.getString(R.string.confirm_delete), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();

        assertArrayEquals(new String[0], AppContext.fileStorage().getAdapter().getLibraryDocumentsRootDirectory().list());
        assertNull(AppContext.documentDao().findByRemoteId(112502));
        assertEquals(0, grid.getAdapter().getItemCount());
        LibraryRecyclerAdapter shop = (LibraryRecyclerAdapter) ((RecyclerView) fragment(library, LibraryFragmentShop.class)
                .getView().findViewById(R.id.grid)).getAdapter();
        assertEquals(Document.DocumentLibraryStatus.NONE,
                shop.getItem(shop.getItemPositionByRemoteItemId(112502)).getDocumentLibraryStatus());
    }

    private static <T extends Fragment> T fragment(LibraryActivity library, Class<T> type) {
        for (Fragment fragment : library.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

}
