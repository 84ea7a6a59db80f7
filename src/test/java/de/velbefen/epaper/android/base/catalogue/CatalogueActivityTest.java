/*
 * Robolectric tests of the catalogue of an issue's articles: in the reader on phone and tablet, in
 * a lite issue that opens straight into it, and in how it reads the issue's files. They share the
 * PageWebView shadow and helpers from AbstractRenderActivityTest. openFromLibrary opens a
 * downloaded issue, menu triggers a toolbar item, next builds the activity last started and settle
 * runs pending work. The phone test hands the catalogue's result to the reader through its shadow,
 * so the reader's page change can be checked.
 */
package de.velbefen.epaper.android.base.catalogue;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import de.cyvidex.pc.epaper.android.uni.Host;

import de.velbefen.epaper.android.base.NewsActivity;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Article;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.plugins.file.AbstractFileDocument;
import de.velbefen.epaper.android.base.util.IntentUtil;
import de.velbefen.epaper.android.base.plugins.downloads.DownloadsDialogFragment;
import de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivityTest;
import de.velbefen.epaper.android.base.util.Cfg;

import static de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivityTest.menu;
import static de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivityTest.next;
import static de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivityTest.openFromLibrary;
import static de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catalogue of an issue's articles (J13) and the lite issue's articles (J14). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AbstractRenderActivityTest.PageWebView.class)
public class CatalogueActivityTest {

    @Test
    public void catalogueListsTheArticlesAndATapGoesToItsPage() throws Exception {
        Activity reader = openFromLibrary(122501, Cfg.DownloadVariant.FULL).get();
        menu(reader, R.id.catalogue);
        // The request is peeked, not consumed, so next can still build the catalogue from it and
        // receiveResult can later answer it.
        Intent started = shadowOf(reader).peekNextStartedActivityForResult().intent;
        Activity catalogue = next(reader).get();

        ExpandableListView list = catalogue.findViewById(R.id.list);
        // Three section groups; group 2 is "Practice", whose first article is tapped below.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Practice", ((TextView) list.getExpandableListAdapter().getGroupView(2, false, null, list)).getText().toString());
        // The downloads item must open its dialog under DownloadsDialogFragment.TAG, otherwise the
        // dismiss throws a NullPointerException; dismissing it clears the way for the tap.
        menu(catalogue, R.id.downloads);
        ((DialogFragment) ((FragmentActivity) catalogue).getSupportFragmentManager().findFragmentByTag(DownloadsDialogFragment.TAG)).dismiss();
        tapArticle(list, 2, "Smart home security");

        // The catalogue's result code and intent are delivered to the reader as the answer to its
        // request; settle then lets the reader turn its pager.
        shadowOf(reader).receiveResult(started, shadowOf(catalogue).getResultCode(), shadowOf(catalogue).getResultIntent());
        settle();
        assertEquals(4, ((ViewPager) reader.findViewById(R.id.pager)).getCurrentItem()); // page 4, after the ad page
    }

    /** On a tablet the reader shows the catalogue as a dialog beside the page. */
    @Test
    @Config(qualifiers = "sw600dp-w600dp-h960dp")
    public void tabletShowsTheCatalogueBesideThePage() throws Exception {
        // The sw600dp qualifiers select the tablet layout, where the catalogue item opens
        // CatalogueDialogFragment inside the reader.
        FragmentActivity reader = (FragmentActivity) openFromLibrary(122501, Cfg.DownloadVariant.FULL).get();
        menu(reader, R.id.catalogue);
        DialogFragment dialog = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag(CatalogueDialogFragment.TAG);
        tapArticle((ExpandableListView) dialog.getDialog().findViewById(R.id.list), 2, "Smart home security");

        // The tapped dialog closes itself and the pager moves without any activity result being
        // passed.
        assertNull(reader.getSupportFragmentManager().findFragmentByTag(CatalogueDialogFragment.TAG));
        assertEquals(4, ((ViewPager) reader.findViewById(R.id.pager)).getCurrentItem()); // page 4, after the ad page
    }

    /** A lite issue opens as its catalogue; an article opens in the news view, which reads it aloud. */
    @Test
    public void liteIssueOpensItsArticlesWhichAreReadAloud() throws Exception {
        // The lite download of 112501 opens as the catalogue activity, not the reader.
        Activity catalogue = openFromLibrary(112501, Cfg.DownloadVariant.LITE).get();
        assertFalse(((Toolbar) catalogue.findViewById(R.id.toolbar)).getMenu().findItem(R.id.downloads).isEnabled()); // no discs
        ExpandableListView list = catalogue.findViewById(R.id.list);
        // A packed position names a child by group and index; its flat position counts visible
        // rows, and subtracting the first visible position gives the index among the list's child
        // views.
        int child = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        list.performItemClick(list.getChildAt(child - list.getFirstVisiblePosition()), child, 0);

        NewsActivity news = (NewsActivity) next(catalogue).get();
        String url = shadowOf((WebView) news.findViewById(R.id.web)).getLastLoadedUrl();
        // Only the template path, the "il," prefix of the fragment and the article file for
        // 1125011 are checked, leaving the middle free.
        assertTrue(url, url.contains("/web/templates/index.html#il,") && url.endsWith(",article_1125011.json"));
        menu(news, R.id.text_to_speech);
        // The first menu press starts reading; the speech shadow lets the test complete the
        // engine's initialisation by hand.
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the speech engine is bound
        // Title and paragraphs are spoken as one string with no separators, as the expected text
        // shows.
        assertEquals("Backup strategies for everyoneA backup that was never restored is only a hope."
                        + "Schedule an automatic backup and test a restore once a month.",
                speech.getLastSpokenText());
        assertEquals(Locale.GERMANY, speech.getCurrentLanguage());
        // A second press of the same item stops reading and shuts the engine down.
        menu(news, R.id.text_to_speech);
        assertTrue(speech.isShutdown());
    }

    /** A catalogue opened at an article opens it in the news view once, not again when it is recreated. */
    @Test
    public void catalogueOpenedAtAnArticleOpensItOnlyOnItsFirstCreation() throws Exception {
        // The issue is downloaded before the library starts, so the catalogue can be opened
        // directly through IntentUtil.
        Document issue = Host.downloadIssue(112501, Cfg.DownloadVariant.LITE);
        Activity library = Host.launch().get();
        settle();
        // The article id 1125011 passed here is the one the catalogue is expected to open on
        // creation.
        IntentUtil.startCatalogueActivity(library, issue, Cfg.DownloadVariant.LITE, 1, 1125011, 0, null);
        ActivityController<? extends Activity> catalogue = next(library);
        // getNextStartedActivity consumes this intent, so the check after recreate sees only new
        // starts.
        assertEquals(NewsActivity.class.getName(), shadowOf(catalogue.get()).getNextStartedActivity().getComponent().getClassName());

        // recreate destroys and rebuilds the activity with its saved state, as on a configuration
        // change.
        catalogue.recreate();
        settle();
        // Null means the rebuilt catalogue started nothing.
        assertNull(shadowOf(catalogue.get()).getNextStartedActivity());
    }

    /** Articles of different sections that share an order value are all listed. */
    @Test
    public void catalogueListsArticlesThatShareAnOrder() throws Exception {
        Document issue = Host.downloadIssue(112501, Cfg.DownloadVariant.LITE);
        // The file document gives the issue's root directory on disk, under which
        // json/articles.json is edited.
        AbstractFileDocument file = AppContext.fileStorage().getAdapter().getFileDocument(issue, Cfg.DownloadVariant.LITE);
        Path articles = Paths.get(file.getRootDir(), "json", "articles.json");
        // Every "order": 2 becomes "order": 1, so articles in different sections share an order
        // value; the replace matches only that exact spacing.
        Files.write(articles, new String(Files.readAllBytes(articles), StandardCharsets.UTF_8)
                .replace("\"order\": 2", "\"order\": 1").getBytes(StandardCharsets.UTF_8));
        final List<String> sections = new ArrayList<>();
        // getCatalogue reads the file and calls back with section names mapped to their articles;
        // the callback may run later, hence the settle before reading.
        file.getCatalogue(new AbstractFileDocument.OnJsonDataReadyListener<Map<String, List<Article>>>() {
            @Override
            public void onJsonDataReady(Map<String, List<Article>> catalogue) {
                sections.addAll(catalogue.keySet());
            }
        });
        settle();

        // All three sections are still present, in the order News, Practice, Test.
        assertEquals("[News, Practice, Test]", sections.toString());
    }

    /** Opens group GROUP of the catalogue LIST and taps its first article, which is TITLE. */
    private static void tapArticle(ExpandableListView list, int group, String title) throws InterruptedException {
        // Clicking the group's flat position with a null view expands it; settle lets the list lay
        // out the new rows before the child is looked up.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
        settle();
        int child = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
        // The row must be on screen, otherwise getChildAt returns null and the title lookup
        // throws.
        View item = list.getChildAt(child - list.getFirstVisiblePosition());
        // The title check makes sure the intended article is the one tapped.
        assertEquals(title, ((TextView) item.findViewById(R.id.title)).getText().toString());
        list.performItemClick(item, child, 0);
        settle();
    }
}
