/*
 * Bridge object exposed to a page's JavaScript in a WebView. The page calls its annotated methods
 * to read device, login and backend values, and calls onPageLoadFinished once it has loaded. That
 * callback hides the splash view and pushes values back into the page by loading javascript: URLs:
 * the template API version, the server base URL and, for the ROUTE_V1 call type, an article route.
 * When the IOL module is enabled, it also forwards the tracking multi-identifier once that arrives
 * asynchronously. The activity, web view, article id, splash and call type are fixed at
 * construction and shared by these callbacks.
 */
package de.velbefen.epaper.android.base.ui.web;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import de.infonline.lib.IOLSession;
import de.velbefen.android.generic.util.Log;
import de.velbefen.android.generic.util.Util;
import de.velbefen.epaper.android.base.NewsActivity;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;
import de.velbefen.epaper.android.base.util.BackendTask;

public class EpaperJavascriptInterface {

    private final FragmentActivity activity;
    private final WebView webView;
    private final String articleId;
    final private View splash;
    private final NewsActivity.CallType callType;

    public EpaperJavascriptInterface(FragmentActivity activity, WebView webView, String articleId, View splash, NewsActivity.CallType callType) {
        this.activity = activity;
        this.webView = webView;
        this.articleId = articleId;
        this.splash = splash;
        this.callType = callType;
        Log.debug("EpaperJavascriptInterface - construct()");
    }

    @JavascriptInterface
    public void onPageLoadFinished() {
        Log.debug("EpaperJavascriptInterface - onPageLoadFinished()");
        // JavaScript interface methods run on a WebView background thread rather than the main
        // thread, so the view work is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                splash.setVisibility(View.GONE);

                // The page receives these calls in order: the API version, then the server base
                // URL from BackendTask.getDomain, then the route for ROUTE_V1.
                webView.loadUrl("javascript:window.Native.setAPIVersion(" + AppContext.modConfig().getInt(AbstractModConfig.Integers.WEB_TEMPLATES_API_VERSION) + ");");
                String serverBaseURL = BackendTask.getDomain();
                webView.loadUrl("javascript:window.Native.setServerBaseUrl('" + serverBaseURL + "');");

                Log.debug("EpaperJavascriptInterface - onPageLoadFinished() - run()");
                if (callType == NewsActivity.CallType.ROUTE_V1) {
                    // For example, articleId 123 gives javascript:route('article-123').
                    String route = "javascript:route('article-" + articleId + "')";
                    Log.debug(route);
                    webView.loadUrl(route);
                }
            }
        });
        if (AppContext.modConfig().getBoolean(AbstractModConfig.Booleans.MOD_IOL)) {
            AppContext.iolTracking().getMultiIdentifier(new IOLSession.MultiIdentifierCallback() {
                @Override
                public void onMultiIdentifier(final String multiIdentifier) {
                    Log.debug("IOL Tracking - onMultiIdentifier()");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null identifier is sent as the bare JavaScript literal null,
                            // because concatenating null yields the text null. Any other value is
                            // wrapped in single quotes as a string.
                            if (multiIdentifier == null) {
                                Log.debug("IOL Tracking - pass multiIdentifier to given webView. MultiIdentifier: " + null);
                                webView.loadUrl("javascript:setMultiIdentifier(" + null + ")");
                            } else {
                                Log.debug("IOL Tracking - pass multiIdentifier to given webView. MultiIdentifier: '" + multiIdentifier + "'");
                                webView.loadUrl("javascript:setMultiIdentifier('" + multiIdentifier + "')");
                            }
                        }
                    });
                }
            });
        }
    }

    @JavascriptInterface
    public boolean withAnal() {
        return true;
    }

    @JavascriptInterface
    public String getDeviceUid() {
        return AppContext.getDeviceUid();
    }

    @JavascriptInterface
    public String getRedeemCode() {
        return AppContext.prefs().getRedeemCode();
    }

    @JavascriptInterface
    public String getBlattUrl() {
        String url = AppContext.modConfig().getBackendTask().getUrl(BackendTask.Url.WEB_IMAGES);
        Log.debug("webView blatt url: " + url);
        return url;
    }

    @JavascriptInterface
    public boolean isOnline() {
        return Util.isOnline(AppContext.context());
    }

    @JavascriptInterface
    public String getDeviceType() {
        // Returns exactly "phone" or "tablet", based on AppContext.isPhone.
        return AppContext.isPhone() ? "phone" : "tablet";
    }
}
