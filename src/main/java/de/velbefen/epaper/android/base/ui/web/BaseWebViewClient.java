/*
 * Web view client that sends taps on mailto: links to a mail app chooser and lets the WebView load
 * every other URL itself.
 */
package de.velbefen.epaper.android.base.ui.web;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.util.IntentUtil;

/**
 * Generic WebViewClient. If you want to override default behaviour make subclass
 */
public class BaseWebViewClient extends WebViewClient {
    private final Context context;

    public BaseWebViewClient(Context context) {
        this.context = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops the WebView from navigating to the mailto: URL. IntentUtil.mail
        // receives the chooser title from resources and null for its three middle arguments.
        if (url.startsWith("mailto:")) {
            IntentUtil.mail(context, null, null, null, context.getString(R.string.app_chooser));
            return true;
        } else {
            return false;
        }
    }
}
