/*
 * Shows the pages of an issue as local or remote HTML, one WebView per pager slot, recycled
 * through a reusable-items pager adapter. The adapter calls getNewView to build each slot: a
 * PageHolderView wrapping a DocumentWebView that is configured here for zoom, script, no caching
 * and link handling. openPage then looks up the page's HTML file for the current single or double
 * mode and hands it to the holder, which chooses between the web view and an ad. Links tapped
 * inside a page go to a video player, an in-app web fragment or the WebView's default handling.
 */
package de.velbefen.epaper.android.base.plugins.renderer.html;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivity;
import de.velbefen.epaper.android.base.plugins.renderer.PageMetaDataViewHelper;
import de.velbefen.epaper.android.base.plugins.renderer.adapter.ReusableItemsViewPagerAdapter;
import de.velbefen.epaper.android.base.plugins.renderer.html.view.DocumentWebView;
import de.velbefen.epaper.android.base.plugins.renderer.html.view.PageHolderView;
import de.velbefen.epaper.android.base.plugins.renderer.interfaces.RendererViewInterface;
import de.velbefen.epaper.android.base.tracking.Flurry;
import de.velbefen.epaper.android.base.ui.web.BaseWebChromeClient;
import de.velbefen.epaper.android.base.util.FragmentUtil;
import de.velbefen.epaper.android.base.util.IntentUtil;

public class HtmlActivity extends AbstractRenderActivity<PageHolderView> implements ReusableItemsViewPagerAdapter.ReusableItemsViewPagerAdapterInterface<PageHolderView> {

    @Override protected void doOnPostCreate(Bundle savedInstanceState) {}

    @Override protected void initLayout() {
        Log.debug("HtmlActivity - initLayout()");
        setContentView(R.layout.html_activity);
    }

    /**
     * The adapter receives this activity as its item source, so it calls back into getNewView
     * whenever it needs a fresh view.
     */
    @Override protected ReusableItemsViewPagerAdapter<?> initAdapter() {
        return new ReusableItemsViewPagerAdapter<PageHolderView>(this);
    }

    @Override protected void openPage(PageMetaDataViewHelper.PageHolder pageHolder, RendererViewInterface view) {
        // The file name depends on whether double pages are shown, so the same page number can
        // resolve to a different HTML file in each mode.
        String pageContent = fileDocument.getWebViewPageFileName(pageHolder.pageNumber, isDoublePageShown(mode));
        // With no file for this page and mode, nothing is loaded and the view keeps whatever it
        // showed before.
        if (pageContent != null) {
            Log.debug("HtmlActivity - loadData() - page: "+pageHolder.pageNumber+", view instance: "+System.identityHashCode(view));
            ((PageHolderView)view).loadPage(pageHolder, pageContent, false);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override public PageHolderView getNewView() {

        DocumentWebView documentWebView = new DocumentWebView(this, document, fileDocument);
        PageHolderView pageHolderView = new PageHolderView(this, documentWebView);
        // Base setup runs before the settings below, so any WebView settings it applies are
        // overridden here.
        super.setupNewView(pageHolderView);

        WebSettings settings = documentWebView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH); // takes precedence in render thread
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND); // allow activation of plugins on demand
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // No-cache mode, the disabled app cache and the cache clearing after each page load keep
        // every page read fresh from its source.
        settings.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Fixing text zoom at 100 percent stops the system font size from reflowing the page
            // layout.
            settings.setTextZoom(100); // disable font size scaling
        }
        documentWebView.setBackgroundColor(getResources().getColor(R.color.html_issue_webview_background));
        // The server can tell these requests apart from a browser because the API level is
        // appended, e.g. ", webview, android-api-version:19".
        settings.setUserAgentString(documentWebView.getSettings().getUserAgentString() + ", webview, android-api-version:" + Build.VERSION.SDK_INT);
        documentWebView.setWebChromeClient(new BaseWebChromeClient());
        documentWebView.setVerticalScrollBarEnabled(false);
        documentWebView.setHorizontalScrollBarEnabled(false);
        documentWebView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = true;
                // Video links are checked first, so an http link ending in .mp4 plays as video and
                // does not open the web fragment.
                if (url.endsWith(".mp4") || url.startsWith("video://")) {
                    String mp4Location = url.replace("video://", "http://");
                    IntentUtil.video(HtmlActivity.this, mp4Location);
                } else if (url.startsWith("http")) {
                    FragmentUtil.showWebFragment(HtmlActivity.this, url);
                } else {
                    // Any other scheme, such as file links between pages, falls back to the
                    // default, which lets the WebView load it itself.
                    handled = super.shouldOverrideUrlLoading(view, url);
                }
                return handled;
            }
            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.clearCache(true);
            }
        });
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Pinch zoom stays enabled, but the on-screen zoom buttons are hidden on API levels
            // that support hiding them.
            settings.setDisplayZoomControls(false);
        }
        return pageHolderView;
    }

    @Override protected void onStart() {
        super.onStart();
        // The event is logged each time the activity becomes visible again, not just once when it
        // is created.
        AppContext.flurry().logEvent(Flurry.Event.PAGEVIEW_ISSUE_FULL_HTML);
    }

}
