/*
 * Tests NewsActivity, which shows web templates in a WebView, together with Host.backend(). It
 * covers template download and loading, links from other apps, the URL schemes the page may
 * navigate to, behaviour without a connection, downloading templates again, and the rating prompt.
 * open() builds the activity from IntentUtil's news intent and waits for background work, and
 * follow() hands a URL to the WebView's client as the page would, then returns the next started
 * activity. The tests read the last URL the WebView was asked to load, including the javascript:
 * URLs the activity uses to call into the page.
 */
package de.velbefen.epaper.android.base;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import de.cyvidex.base.epaper.android.settings.SettingsFragmentOverviewTest;
import de.cyvidex.pc.epaper.android.uni.Host;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.settings.SettingsDialogFragment;
import de.velbefen.epaper.android.base.ui.web.EpaperJavascriptInterface;
import de.velbefen.epaper.android.base.util.IntentUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

    @Test
    public void newsAppShowsTheTemplatesDownloadedFromTheStandIn() throws Exception {
        Host.backend();
        Host.launch();
        Host.settle(); // the launcher downloads the web templates
        String templates = AppContext.fileStorage().getAdapter().getWebTemplatesDirPath();
        assertTrue(new File(templates, "index.html").isFile());

        NewsActivity news = open("9001");
        WebView web = news.findViewById(R.id.web);
        // The article id becomes the fragment "#article-<id>" on the local index.html.
        assertEquals("file://" + templates + "index.html#article-9001", shadowOf(web).getLastLoadedUrl());

        // the templates call the bridge once the page is loaded
        ((EpaperJavascriptInterface) shadowOf(web).getJavascriptInterface("Native")).onPageLoadFinished();
        Host.settle();
        assertEquals(View.GONE, news.findViewById(R.id.splash).getVisibility());
        // Once the page reports it has loaded, the splash hides and the activity passes the
        // server's base URL into the page through a javascript: URL.
        assertEquals("javascript:window.Native.setServerBaseUrl('http://127.0.0.1:18089/');", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aSharedArticleLinkFromAnotherAppOpensTheArticle() throws Exception {
        Host.backend();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("epaper-idg-pc://share/article-9003"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity checks that the manifest routes this scheme with CATEGORY_BROWSABLE to
        // NewsActivity, and the activity is then built directly with the same Intent.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(NewsActivity.class.getName(), target.activityInfo.name);

        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, link).setup().get();
        Host.settle();
        String templates = AppContext.fileStorage().getAdapter().getWebTemplatesDirPath();
        // the external route of the templates: ",,<id>" (as stubs/backend/data/webapp/index.html reads it)
        assertEquals("file://" + templates + "index.html#,,9003",
                shadowOf((WebView) news.findViewById(R.id.web)).getLastLoadedUrl());
    }

    @Test
    public void webAppLinksDoWhatTheyName() throws Exception {
        Host.backend();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET); // granted at install
        NewsActivity news = open("9001");
        WebView web = news.findViewById(R.id.web);

        Intent detail = follow(web, "epaper://issue/detail/112501");
        assertEquals("de.cyvidex.base.epaper.android.ShopDetailActivity", detail.getComponent().getClassName());
        // The number after /detail/ is passed as a long extra, and the trailing-slash form below
        // must yield the same number.
        assertEquals(112501L, detail.getLongExtra("domain_document_remote_id", 0));
        // an id with a trailing slash
        assertEquals(112501L, follow(web, "epaper://issue/detail/112501/").getLongExtra("domain_document_remote_id", 0));
        assertEquals(LibraryActivity.class.getName(), follow(web, "epaper://library").getComponent().getClassName());
        assertEquals("http://www.example.org/a", follow(web, "external://www.example.org/a").getDataString());
        Intent share = follow(web, "social://www.example.org/article/9001");
        assertEquals("com.facebook.FacebookActivity", share.getComponent().getClassName());
        assertTrue(share.getExtras().toString().contains("link=http://www.example.org/article/9001"));

        // An e-mail app is installed first; the mailto: link then starts an Intent that wraps the
        // mail Intent in EXTRA_INTENT, with the recipient, subject and body split out of the
        // mailto query.
        SettingsFragmentOverviewTest.installSendApp(news, "com.android.email");
        Intent mail = follow(web, "mailto:leser@mail.publisher.example?subject=Frage&body=Hallo")
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"leser@mail.publisher.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Frage", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hallo", mail.getStringExtra(Intent.EXTRA_TEXT));

        follow(web, "epaper://settings");
        // Settings open as a dialog fragment in this activity rather than as a new activity, so
        // follow returns nothing useful here.
        assertTrue(news.getSupportFragmentManager().getFragments().get(0) instanceof SettingsDialogFragment);

        follow(web, "cache://127.0.0.1:18089/images/news1.jpg#img1");
        String image = AppContext.fileStorage().getAdapter().getWebImagePath("http://127.0.0.1:18089/images/news1.jpg#img1");
        assertTrue(new File(image).length() > 0);
        assertEquals("javascript:mn.imageLoader.receiveFromApp('file://" + image + "','img1')", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void withoutTemplatesOrConnectionTheNewsAppSaysSo() throws Exception {
        // the development dialog's templates URL, where nothing answers
        AppContext.prefs().setWebTemplatesOverriddenUrl("http://127.0.0.1:1/webapp");
        NewsActivity news = open("9001");

        assertEquals(news.getString(R.string.error_no_connection_once), ShadowToast.getTextOfLatestToast());
        // The failed download leaves nothing stored as templates.
        assertFalse(AppContext.fileStorage().getAdapter().webTemplatesExists());
    }

    @Test
    public void templatesGoneButTheirETagKeptAreDownloadedAgain() throws Exception {
        Host.backend();
        open("9001"); // downloads the templates and keeps their ETag
        File templates = new File(AppContext.fileStorage().getAdapter().getWebTemplatesDirPath());
        // Only the files are deleted, and the kept ETag could let a conditional request report the
        // templates as unchanged; the second open still has to load them.
        for (File file : templates.listFiles()) {
            assertTrue(file.delete()); // as when the storage that held them is gone
        }

        NewsActivity news = open("9002");
        // templates is a File here, and its toString has no trailing slash, so "/index.html"
        // supplies the separator, unlike the String path used in the other tests.
        assertEquals("file://" + templates + "/index.html#article-9002",
                shadowOf((WebView) news.findViewById(R.id.web)).getLastLoadedUrl());
    }

    /**
     * The rating prompt (J38) comes once, ten days after the first start, and opens the store page. NewsActivity
     * reads Robolectric's clock (robolectric.properties).
     */
    @Test
    public void ratingPromptComesTenDaysAfterTheFirstStart() throws Exception {
        Host.backend();
        open("9001");
        // After nine days the prompt does not yet appear.
        ShadowSystemClock.advanceBy(Duration.ofDays(9));
        open("9001");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Two more days make eleven, past the ten-day mark, so this open shows the prompt.
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        NewsActivity news = open("9001");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(news.getString(R.string.rate_the_app), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        // Confirming starts the store's details page for the app's own package.
        assertEquals("market://details?id=" + news.getPackageName(), shadowOf(news).getNextStartedActivity().getDataString());

        // reset() clears the latest dialog, so the null check below sees only a new prompt.
        ShadowAlertDialog.reset();
        // A year later there is still no prompt, because it comes only once.
        ShadowSystemClock.advanceBy(Duration.ofDays(365));
        open("9001");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The web page navigates to the URL; returns the activity that this started, if any. */
    private static Intent follow(WebView web, String url) throws InterruptedException {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // shouldOverrideUrlLoading must return true, meaning the app handles the URL instead of
        // the WebView loading it; the URL serves as the failure message.
        assertTrue(url, client.shouldOverrideUrlLoading(web, url));
        Host.settle();
        // This returns null when the URL started no activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens an article of the web app as a widget or push message does. */
    private static NewsActivity open(String articleId) throws InterruptedException {
        // Every call builds a new activity, and the ones from earlier calls are not finished.
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class,
                IntentUtil.getNewsActivityIntent(AppContext.context(), articleId)).setup().get();
        Host.settle();
        return news;
    }
}
