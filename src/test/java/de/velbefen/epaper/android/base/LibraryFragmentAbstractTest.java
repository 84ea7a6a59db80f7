/*
 * Tests the shop and library tabs of LibraryActivity against issues written straight to the
 * database by store() and against the backend that Host.backend() starts. Each test seeds the
 * database, launches through launch(), and reads a tab's RecyclerView through fragment(), tab()
 * and grid(). items() turns the adapter contents into "remoteId status" strings, so a whole list
 * compares in one assertion. filter() drives the calendar menu item and the filter dialog's
 * spinners as a user would. The fixed 360 by 640 dp xhdpi configuration sets the screen the grids
 * are laid out on.
 */
package de.velbefen.epaper.android.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import de.cyvidex.pc.epaper.android.uni.Host;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.fragmentDialogs.LibraryFilterDialogFragment;
import de.velbefen.epaper.android.base.ui.library.LibraryRecyclerAdapter;
import de.velbefen.epaper.android.base.util.Cfg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shop and library tabs of the launcher (J1 to J3) against the backend stand-in, whose issues are
 * 112502 (publication 11, Feb 2025, version 1), 122501 (12, Jan 2025), 112501 (11, Jan 2025, version 2)
 * and 122412 (12, Dec 2024), newest first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LibraryFragmentAbstractTest {

    @Test
    public void shopListsTheIssuesMarkedDownloadedOrUpdateByTheStoredVersion() throws Exception {
        store(112502, 1, "2025-02-05 06:00:00 +0100"); // the stand-in's version
        store(112501, 1, "2025-01-08 06:00:00 +0100"); // older than the stand-in's version 2
        LibraryActivity activity = launch().get();

        RecyclerView grid = grid(activity, 0);
        // The shop keeps the order of the offered list, not the order of storing, and issues that
        // were never stored read NONE.
        assertEquals("[112502 DOWNLOADED, 122501 NONE, 112501 UPDATE, 122412 NONE]", items(grid).toString());
        // Only the downloaded issue shows its icon, and the unstored one hides it as GONE rather
        // than INVISIBLE.
        assertEquals(View.VISIBLE, grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.icon).getVisibility());
        assertEquals(View.GONE, grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.icon).getVisibility());
    }

    @Test
    public void libraryListsTheStoredIssuesNewestFirst() throws Exception {
        // The issues are stored in the opposite order to the one expected, so the assertion tests
        // the sort and not the insertion order.
        store(112501, 1, "2025-01-08 06:00:00 +0100");
        store(112502, 1, "2025-02-05 06:00:00 +0100");
        LibraryActivity activity = launch().get();

        // a stored issue reads NONE; an older version than the shop's is flagged UPDATE
        assertEquals("[112502 NONE, 112501 UPDATE]", items(grid(activity, 1)).toString());
    }

    @Test
    public void libraryShowsTheListOfTheLastOfTwoOverlappingReloads() throws Exception {
        store(112501, 1, "2025-01-08 06:00:00 +0100");
        LibraryActivity activity = launch().get();
        // The library tab's fragment is found by its class, and the test calls its listener method
        // directly below.
        LibraryFragmentLocal library = (LibraryFragmentLocal) fragment(activity, 1);
        // the tasks run at once and their results wait on the main thread, as when the thread pool is quicker
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            // The first reload runs before 112502 is stored, so its result holds only 112501,
            // while the second reload sees both issues; both results then wait on the main looper.
            library.onDocumentProcessingFinished(null, 112501);
            store(112502, 1, "2025-02-05 06:00:00 +0100");
            library.onDocumentProcessingFinished(null, 112502);
        } finally {
            // The override is reset in finally, so the inline executor does not stay in force if
            // the block throws.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        Host.settle();

        // If the older result were applied last, the grid would show only 112501, so the later
        // reload's list has to win.
        assertEquals("[112502 NONE, 112501 UPDATE]", items(grid(activity, 1)).toString());
    }

    @Test
    public void emptyLibraryShowsItsMessageAndOnItsFirstShowingSwitchesToTheShop() throws Exception {
        // The controller is kept so the same activity can be recreated below.
        ActivityController<LibraryActivity> controller = launch();
        ViewPager pager = controller.get().findViewById(R.id.pager);
        // This switches to the library tab while the database holds no issues.
        pager.setCurrentItem(1);
        Host.settle();
        TextView info = tab(controller.get(), 1).findViewById(R.id.info);
        assertEquals(controller.get().getString(R.string.library_zero_results), info.getText().toString());
        // Showing the empty message does not move the pager off the library tab at this point.
        assertEquals(1, pager.getCurrentItem());

        // recreate() destroys the activity and builds it again from its saved state.
        controller.recreate(); // restored on the library tab with new fragments
        Host.settle();
        // With the library still empty, the restored activity ends on the shop tab rather than the
        // library tab it was saved on.
        assertEquals(0, ((ViewPager) controller.get().findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void filterNarrowsShopAndLibraryToAYearAndAPublication() throws Exception {
        // Two issues of publications 11 and 12 fall in the filtered year and one issue of
        // publication 12 falls in the year before, so the filter has to cut by both year and
        // publication.
        store(112501, 2, "2025-01-08 06:00:00 +0100");
        store(122501, 1, "2025-01-15 06:00:00 +0100");
        store(122412, 1, "2024-12-11 06:00:00 +0100");
        LibraryActivity activity = launch().get();

        filter(activity, "2025", "Kreisausgabe Nord"); // publication 12
        // Only 122501 passes in the shop, and its stored version 1 matches the offered version,
        // hence DOWNLOADED.
        assertEquals("[122501 DOWNLOADED]", items(grid(activity, 0)).toString());
        View shop = tab(activity, 0);
        // Setting a filter makes the date bar visible in the tab it was set on.
        assertEquals(View.VISIBLE, shop.findViewById(R.id.library_date_bar).getVisibility());
        assertEquals("Filter: Kreisausgabe Nord für  2025", ((TextView) shop.findViewById(R.id.selected_date)).getText().toString());

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // The library tab keeps a filter of its own, set here to publication 11.
        filter(activity, "2025", "Stadtausgabe"); // publication 11
        // 112501 was stored at version 2, equal to the offered version, so it carries no UPDATE
        // flag, unlike the version-1 case in libraryListsTheStoredIssuesNewestFirst.
        assertEquals("[112501 NONE]", items(grid(activity, 1)).toString());

        View library = tab(activity, 1);
        // Cancelling the selection clears the library's filter, hides its bar and brings back all
        // three stored issues, newest first.
        library.findViewById(R.id.cancel_date_selection).performClick();
        Host.settle();
        assertEquals("[122501 NONE, 112501 NONE, 122412 NONE]", items(grid(activity, 1)).toString());
        assertEquals(View.GONE, library.findViewById(R.id.library_date_bar).getVisibility());
    }

    @Test
    public void databaseFilterTakesTheWholeYearAndThePublicationFromTheIssueId() throws Exception {
        // in the device's time zone, as the filter counts the year
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SimpleDateFormat published = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        // The first minute of the next year and the last minute of the year before lie just
        // outside the filtered year, while the first and last minutes inside it must be kept;
        // 122510 differs from the others only in its publication.
        store(112601, 1, published.format(local.parse("2026-01-01 00:00")));
        store(112512, 1, published.format(local.parse("2025-12-31 23:59")));
        store(112511, 1, published.format(local.parse("2025-01-01 00:00")));
        store(122510, 1, published.format(local.parse("2025-10-01 00:00")));
        store(112412, 1, published.format(local.parse("2024-12-31 23:59")));
        // Any instant inside the year serves as the reference, because Calendar.YEAR widens it to
        // the whole calendar year.
        Calendar year = Calendar.getInstance();
        year.setTime(local.parse("2025-06-01 12:00"));

        // "11" keeps only ids whose leading two digits are 11, so 112512 and 112511 pass and
        // 122510, from publication 12, is dropped.
        assertEquals("[112512 NONE, 112511 NONE]", ids(AppContext.documentDao().findDocuments(
                AppContext.prefs().getStorageType(), year, Calendar.YEAR, "11")).toString());
        // With "0" every in-year issue comes back, ordered by publication time with the newest
        // first.
        assertEquals("[112512 NONE, 122510 NONE, 112511 NONE]", ids(AppContext.documentDao().findDocuments(
                AppContext.prefs().getStorageType(), year, Calendar.YEAR, "0")).toString());
    }

    /** Stores a full issue as a finished download leaves it in the database. */
    static void store(long id, int version, String published) {
        Document document = new Document();
        document.setRemoteId(id);
        document.setTitle("Issue " + id);
        document.setVersion(version);
        document.setPublished(published);
        document.setFullVersion(version);
        AppContext.documentDao().insertOrUpdateByStorageTypeAndRemoteId(document, AppContext.prefs().getStorageType(), Cfg.DownloadVariant.FULL);
    }

    @Test
    public void longPressInLibraryDeletesIssueFilesAndRow() throws Exception {
        // The issue is set up through Host.downloadIssue, so the delete below has both files and a
        // database row to remove.
        Host.downloadIssue(112502, Cfg.DownloadVariant.FULL);
        LibraryActivity library = launch().get();
        RecyclerView grid = grid(library, 1);

        // findViewHolderForItemId returns null when no holder has that id or the adapter has no
        // stable ids, and the call on it would then throw.
        grid.findViewHolderForItemId(112502).itemView.performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(library.getString(R.string.confirm_delete), shadowOf(dialog).getMessage().toString());
        // The positive button confirms the delete, and settle waits for it to finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();

        // An empty array rather than null means the root directory still exists and only its
        // contents are gone.
        assertArrayEquals(new String[0], AppContext.fileStorage().getAdapter().getLibraryDocumentsRootDirectory().list());
        assertNull(AppContext.documentDao().findByRemoteId(112502));
        assertEquals(0, grid.getAdapter().getItemCount());
        // The shop tab is updated as well: the issue it still lists drops back to NONE.
        LibraryRecyclerAdapter shop = (LibraryRecyclerAdapter) grid(library, 0).getAdapter();
        assertEquals(Document.DocumentLibraryStatus.NONE,
                shop.getItem(shop.getItemPositionByRemoteItemId(112502)).getDocumentLibraryStatus());
    }

    /**
     * Host.backend() is called before Host.launch(), and the cast is unchecked because the
     * controller that launch returns is not typed to LibraryActivity.
     */
    private static ActivityController<LibraryActivity> launch() throws Exception {
        Host.backend();
        @SuppressWarnings("unchecked")
        ActivityController<LibraryActivity> controller = (ActivityController<LibraryActivity>) Host.launch();
        Host.settle();
        return controller;
    }

    /** The menu's calendar item, then the year and the publication in the filter dialog, then OK. */
    private static void filter(LibraryActivity activity, String year, String publication) throws Exception {
        // The calendar item goes straight to onOptionsItemSelected without the menu UI, and settle
        // lets the dialog fragment appear so it can be found by its TAG.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.calendar));
        Host.settle();
        AlertDialog dialog = (AlertDialog) ((LibraryFilterDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(LibraryFilterDialogFragment.TAG)).getDialog();
        // The spinners are set by the text of an entry, and select fails the test if that entry is
        // missing.
        select(dialog.<Spinner>findViewById(R.id.year), year);
        select(dialog.<Spinner>findViewById(R.id.extras), publication);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    private static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // equals is called on the wanted text, so only adapters whose items are Strings can
            // match.
            if (item.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError(item + " is not offered");
    }

    /** The view of the shop (tab 0) or the library (tab 1). */
    private static View tab(LibraryActivity activity, int tab) {
        return fragment(activity, tab).getView();
    }

    private static LibraryFragmentAbstract fragment(LibraryActivity activity, int tab) {
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Tab 0 maps to LibraryFragmentShop and any other number to LibraryFragmentLocal;
            // comparing exact classes means a subclass never matches.
            if (fragment.getClass() == (tab == 0 ? LibraryFragmentShop.class : LibraryFragmentLocal.class)) {
                return (LibraryFragmentAbstract) fragment;
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    private static RecyclerView grid(LibraryActivity activity, int tab) {
        return tab(activity, tab).findViewById(R.id.grid);
    }

    /**
     * Items are read through getItem rather than through views, so off-screen items count too.
     */
    private static List<String> items(RecyclerView grid) {
        LibraryRecyclerAdapter adapter = (LibraryRecyclerAdapter) grid.getAdapter();
        List<Document> documents = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            documents.add(adapter.getItem(i));
        }
        return ids(documents);
    }

    private static List<String> ids(List<Document> documents) {
        List<String> ids = new ArrayList<>();
        for (Document document : documents) {
            // This builds entries such as "112502 DOWNLOADED", and List.toString joins them as
            // "[a, b]" for the comparisons.
            ids.add(document.getRemoteId() + " " + document.getDocumentLibraryStatus());
        }
        return ids;
    }
}
