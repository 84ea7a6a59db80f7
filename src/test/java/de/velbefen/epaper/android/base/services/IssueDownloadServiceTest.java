/*
 * Robolectric tests of the issue download service, each driving the library app the way a user
 * would: a tap on an issue in the shop tab, the detail screen that tap starts, and the button of
 * one version's row, which queues the service. The checks then read the result back from four
 * places: the library documents directory on disk, the document DAO, the shop and local library
 * tabs, and the download notification inflated from its remote views. Free storage is faked per
 * test with ShadowStatFs. Steps that start work are followed by Host.settle before anything is
 * asserted.
 */
package de.velbefen.epaper.android.base.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import de.cyvidex.pc.epaper.android.uni.Host;
import de.velbefen.epaper.android.base.LibraryActivity;
import de.velbefen.epaper.android.base.LibraryFragmentLocal;
import de.velbefen.epaper.android.base.LibraryFragmentShop;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.ui.library.LibraryRecyclerAdapter;
import de.velbefen.epaper.android.base.util.Cfg;
import de.velbefen.epaper.android.base.util.IntentUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IssueDownloadServiceTest {

    /**
     * Remote id of the issue that launchWithPurchaseAndSpace buys for this device; the last test
     * uses 122501 instead, an issue the device has not bought.
     */
    private static final long ISSUE = 112502;

    @Test
    public void purchasedIssueDownloadsFromDetailScreenIntoLibrary() throws Exception {
        // 262144 free blocks of 4 KB are 1 GiB, far above the space the detail screen asks for, so
        // the download is allowed.
        LibraryActivity library = launchWithPurchaseAndSpace(262144);

        tapDownload(openDetail(library, ISSUE), R.string.full_version);
        Host.settle();

        // Takes the first entry of the documents directory, which here is the only folder the
        // download created; its name ends in the variant it holds.
        File folder = documentsDir().listFiles()[0];
        assertTrue(folder.getName().endsWith("_FULL"));
        assertTrue(new File(folder, "thumbnail/1.jpg").isFile());
        assertTrue(new File(folder, "html/issue1.page.html").isFile());
        // The DAO row records the full variant as version 1.
        Document row = AppContext.documentDao().findByRemoteId(ISSUE);
        assertEquals(1, row.getFullVersion());
        // The same issue is marked downloaded in the shop tab and is also listed in the local tab.
        assertEquals(Document.DocumentLibraryStatus.DOWNLOADED, item(library, LibraryFragmentShop.class, ISSUE).getDocumentLibraryStatus());
        assertNotNull(item(library, LibraryFragmentLocal.class, ISSUE));
        // The status text is read from a freshly inflated copy of the last posted notification.
        assertEquals(library.getString(R.string.download_done), notificationText(R.id.text_status));
    }

    @Test
    public void fullDownloadReplacesLiteVersion() throws Exception {
        // Downloads both variants without the UI; the listing is taken between them so it shows
        // what the lite download left.
        Host.downloadIssue(ISSUE, Cfg.DownloadVariant.LITE);
        String[] lite = documentsDir().list();
        Document row = Host.downloadIssue(ISSUE, Cfg.DownloadVariant.FULL);

        assertTrue(lite[0].endsWith("_LITE"));
        // One folder after the full download means the lite folder was replaced, not kept beside
        // it.
        assertEquals(1, documentsDir().list().length);
        assertTrue(documentsDir().list()[0].endsWith("_FULL"));
        assertEquals(1, row.getFullVersion());
        // The replaced lite variant is marked -1 on the row.
        assertEquals(-1, row.getLiteVersion());
    }

    @Test
    public void stopInNotificationCancelsRunningDownloadAndLeavesNoDocument() throws Exception {
        LibraryActivity library = launchWithPurchaseAndSpace(262144);
        tapDownload(openDetail(library, ISSUE), R.string.full_version);

        // The stand-in answers only after the stop was pressed, so the download is still running then
        // (Host.settle would wait for the waiting download thread, so the service is run by hand).
        synchronized (Host.backend()) {
            // The detail button only queued the service intent, so the service is built from that
            // intent and started here with flags 0 and start id 1.
            Robolectric.buildService(IssueDownloadService.class, shadowOf(library.getApplication()).getNextStartedService())
                    .create().startCommand(0, 1);
            // Polls at most 2000 times with 10 ms sleeps, about 20 seconds, idling the main looper
            // each time so posted notification updates run, until the notification exists and
            // shows its stop button.
            for (int i = 0; i < 2000 && (notificationView() == null
                    || notificationView().findViewById(R.id.stop).getVisibility() != View.VISIBLE); i++) {
                Thread.sleep(10);
                shadowOf(library.getMainLooper()).idle();
            }
            // The click goes to a newly inflated copy of the notification view, and idling the
            // looper runs what the click posted while the backend is still held.
            notificationView().findViewById(R.id.stop).performClick();
            shadowOf(library.getMainLooper()).idle();
        }
        // Leaving the synchronized block lets the backend answer; settling then lets the cancelled
        // download end before the checks.
        Host.settle();

        // A cancelled download leaves neither a folder nor a DAO row.
        assertArrayEquals(new String[0], documentsDir().list());
        assertNull(AppContext.documentDao().findByRemoteId(ISSUE));
        assertEquals(library.getString(R.string.download_canceled), notificationText(R.id.text_status));
    }

    @Test
    public void downloadOverStorageLimitWarnsAndGoesOn() throws Exception {
        LibraryActivity library = launchWithPurchaseAndSpace(262144);
        // The limit is set after launch and before the tap, so this download is measured against
        // it, and the issue exceeds it, as the toast below shows.
        AppContext.prefs().setStorageLimit(1000);

        tapDownload(openDetail(library, ISSUE), R.string.full_version);
        Host.settle();

        assertEquals(library.getString(R.string.storage_exceeded), ShadowToast.getTextOfLatestToast());
        // The row exists, so the warning did not stop the download.
        assertNotNull(AppContext.documentDao().findByRemoteId(ISSUE));
    }

    @Test
    public void notEnoughSpaceShowsDialogBeforeAndAfterDownload() throws Exception {
        // 8 blocks of 4 KB: less than three times the issue's 11.4 KB, so the detail screen refuses
        LibraryActivity library = launchWithPurchaseAndSpace(8);
        tapDownload(openDetail(library, ISSUE), R.string.full_version);
        Host.settle();

        // No service intent was queued: the detail screen refused the download itself.
        assertNull(shadowOf(library.getApplication()).peekNextStartedService());
        assertEquals(library.getString(R.string.not_enough_space_on_storage), dialogMessage());
        // Dismissing matters because dialogMessage returns null for a dialog that is no longer
        // showing, so the next check can only pass on a new dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // a download that fails (this issue is not bought) with little space left reports it to the screen
        IntentUtil.startDownloadService(library, item(library, LibraryFragmentShop.class, 122501), Cfg.DownloadVariant.FULL, false);
        Host.settle();

        assertEquals(library.getString(R.string.not_enough_space_on_storage), dialogMessage());
        // The failed download stores no row.
        assertNull(AppContext.documentDao().findByRemoteId(122501));
    }

    /** Buys ISSUE for this device, gives the storage BLOCKS free blocks of 4 KB and starts the app. */
    private static LibraryActivity launchWithPurchaseAndSpace(int blocks) throws Exception {
        // The purchase is keyed by this device's uid, so it counts for the app launched below.
        Host.backend().addPurchase(AppContext.getDeviceUid(), ISSUE);
        // On the root path the total stays at 262144 blocks while free and available blocks are
        // both set to BLOCKS.
        ShadowStatFs.registerStats("/", 262144, blocks, blocks);
        // Host.launch hands back something whose get() is the started activity, cast to
        // LibraryActivity.
        LibraryActivity library = (LibraryActivity) Host.launch().get();
        Host.settle();
        return library;
    }

    /** Taps an issue in the shop tab and starts the detail screen that the tap asks for. */
    private static Activity openDetail(LibraryActivity library, long remoteId) throws Exception {
        RecyclerView grid = fragment(library, LibraryFragmentShop.class).getView().findViewById(R.id.grid);
        // The view holder is looked up by item id, so the grid's item ids must be the issues'
        // remote ids.
        grid.findViewHolderForItemId(remoteId).itemView.performClick();
        // Robolectric records started activities instead of running them, so the detail screen is
        // built here from the recorded intent's component class.
        Intent detail = shadowOf(library).getNextStartedActivity();
        // setup() takes the activity from creation up to resumed before the settle.
        Activity activity = Robolectric.buildActivity(Class.forName(detail.getComponent().getClassName())
                .asSubclass(Activity.class), detail).setup().get();
        Host.settle();
        return activity;
    }

    /** Taps the button of the detail screen's row for the version named VERSIONRES. */
    private static void tapDownload(Activity detail, int versionRes) {
        ViewGroup options = detail.findViewById(R.id.options);
        for (int i = 0; i < options.getChildCount(); i++) {
            TextView text = options.getChildAt(i).findViewById(R.id.text);
            // A prefix match, because the row's text can hold more after the version's name.
            if (text != null && text.getText().toString().startsWith(detail.getString(versionRes))) {
                options.getChildAt(i).findViewById(R.id.button).performClick();
                return;
            }
        }
        // Fails the test when no row carries that version.
        throw new AssertionError("no row for " + detail.getString(versionRes));
    }

    private static <T extends Fragment> T fragment(LibraryActivity library, Class<T> type) {
        // Returns the first fragment of the wanted type among the activity's support fragments.
        for (Fragment fragment : library.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The library tab's list item for an issue, or null. */
    private static Document item(LibraryActivity library, Class<? extends Fragment> tab, long remoteId) {
        RecyclerView grid = fragment(library, tab).getView().findViewById(R.id.grid);
        LibraryRecyclerAdapter adapter = (LibraryRecyclerAdapter) grid.getAdapter();
        // The adapter position is found by remote id and the item is read at that position.
        return adapter.getItem(adapter.getItemPositionByRemoteItemId(remoteId));
    }

    private static File documentsDir() {
        // The root under which each downloaded issue gets its own folder.
        return AppContext.fileStorage().getAdapter().getLibraryDocumentsRootDirectory();
    }

    /** The download notification as the system would draw it. */
    private static View notificationView() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(IssueDownloadService.NOTIFICATION_ID);
        // Null while no notification with the service's id is posted; otherwise the content remote
        // views are applied into a new FrameLayout, giving a fresh view on each call.
        return notification == null ? null : notification.contentView.apply(context, new FrameLayout(context));
    }

    private static String notificationText(int id) {
        return ((TextView) notificationView().findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was shown or the latest one is dismissed.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }
}
