package de.velbefen.epaper.android.base.plugins.renderer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;

import de.cyvidex.base.epaper.android.plugins.renderer.html.HtmlActivity;
import de.cyvidex.pc.epaper.android.uni.Host;
import de.velbefen.android.generic.util.BackgroundForegroundActivityHelper;
import de.velbefen.epaper.android.base.LibraryActivity;
import de.velbefen.epaper.android.base.LibraryFragmentLocal;
import de.velbefen.epaper.android.base.NewsActivity;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.bookmarks.AddBookmarkDialogFragment;
import de.velbefen.epaper.android.base.bookmarks.BookmarksDialogFragment;
import de.velbefen.epaper.android.base.plugins.downloads.DownloadDetailDialogFragment;
import de.velbefen.epaper.android.base.util.Cfg;
import de.velbefen.epaper.android.base.util.IntentUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Reading an issue in the HTML renderer (J10, J12, J16), opened from the library as the user does, with pages as
 * a WebView lays out the stand-in's pages (1060 x 1511 CSS pixels a page, zoomed to fit the width).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AbstractRenderActivityTest.PageWebView.class)
public class AbstractRenderActivityTest {

    /** What the browser engine reports for a page of the stand-in; Robolectric's WebView has no engine. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        @RealObject
        private WebView web;

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            web.setWillNotDraw(false);
            return reflector(ViewFrame.class, web).setFrame(left, top, right, bottom);
        }

        @Implementation
        protected float getScale() {
            String url = getLastLoadedUrl();
            return web.getWidth() / (url != null && url.contains("doublepage") ? 2120f : 1060f);
        }

        @Implementation
        protected int getContentHeight() {
            return 1511;
        }
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @Test
    public void issueOpensOnItsFirstPageAndPagesOn() throws Exception {
        Activity reader = openFromLibrary(122501, Cfg.DownloadVariant.FULL).get();
        ViewPager pager = reader.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount()); // 4 pages and the ad page after page 2
        assertEquals(0, pager.getCurrentItem());
        assertTrue(shadowOf(webView(pager)).getLastLoadedUrl().endsWith("_FULL/html/issue1.page.html"));

        pager.setCurrentItem(1);
        settle();
        assertEquals(reader.getString(R.string.page_with_number, "2"), ((TextView) reader.findViewById(R.id.toast)).getText().toString());
        assertTrue(shadowOf(webView(pager)).getLastLoadedUrl().endsWith("issue2.page.html"));

        View strip = reader.findViewById(R.id.page_shortcuts_root);
        tap(webView(pager), 160, 5); // above the page's article area
        assertEquals(View.VISIBLE, strip.getVisibility());
        ((ViewGroup) ((ViewGroup) strip).getChildAt(0)).getChildAt(3).performClick();
        settle();
        assertEquals(4, pager.getCurrentItem());
        assertTrue(shadowOf(webView(pager)).getLastLoadedUrl().endsWith("issue4.page.html"));
    }

    /** J15: the ad page after page 2 holds its ad unit; swiping passes it, page numbers and page links name the content pages. */
    @Test
    public void adPageStandsAfterPageTwoAndPageNumbersPassIt() throws Exception {
        ActivityController<? extends Activity> controller = openFromLibrary(122501, Cfg.DownloadVariant.FULL);
        FragmentActivity reader = (FragmentActivity) controller.get();
        ViewPager pager = reader.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        settle();
        PublisherAdView ad = (PublisherAdView) ((ViewGroup) current(pager)).getChildAt(1);
        assertEquals(reader.getString(R.string.swipe_ad_1), ad.getAdUnitId());
        assertFalse(texts(ad), texts(ad).contains("Missing AdActivity")); // the SDK's error box while the manifest lacks it
        assertEquals(View.GONE, webView(pager).getVisibility());

        pager.setCurrentItem(3);
        settle();
        assertEquals(reader.getString(R.string.page_with_number, "3"), ((TextView) reader.findViewById(R.id.toast)).getText().toString());
        assertTrue(shadowOf(webView(pager)).getLastLoadedUrl().endsWith("issue3.page.html"));
        menu(reader, R.id.bookmarks);
        Host.dialog(reader, BookmarksDialogFragment.TAG).findViewById(R.id.insert_new).performClick();
        settle();
        assertTrue(((TextView) Host.dialog(reader, AddBookmarkDialogFragment.TAG).findViewById(R.id.bookmark_name)).getText()
                .toString().endsWith(reader.getString(R.string.page) + " 3"));

        pager.setCurrentItem(1);
        settle();
        tap(webView(pager), 160, 380); // page 2's area that links to page 4
        assertEquals(4, pager.getCurrentItem());

        // a search result on page 2 hands its query to the pages held, the ad page among them, which loads again
        controller.newIntent(IntentUtil.getHtmlActivityIntent(((AbstractRenderActivity<?>) reader).getDocument(), 2, -1, null,
                false, new Intent().putExtra("extras_search_query", "Disk")));
        settle();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        settle();
        assertEquals(2, ((ViewGroup) current(pager)).getChildCount()); // the web view and one ad view
    }

    @Test
    public void tapOnAnAreaOpensItsArticle() throws Exception {
        Activity reader = openFromLibrary(122501, Cfg.DownloadVariant.FULL).get();
        ViewPager pager = reader.findViewById(R.id.pager);
        menu(reader, R.id.interactive_layer); // hides the areas: the tap shows the bars instead
        tap(webView(pager), 160, 200);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.page_shortcuts_root).getVisibility());
        assertNull(shadowOf(reader).peekNextStartedActivity());

        menu(reader, R.id.interactive_layer);
        tap(webView(pager), 160, 200);
        NewsActivity news = (NewsActivity) next(reader).get();
        String url = shadowOf((WebView) news.findViewById(R.id.web)).getLastLoadedUrl();
        assertTrue(url, url.contains("/web/templates/index.html#il,") && url.endsWith(",article_1225011.json"));
    }

    /** Turned to landscape on page 3, the reader shows the spread of pages 2-3; an area on its right page is page 3's. */
    @Test
    public void landscapeShowsSpreadsWithTheAreasOfBothPages() throws Exception {
        ActivityController<? extends Activity> controller = openFromLibrary(122501, Cfg.DownloadVariant.FULL);
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(3); // page 3, after the ad page
        settle();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        controller.visible();
        settle();
        FragmentActivity reader = (FragmentActivity) controller.get();
        ViewPager pager = reader.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount()); // 1, 2-3, the ad page, 4
        assertEquals(1, pager.getCurrentItem());
        assertTrue(shadowOf(webView(pager)).getLastLoadedUrl().endsWith("issue2.doublepage.html"));

        tap(webView(pager), 300, 280); // the software area at the foot of page 3
        DialogFragment detail = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag(DownloadDetailDialogFragment.TAG);
        assertEquals("Disk Checker", ((TextView) detail.getDialog().findViewById(R.id.title)).getText().toString());
        detail.getDialog().findViewById(R.id.download).performClick();
        assertEquals(reader.getString(R.string.err_download_login_required), ShadowToast.getTextOfLatestToast());
        detail.dismiss();

        TabLayout tabs = reader.findViewById(R.id.tabs);
        tabs.getTabAt(0).select();
        settle();
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    /** The page read when the app went to the background is where the next start of the app opens. */
    @Test
    public void nextStartReopensThePageReadWhenTheAppWentToTheBackground() throws Exception {
        ActivityController<? extends Activity> reader = openFromLibrary(122501, Cfg.DownloadVariant.FULL);
        ((ViewPager) reader.get().findViewById(R.id.pager)).setCurrentItem(3); // page 3, after the ad page
        settle();
        reader.pause().stop();

        Activity library = Host.launch().get();
        Activity reopened = next(library).get();
        assertEquals(3, ((ViewPager) reopened.findViewById(R.id.pager)).getCurrentItem());
        library.finish();
        Host.settle();
        Activity again = Host.launch().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /** Another issue handed to the open reader (a bookmark of it, say) takes the place of the issue shown. */
    @Test
    public void anotherIssueHandedToTheReaderIsShown() throws Exception {
        Document other = Host.downloadIssue(122412, Cfg.DownloadVariant.FULL);
        ActivityController<? extends Activity> reader = openFromLibrary(122501, Cfg.DownloadVariant.FULL);
        reader.newIntent(IntentUtil.getHtmlActivityIntent(other, 2, -1, null, false, null));
        settle();
        ViewPager pager = reader.get().findViewById(R.id.pager);
        assertEquals(122412, ((AbstractRenderActivity<?>) reader.get()).getDocument().getRemoteId());
        assertEquals(1, pager.getCurrentItem());
        String url = shadowOf(webView(pager)).getLastLoadedUrl();
        assertTrue(url, url.endsWith(AppContext.fileStorage().getAdapter().getFileDocument(other, Cfg.DownloadVariant.FULL)
                .getWebViewPageFileName(2, false)));
    }

    /** An issue without its full download opens its shop page instead, and the reader closes. */
    @Test
    public void issueWithoutItsFullDownloadOpensItsShopPage() throws Exception {
        Document lite = Host.downloadIssue(122501, Cfg.DownloadVariant.LITE);
        ActivityController<HtmlActivity> reader = Robolectric.buildActivity(HtmlActivity.class,
                IntentUtil.getHtmlActivityIntent(lite, -1, -1, null, false, null)).create();
        assertTrue(reader.get().isFinishing());
        assertEquals(AppContext.modConfig().getShopDetailActivity().getName(),
                shadowOf(reader.get()).getNextStartedActivity().getComponent().getClassName());
        reader.destroy();
    }

    /** Downloads the issue, starts the app with no activity in the foreground and opens the issue from the library tab. */
    public static ActivityController<? extends Activity> openFromLibrary(long issueId, Cfg.DownloadVariant variant) throws Exception {
        return open(launchWithIssue(issueId, variant), issueId);
    }

    /** Downloads the issue and starts the app with no activity in the foreground. */
    public static ActivityController<? extends Activity> launchWithIssue(long issueId, Cfg.DownloadVariant variant) throws Exception {
        Host.downloadIssue(issueId, variant);
        ReflectionHelpers.setStaticField(BackgroundForegroundActivityHelper.class, "startedActivities", 0);
        ActivityController<? extends Activity> library = Host.launch();
        Host.settle();
        return library;
    }

    /** Taps the issue in the library tab; the library goes behind the started activity. */
    public static ActivityController<? extends Activity> open(ActivityController<? extends Activity> library, long issueId) throws Exception {
        for (Fragment f : ((LibraryActivity) library.get()).getSupportFragmentManager().getFragments()) {
            if (f instanceof LibraryFragmentLocal) {
                ((RecyclerView) f.getView().findViewById(R.id.grid)).findViewHolderForItemId(issueId).itemView.performClick();
            }
        }
        ActivityController<? extends Activity> reader = next(library.get());
        library.pause().stop();
        return reader;
    }

    /** Builds the activity that Android starts for FROM's last startActivity (an implicit intent goes to the manifest's filter). */
    public static ActivityController<? extends Activity> next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, new Intent(intent)).setup();
        settle();
        return controller;
    }

    /** Runs the app until quiet and lets the views lay out and draw, as the screen's frames do. */
    public static void settle() throws InterruptedException {
        Host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The text of every text view inside the view. */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** The view at the pager's current position. */
    public static View current(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if ((int) ReflectionHelpers.getField(pager.getChildAt(i).getLayoutParams(), "position") == pager.getCurrentItem()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    /** The web view of the pager's current page. */
    public static WebView webView(ViewPager pager) {
        return (WebView) ((ViewGroup) current(pager)).getChildAt(0);
    }

    /** Picks the item ID from ACTIVITY's toolbar menu (the item must be shown). */
    public static void menu(Activity activity, int id) throws InterruptedException {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
        assertTrue(item.getTitle() + " shown", item.isVisible() && item.isEnabled());
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /** Draws VIEW, then taps it once at X, Y and lets the tap be confirmed. */
    public static void tap(View view, float x, float y) throws InterruptedException {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        settle();
    }
}
