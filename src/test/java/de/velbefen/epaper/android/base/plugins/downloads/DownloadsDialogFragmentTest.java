/*
 * Tests the downloads dialog of a fully downloaded issue, 122501, opened from the reader's menu.
 * The first test signs up a new address on the welcome screen and opens the reader. It checks the
 * single disc tab and its two groups, then opens an entry's detail and sends the download by mail.
 * It looks for that mail in the backend outbox. The second test edits the issue's downloads.json
 * so that one entry belongs to disc 3, which gives two tabs. It picks the second tab and recreates
 * the reader to check that the choice and its list survive. The helpers come from
 * AbstractRenderActivityTest, whose WebView shadow is also installed here.
 */
package de.velbefen.epaper.android.base.plugins.downloads;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import de.cyvidex.pc.epaper.android.uni.Host;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.fragmentDialogs.WelcomeScreenDialogFragment;
import de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivityTest;
import de.velbefen.epaper.android.base.util.Cfg;

import static de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivityTest.launchWithIssue;
import static de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivityTest.menu;
import static de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivityTest.open;
import static de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The disc downloads of an issue (J17): the list from the reader's menu, a download's detail and its mail. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AbstractRenderActivityTest.PageWebView.class)
public class DownloadsDialogFragmentTest {

    @Test
    public void downloadsDialogListsTheDiscAndMailsTheLink() throws Exception {
        // Starts the library with issue 122501 downloaded in its full variant, so the reader can
        // open it.
        ActivityController<? extends Activity> library = launchWithIssue(122501, Cfg.DownloadVariant.FULL);
        // A unique address, so that the mail found in the outbox can only belong to this run.
        String email = "reader" + System.nanoTime() + "@example.org";
        // Signing up first gives the app an email address to send the download link to.
        register((FragmentActivity) library.get(), email);
        FragmentActivity reader = (FragmentActivity) open(library, 122501).get();

        menu(reader, R.id.downloads);
        View downloads = Host.dialog(reader, DownloadsDialogFragment.TAG);
        ViewGroup tabs = downloads.findViewById(R.id.header);
        // All entries of the file belong to disc 1, so there is a single tab labelled "Disc 1".
        assertEquals(1, tabs.getChildCount());
        assertEquals(reader.getString(R.string.disc) + " 1", ((TextView) tabs.getChildAt(0).findViewById(R.id.text)).getText().toString());
        ExpandableListView list = downloads.findViewById(R.id.content);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        list.expandGroup(1);
        settle();
        // The packed position (1, 0) means the first child of group 1. getFlatListPosition turns
        // it into the row index across all expanded groups.
        int child = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        // getChildAt counts only the rows on screen, so the first visible position is subtracted.
        // For example, flat row 2 with the first visible row at 0 gives child 2.
        View item = list.getChildAt(child - list.getFirstVisiblePosition());
        list.performItemClick(item, child, 0);
        settle();

        View detail = Host.dialog(reader, DownloadDetailDialogFragment.TAG);
        assertEquals("Disk Checker", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        ViewGroup table = detail.findViewById(R.id.table);
        // Row 0 of the detail table holds the platforms and row 1 holds the licence.
        assertEquals("Windows, Linux", ((TextView) table.getChildAt(0).findViewById(R.id.right)).getText().toString());
        assertEquals("Freeware", ((TextView) table.getChildAt(1).findViewById(R.id.right)).getText().toString());
        detail.findViewById(R.id.download).performClick();
        settle();
        assertEquals(reader.getString(R.string.download_email_sent), ShadowToast.getTextOfLatestToast());
        List<String> outbox = Host.backend().outbox();
        // The newest mail is taken from the end of the outbox, since earlier mails may be there as
        // well.
        String mail = outbox.get(outbox.size() - 1);
        // The mail must name the reader's address and the download's title, and contain its path
        // /downloads/7.
        assertTrue(mail, mail.contains(email) && mail.contains("Disk Checker") && mail.contains("/downloads/7"));
    }

    /** With discs 1 and 3, the tab of disc 3 stays selected with its downloads when the reader is recreated. */
    @Test
    public void selectedDiscTabOutlivesARotation() throws Exception {
        ActivityController<? extends Activity> library = launchWithIssue(122501, Cfg.DownloadVariant.FULL);
        // downloads.json sits in the json folder under the issue's root directory for the full
        // variant.
        Path downloads = Paths.get(AppContext.fileStorage().getAdapter().getFileDocument(
                AppContext.documentDao().findByRemoteId(122501), Cfg.DownloadVariant.FULL).getRootDir(), "json", "downloads.json");
        Files.write(downloads, new String(Files.readAllBytes(downloads), StandardCharsets.UTF_8)
                .replace("\"disc\": 1, \"title\": \"Small Office\"", "\"disc\": 3, \"title\": \"Small Office\"").getBytes(StandardCharsets.UTF_8));
        // The reader is opened only after the edit, so it reads the file with discs 1 and 3.
        ActivityController<? extends Activity> reader = open(library, 122501);
        menu(reader.get(), R.id.downloads);
        ((ViewGroup) Host.dialog((FragmentActivity) reader.get(), DownloadsDialogFragment.TAG).findViewById(R.id.header))
                .getChildAt(1).findViewById(R.id.text).performClick();
        settle();

        // recreate tears the reader down and rebuilds it from saved state, as a rotation does.
        reader.recreate();
        settle();
        View dialog = Host.dialog((FragmentActivity) reader.get(), DownloadsDialogFragment.TAG);
        ViewGroup tabs = dialog.findViewById(R.id.header);
        assertTrue(tabs.getChildAt(1).findViewById(R.id.text).isSelected());
        ExpandableListView list = dialog.findViewById(R.id.content);
        // The list of disc 3 holds only the moved entry "Small Office" in its first group.
        assertEquals("Small Office", ((Download) list.getExpandableListAdapter().getChild(0, 0)).getTitle());
        tabs.getChildAt(0).findViewById(R.id.text).performClick();
        settle();
        // Switching back to disc 1 reuses the same list view with a new adapter content, starting
        // with "Disk Checker".
        assertEquals("Disk Checker", ((Download) list.getExpandableListAdapter().getChild(0, 0)).getTitle());
    }

    /** Signs up through the welcome screen that the first start of the app shows. */
    private static void register(FragmentActivity library, String email) throws Exception {
        // This works only while the welcome screen of the first start is showing.
        Host.dialog(library, WelcomeScreenDialogFragment.TAG).findViewById(R.id.register).performClick();
        settle();
        View form = Host.dialog(library, "REGISTER");
        ((TextView) form.findViewById(R.id.email)).setText(email);
        ((TextView) form.findViewById(R.id.password)).setText("secret1");
        ((TextView) form.findViewById(R.id.re_password)).setText("secret1");
        form.findViewById(R.id.ok).performClick();
        settle();
    }

}
