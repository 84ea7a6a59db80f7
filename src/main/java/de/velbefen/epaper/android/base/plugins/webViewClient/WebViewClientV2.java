/*
 * Uses the web view client's URL handling unchanged: URLs pass through prepareUrl as they are, the
 * image loader keeps the default prefix mn, and URLs that no branch matches load normally in the
 * WebView.
 */
package de.velbefen.epaper.android.base.plugins.webViewClient;

import android.content.Context;

import de.velbefen.epaper.android.base.file.AbstractStorageAdapter;

public class WebViewClientV2 extends AbstractWebViewClient {

	public WebViewClientV2(Context context, AbstractStorageAdapter storageAdapter, OnActionRequiredListener onActionRequiredListener) {
		super(context, storageAdapter, onActionRequiredListener);
	}

	@Override
	protected boolean handleProtocols(String url) {
		return false;
	}

	@Override
	protected String prepareUrl(String url) {
		return url;
	}
}
