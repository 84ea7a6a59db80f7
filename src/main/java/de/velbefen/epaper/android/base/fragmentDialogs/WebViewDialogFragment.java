/*
 * Shows a URL in a dialog that hosts a configured WebView. The URL comes from the constructor or
 * setUrl, is kept across recreation through the saved-state bundle, and is loaded in onStart.
 * Before loading, the Type may rewrite it: PDF wraps it in a Google Docs viewer URL, and IMPRINT
 * may attach a hidden ten-tap gesture. The back key first walks the WebView history unless
 * setBackButtonForceDismiss(true) was called. onStart and onStop report the view's start and stop
 * to the IOL tracker.
 */
package de.velbefen.epaper.android.base.fragmentDialogs;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.tracking.IOL;
import de.velbefen.epaper.android.base.ui.web.BaseWebChromeClient;
import de.velbefen.epaper.android.base.ui.web.BaseWebViewClient;
import de.velbefen.epaper.android.base.util.FragmentUtil;

public class WebViewDialogFragment extends AbstractDialogFragment {

	public static final String TAG = "web_view_dialog_fragment";

	/**
	 * Chooses how onStart treats url; STANDARD loads it unchanged.
	 */
	public enum Type {
		STANDARD, PDF, IMPRINT
	}

	private WebView webView;
	protected String url;
	/**
	 * When true, back never navigates the WebView history, so the key event is left to the dialog.
	 */
	private boolean backButtonForceDismiss;
	private Type type = Type.STANDARD;

	/**
	 * Used by the framework when it recreates the fragment; url is then read back from the saved
	 * state in onCreate.
	 */
	@SuppressWarnings("unused")
	public WebViewDialogFragment() {
		// for dialogfragment instantiation
	}

	public WebViewDialogFragment(String url) {
		this.url = url;
	}

	public void setBackButtonForceDismiss(boolean backButtonForceDismiss) {
		this.backButtonForceDismiss = backButtonForceDismiss;
	}

	public void setType(Type type) {
		this.type = type;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only url is stored in the bundle; onCreate reads it back under the same "url" key.
		outState.putString("url", url);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			this.url = savedInstanceState.getString("url");
		}
	}

	/**
	 * Subclasses can override this to supply another layout, which must contain a WebView with id
	 * web because onCreateView casts that view.
	 */
	public int getLayoutResId() {
		return R.layout.dialog_web;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(getLayoutResId(), container, false);
		webView = (WebView) v.findViewById(R.id.web);
		webView.setWebViewClient(new BaseWebViewClient(getActivity()));
		webView.getSettings()
				.setBuiltInZoomControls(true);
		webView.getSettings()
				.setSupportZoom(true);
		webView.getSettings()
				.setJavaScriptEnabled(true);
		webView.getSettings()
				.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings()
				.setDomStorageEnabled(true);
		webView.getSettings()
				.setJavaScriptCanOpenWindowsAutomatically(true);
		// Appends ", webview" to the default user agent, so a string like "Mozilla/5.0 ..."
		// becomes "Mozilla/5.0 ..., webview".
		webView.getSettings().setUserAgentString(
				webView.getSettings().getUserAgentString() + ", webview");
		webView.setWebChromeClient(new BaseWebChromeClient());
		// setDisplayZoomControls exists only from API 11 on; it hides the on-screen zoom buttons
		// while pinch zoom stays enabled by the settings above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.getSettings()
					.setDisplayZoomControls(false);
		}
		webView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returns true for both key-down and key-up while history exists, so the whole
				// back press is consumed; otherwise returns false and the dialog handles back.
				boolean processed = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (webView.canGoBack() && !backButtonForceDismiss) {
						// one press sends a key-down and a key-up; only the key-down goes back
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							webView.goBack();
						}
						processed = true;
					}
				}
				return processed;
			}
		});
		return v;
	}

	@Override
	public void setTabletStyle() {
		// Tablet style uses a frameless, full-screen black theme.
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Black);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports the imprint view category for every Type, not only IMPRINT.
		AppContext.iolTracking().onActivityStart(getClass().getName(),
				getResources().getConfiguration().orientation,
				IOL.Category.VIEW_IMPRINT);
		Log.debug("WebViewDialog - loadUrl() - url: " + url);
		String loadUrl = url;
		switch (type) {
		case PDF:
			// prefix only the loaded url so repeated onStart calls don't stack it
			loadUrl = "https://docs.google.com/gview?embedded=true&url=" + url;
			break;
		case IMPRINT:
			if (AppContext.context().getResources()
					.getBoolean(R.bool.feature_has_ads_dev_dialog)) {
				// Ten ACTION_DOWN taps within ten seconds of the first tap open the development
				// ads screen. For example, taps at 0 s through 9 s trigger on the tenth, while a
				// tap at 11 s starts a new count at one. Returning false leaves scrolling and link
				// clicks to the WebView.
				webView.setOnTouchListener(new View.OnTouchListener() {
					int clickCounter;
					long firstClickTimestamp;

					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
							// firstClickTimestamp starts at 0, so the very first tap always opens
							// a new ten-second window.
							if (firstClickTimestamp + 10000 < System
									.currentTimeMillis()) {
								// reset after 10 seconds
								clickCounter = 0;
								firstClickTimestamp = System.currentTimeMillis();
							}

							if (++clickCounter == 10) {
								clickCounter = 0;
								FragmentUtil.showDevelopmentAdsFragment(
										getActivity());
							}
						}

						return false;
					}
				});
			}
			break;

		default:
			break;
		}
		webView.loadUrl(loadUrl);
	}

	@Override
	public void onStop() {
		// Mirrors the start report in onStart with the same class name, orientation and category.
		AppContext.iolTracking().onActivityStop(getClass().getName(),
				getResources().getConfiguration().orientation,
				IOL.Category.VIEW_IMPRINT);
		super.onStop();
	}
}
