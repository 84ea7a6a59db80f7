/*
 * Tests article search from two entry points: the library menu and the open reader. Both use
 * helpers from AbstractRenderActivityTest and its PageWebView shadow. query() types into the
 * toolbar's search action view and fires IME_ACTION_SEARCH, and next() gives the activity started
 * by the previous one. The first test checks the minimum-length message, the result row and the
 * open button leading to pager index 4. The second checks that the result intent resolves to the
 * reader's own class, hands it over through newIntent, and reads the highlighted page file the web
 * view loaded.
 */
package de.velbefen.epaper.android.base.search;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivityTest;
import de.velbefen.epaper.android.base.util.Cfg;

import static de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivityTest.menu;
import static de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivityTest.next;
import static de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivityTest.settle;
import static de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Article search (J18, J19) against the stand-in, whose issue 122501 has "cloud" only in the article on page 4.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AbstractRenderActivityTest.PageWebView.class)
public class SearchResultsActivityTest {

    /** From the library: a too-short query gets the app's message; a hit shows its issue and leads to its page. */
    @Test
    public void globalSearchFindsTheArticleAndLeadsToItsPage() throws Exception {
        Activity library = AbstractRenderActivityTest.launchWithIssue(122501, Cfg.DownloadVariant.FULL).get();
        shadowOf(library).clickMenuItem(R.id.search);
        Activity search = next(library).get();
        // "cl" has two characters, below the minimum of 3 passed into the message, so a toast
        // appears and no activity is started.
        query(search, "cl");
        assertEquals(search.getString(R.string.search_query_too_short, 3), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(search).getNextStartedActivity());

        query(search, "cloud");
        assertEquals(search.getString(R.string.search_results_found, 1), ((TextView) search.findViewById(R.id.info)).getText().toString());
        AdapterView<?> results = search.findViewById(R.id.adapter_view);
        // getView with a null convertView builds a fresh row to inspect, without laying out the
        // list.
        View hit = results.getAdapter().getView(0, null, results);
        assertEquals("Magazine 12 - January 2025 (with disc)", text(hit, R.id.document_title));
        assertEquals("Smart home security", text(hit, R.id.article_title));
        assertTrue(text(hit, R.id.description).contains("without cloud risks"));

        shadowOf(results).performItemClick(0);
        Activity detail = next(search).get();
        // In the options list, child 0 is the lite row and child 1 holds the button checked below.
        View open = ((ViewGroup) detail.findViewById(R.id.options)).getChildAt(1).findViewById(R.id.button); // below the lite row
        assertEquals(detail.getString(R.string.open), ((TextView) open).getText().toString());
        open.performClick();
        Activity reader = next(detail).get();
        assertEquals(4, ((ViewPager) reader.findViewById(R.id.pager)).getCurrentItem()); // page 4, after the ad page
    }

    /** From the reader: the hit opens its page in the open reader, with the query highlighted. */
    @Test
    public void searchInTheIssueOpensThePageWithTheQueryHighlighted() throws Exception {
        ActivityController<? extends Activity> reader = AbstractRenderActivityTest.openFromLibrary(122501, Cfg.DownloadVariant.FULL);
        menu(reader.get(), R.id.search);
        Activity search = next(reader.get()).get();
        // "Cloud" is capitalized while the page text says "cloud", so the search must match
        // regardless of case. The highlight wraps the page's own lowercase spelling.
        query(search, "Cloud");
        AdapterView<?> results = search.findViewById(R.id.adapter_view);
        assertEquals(1, results.getAdapter().getCount());
        // The page label is the page string followed by ": 4".
        assertEquals(search.getString(R.string.page) + ": 4", text(results.getAdapter().getView(0, null, results), R.id.page));

        shadowOf(results).performItemClick(0);
        // the reader is below the search in the task: CLEAR_TOP | SINGLE_TOP hands it the intent
        Intent intent = shadowOf(search).getNextStartedActivity();
        // Rather than starting a new activity, the test checks that the intent resolves to the
        // reader's class. It then finishes the search and hands the intent to the existing reader
        // through newIntent.
        assertEquals(reader.get().getClass().getName(), reader.get().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        search.finish();
        reader.newIntent(intent);
        settle();
        ViewPager pager = reader.get().findViewById(R.id.pager);
        assertEquals(4, pager.getCurrentItem());
        String url = shadowOf(webView(pager)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/issue4.page.html_search"));
        String page = new String(Files.readAllBytes(new File(url.substring("file://".length())).toPath()), StandardCharsets.UTF_8);
        // The app's highlight color string goes into a font tag wrapped around the matched word.
        assertTrue(page.contains("without <font style=\"background-color:" + search.getString(R.string.search_query_highlight_color) + "\">cloud</font> risks"));
    }

    /** Types QUERY into the search field of the toolbar and presses the keyboard's search key. */
    private static void query(Activity search, String query) throws InterruptedException {
        // The search field is the action view of the toolbar's search menu item.
        EditText field = (EditText) ((Toolbar) search.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
