/*
 * Robolectric tests of the shop's issue detail screen on a 360x640 dp xhdpi configuration. Each
 * test prepares the backend through Host, then starts the detail activity either from a tap in the
 * library or from the intent IntentUtil builds. It then asserts on the screen's texts, the disc
 * banner's visibility and its option rows. The start helper turns a captured Intent into a fully
 * set-up activity and lets Host.settle run pending work, so assertions see the screen after its
 * loading. The text and buttons helpers read the views the assertions compare.
 */
package de.velbefen.epaper.android.base;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import de.cyvidex.pc.epaper.android.uni.Host;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.ui.library.LibraryRecyclerAdapter;
import de.velbefen.epaper.android.base.util.IntentUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The issue detail screen (J4) and the preview it offers (J9), against the backend stand-in: issue
 * 122501 has a disc, 112501 has none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShopDetailActivityTest {

    @Test
    public void tapOnAShopIssueOpensItsDetailScreen() throws Exception {
        Host.backend();
        LibraryActivity library = (LibraryActivity) Host.launch().get();
        // Settling lets the library finish building its fragments and grid before they are
        // searched.
        Host.settle();
        RecyclerView grid = null;
        // If no LibraryFragmentShop is attached, grid stays null and the adapter lookup below
        // fails with a NullPointerException.
        for (android.support.v4.app.Fragment fragment : library.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LibraryFragmentShop) {
                grid = fragment.getView().findViewById(R.id.grid);
            }
        }
        // The adapter maps the remote issue id to its row, so the test does not depend on grid
        // order; findViewHolderForAdapterPosition returns null for a row that is not laid out, so
        // the issue must be visible on the screen.
        int position = ((LibraryRecyclerAdapter) grid.getAdapter()).getItemPositionByRemoteItemId(122501);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();

        // The click only records the started intent in the application's shadow; start builds the
        // activity from it, and the class it names is checked against the mod config's choice.
        Activity detail = start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(AppContext.modConfig().getShopDetailActivity(), detail.getClass());
        assertEquals("Magazine 12 - January 2025 (with disc)", text(detail, R.id.name));
        assertTrue(text(detail, R.id.info).contains("Included in the subscription of publication 12."));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.dvd_banner).getVisibility());
        // not logged in: the login and register rows instead of downloads
        List<String> buttons = buttons(detail);
        // Sorting makes the comparison independent of the order of the two rows.
        Collections.sort(buttons);
        assertEquals(Arrays.asList(detail.getString(R.string.login), detail.getString(R.string.register)), buttons);
    }

    @Test
    public void purchasedIssueOffersItsFullAndLiteDownloadsWithTheirSizes() throws Exception {
        // The purchase is recorded for this device's uid before the screen starts, so it opens
        // with download rows instead of login rows.
        Host.backend().addPurchase(AppContext.getDeviceUid(), 112501);
        Activity detail = start(IntentUtil.getShopDocumentDetailActivityIntent(RuntimeEnvironment.getApplication(), 112501));

        String download = detail.getString(R.string.download);
        // Both rows carry the same button label, so the rows are told apart only by their text,
        // checked below in layout order: lite first, then full.
        assertEquals(Arrays.asList(download, download), buttons(detail));
        ViewGroup options = detail.findViewById(R.id.options);
        // The pattern needs the label, a space and a size in parentheses that starts with a digit
        // and ends in KB, such as "X (123 KB)"; the exact size is left open.
        assertTrue(text(options.getChildAt(0), R.id.text).matches(detail.getString(R.string.lite_version) + " \\(\\d.* KB\\)"));
        assertTrue(text(options.getChildAt(1), R.id.text).matches(detail.getString(R.string.full_version) + " \\(\\d.* KB\\)"));
        assertEquals(View.GONE, detail.findViewById(R.id.dvd_banner).getVisibility());
    }

    @Test
    public void previewButtonShowsTheIssuePreviewInTheWebApp() throws Exception {
        Host.backend();
        Activity detail = start(IntentUtil.getShopDocumentDetailActivityIntent(RuntimeEnvironment.getApplication(), 122501));
        // The preview click starts another activity, captured the same way as the detail screen.
        detail.findViewById(R.id.preview).performClick();

        Activity news = start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        WebView web = news.findViewById(R.id.web);
        // The URL doubles as the failure message so a mismatch shows what was loaded; only its
        // ending is compared, so the start of the URL may vary.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("/web/templates/index.html#preview,122501"));
    }

    private static Activity start(Intent intent) throws Exception {
        // The named class is loaded by reflection and narrowed with asSubclass, which throws
        // ClassCastException for a non-activity; setup() creates, starts, resumes and shows it
        // with the intent attached.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // Settling lets work queued during the start finish before anything is read.
        Host.settle();
        return activity;
    }

    private static String text(Object parent, int id) {
        // Accepts an activity or a view as root so rows can be searched too; any other type fails
        // the cast, and a missing id or non-text view fails on the next line.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** The buttons of the option rows, top to bottom. */
    private static List<String> buttons(Activity detail) {
        ViewGroup options = detail.findViewById(R.id.options);
        List<String> buttons = new ArrayList<>();
        // Rows without a button view are skipped, so the list holds only labels of rows that have
        // one, in child order.
        for (int i = 0; i < options.getChildCount(); i++) {
            View button = options.getChildAt(i).findViewById(R.id.button);
            if (button != null) {
                buttons.add(((TextView) button).getText().toString());
            }
        }
        return buttons;
    }
}
