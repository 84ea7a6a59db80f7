/*
 * Intercepts WebView navigation to custom URL schemes and turns each into an app action: fetching
 * images for the page's script, opening PDFs, browser links and videos, sharing, changing pages,
 * opening issues, the library, settings or mail, and logging events. shouldOverrideUrlLoading
 * first lets a subclass rewrite the URL through prepareUrl, then tests prefixes in a fixed order,
 * and hands anything unmatched to the subclass's handleProtocols. Most actions go to the
 * OnActionRequiredListener given at construction. Returning true tells the WebView the app handled
 * the URL; false lets it load normally.
 */
package de.velbefen.epaper.android.base.plugins.webViewClient;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.velbefen.android.generic.tasks.AbstractAsyncTask;
import de.velbefen.android.generic.tasks.AbstractHttpAsyncTask;
import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.ShopDetailActivity;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.file.AbstractStorageAdapter;
import de.velbefen.epaper.android.base.util.IntentUtil;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractWebViewClient extends WebViewClient {
    /**
     * Callbacks for actions the client does not perform itself; the implementation decides how
     * PDFs, videos, links, shares and page changes are shown.
     */
    public interface OnActionRequiredListener {
        void onOpenPdf(String url);
        void onVideoPlay(String url);
        void onOpenLinkInBrowser(String url);
        void onOpenLinkInWebView(String url);
        void onTwitter(String url);
        void onFacebook(String url);
        void onTurn(String url);
        void onMail();
        void onPageChanged(int page);
        void onOpenSettings();
    }

    protected final Context context;
    protected final AbstractStorageAdapter storageAdapter;
    protected OnActionRequiredListener onActionRequiredListener;

    public AbstractWebViewClient(Context context, AbstractStorageAdapter storageAdapter, OnActionRequiredListener onActionRequiredListener) {
        this.context = context;
        this.storageAdapter = storageAdapter;
        this.onActionRequiredListener = onActionRequiredListener;
    }

    protected void informJsImageReady(final String localPath, String idTag, WebView webView) {
        if (webView != null) {
            // pass the literal null so the script receives null instead of undefined
            String fileUrl = localPath == null ? "null" : "'file://" + localPath + "'";
            String jsCall = "javascript:" + getImageLoaderPrefix() + ".imageLoader.receiveFromApp(" + fileUrl + "," + "'" + idTag + "')";
            webView.loadUrl(jsCall);
        }
    }

    /**
     * Global object name of the page's image loader script; subclasses override it for pages that
     * use another name.
     */
    protected String getImageLoaderPrefix() {
        return "mn";
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean result = false;
        url = prepareUrl(url);
        if (url.startsWith("cache://") || url.startsWith("securecache://")) {
            url = url.replace("securecache://", "https://");
            url = url.replace("cache://", "http://");
            Uri uri = Uri.parse(url);
            final String idTag = uri.getFragment();
            final WebView webView = view;
            final String imageUrl = url;
            // A cached image is reported at once. Otherwise it is downloaded and saved on the
            // background thread, then reported by its local path, or with null if the download
            // fails.
            if (storageAdapter.webImageExists(url)) {
                String localPath = storageAdapter.getWebImagePath(url);
                informJsImageReady(localPath, idTag, webView);
            } else {
                new AbstractHttpAsyncTask<byte[]>(url) {
                    @Override
                    protected byte[] extendedPostDoInBackground(byte[] result) {
                        if (result != null) {
                            storageAdapter.saveWebImage(result, imageUrl);
                        }

                        return result;
                    }

                    @Override
                    public void onSuccess(byte[] bytes) {
                        String localPath = storageAdapter.getWebImagePath(imageUrl);
                        informJsImageReady(localPath, idTag, webView);
                    }

                    @Override
                    protected void extendedOnFailed(AbstractAsyncTask.FailHolder failHolder) {
                        informJsImageReady(null, idTag, webView);
                    }
                }.executeOnSeparateThread();
            }
            result = true;
        } else if (url.startsWith("brochure://") || url.startsWith("securebrochure://")) {
            url = url.replace("securebrochure://", "https://");
            url = url.replace("brochure://", "http://");
            onActionRequiredListener.onOpenPdf(url);
            result = true;
        } else if (url.startsWith("epaper://page")) {
            Uri uri = Uri.parse(url);
            try {
                // A missing or non-numeric page parameter makes parseInt throw; the error is only
                // logged and the URL still counts as handled.
                int pageNumber = Integer.parseInt(uri.getQueryParameter("page"));
                onActionRequiredListener.onPageChanged(pageNumber);
            } catch (NumberFormatException e) {
                Log.error("Cannot change page", e);
            }
            result = true;
        } else if (url.startsWith("external://")) {
            url = url.replace("external://", "http://");
            onActionRequiredListener.onOpenLinkInBrowser(url);
            result = true;
        } else if (url.startsWith("secureexternal://")) {
            url = url.replace("secureexternal://", "https://");
            onActionRequiredListener.onOpenLinkInBrowser(url);
            result = true;
        } else if (url.startsWith("video://")) {
            url = url.replace("video://", "http://");
            onActionRequiredListener.onVideoPlay(url);
            result = true;
        } else if (url.startsWith("securevideo://")) {
            url = url.replace("securevideo://", "https://");
            onActionRequiredListener.onVideoPlay(url);
            result = true;
        } else if (url.startsWith("anal://")) {
            Uri uri = Uri.parse(url);
            Map<String, String> paramMap = new HashMap<String, String>();
            String[] paramPairs = uri.getQuery() == null ? new String[0] : uri.getQuery().split("&");
            for (String entry : paramPairs) {
                try {
                    String[] entryArray = entry.split("=");
                    String key = URLDecoder.decode(entryArray[0], "UTF-8");
                    String value = "";
                    if (entryArray.length > 1) {
                        value = URLDecoder.decode(entryArray[1], "UTF-8");
                    }
                    paramMap.put(key, value);
                } catch (Exception e) {
                    Log.error("Could not decode anal:// param", e);
                }
            }

            // The URL host serves as the event name for the flurry logger.
            AppContext.flurry().logEvent(uri.getHost(), paramMap);

            result = true;
        } else if (url.startsWith("epaper://issue")) {
            url = url.replace("epaper://issue/detail/", "http://www.fake.com/?document_id=");
            Uri uri = Uri.parse(url);
            String documentId = uri.getQueryParameter("document_id");
            // the id may be followed by a slash or a further path
            Matcher idMatcher = Pattern.compile("^\\d+").matcher(documentId != null ? documentId : "");
            if (idMatcher.find()) {
                IntentUtil.startShopDocumentDetailActivity(context, Long.parseLong(idMatcher.group()), ShopDetailActivity.CallType.NEWS);
                result = true;
            } else {
                result = handleProtocols(url);
            }
        } else if (url.startsWith("social://twitter.com")) {
            url = url.replace("social://", "http://");
            onActionRequiredListener.onTwitter(url);
            result = true;
        } else if (url.startsWith("social://")) {
            Log.debug("fbook: " + url);
            onActionRequiredListener.onFacebook(url);
            result = true;
        } else if (url.startsWith("turn://")) {
            url = url.replace("turn://", "");
            onActionRequiredListener.onTurn(url);
            result = true;
        } else if (url.startsWith("epaper://library")) {
            IntentUtil.startLibraryActivity(context);
            result = true;
        } else if (url.startsWith("epaper://settings")) {
            onActionRequiredListener.onOpenSettings();
            result = true;
        } else if (url.startsWith("mailto:")) {
            String decodedUrl = url;
            try {
                decodedUrl = URLDecoder.decode(url, "UTF-8");

            } catch (Exception e) {
                // ignore
            }

            // The last address matched in the decoded URL is used; mail stays null when nothing
            // matches.
            Pattern p = Pattern.compile("mailto:([\\w\\.-]+@[\\w\\.-]+\\.+[A-Z]{2,})", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(decodedUrl);
            String mail = null;
            while (m.find()) {
                mail = m.group(1);
            }
            // Swapping the scheme for an http URL lets Uri read subject and body from the
            // undecoded query.
            Uri mailUri = Uri.parse(url.replace("mailto:", "http://www.fake.com/"));
            IntentUtil.mail(context, new String[]{mail}, mailUri.getQueryParameter("subject"), mailUri.getQueryParameter("body"), context.getString(R.string.app_chooser));
            onActionRequiredListener.onMail();
            result = true;
        } else {
            result = handleProtocols(url);
        }

        return result;
    }

    protected abstract String prepareUrl(String url);

    protected abstract boolean handleProtocols(String url);
}
