/*
 * Interprets a link string, or a legacy intention plus an article, and opens the matching screen.
 * A Builder obtains the concrete Link instance from the module configuration and fills its fields.
 * run then classifies the target into a type with a parameter bundle. It either hands that bundle
 * to a matching IntentionHandler or starts the activity or fragment for the type. Subclasses add
 * schemes and types through getTypeByScheme and handleType, while run itself is final.
 */
package de.velbefen.epaper.android.base.link;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Article;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.util.Cfg;
import de.velbefen.epaper.android.base.util.FragmentUtil;
import de.velbefen.epaper.android.base.util.IntentUtil;

public class Link {

	public final static String PARAM_PAGE_ID = "page";
	public final static String PARAM_ISSUE_ID = "issueid";
	public final static String PARAM_ARTICLE_ID = "articleid";
	public final static String PARAM_ARTICLE_FILENAME = "article_filename";

	/**
	 * Type codes shared by link parsing and legacyIntention; any value other than these four
	 * reaches handleType.
	 */
	public final static int TYPE_DETERMINATION_FAILED = -1;
	public final static int TYPE_FULL_PAGE = 1;
	public final static int TYPE_ARTICLE_DETAIL = 2;
	public final static int TYPE_SHOP_DETAIL = 3;
	public final static int TYPE_HTML_LINK = 4;

	protected Document document;
	protected Cfg.DownloadVariant downloadVariant;
	protected FragmentActivity fragmentActivity;
	protected Article article;

	/**
	 * Read only when link is empty; it selects which article fields go into the params.
	 */
	protected int legacyIntention;

	public static class Builder {

		private Link link;

		public Builder(FragmentActivity fragmentActivity) {
			// The instance comes from the module configuration, so build may return a subclass;
			// each Builder wraps one instance, and build returns that same object every time.
			this.link = AppContext.modConfig().getLink(fragmentActivity);
			link.fragmentActivity = fragmentActivity;
		}

		public Builder setDocument(Document document) {
			link.document = document;

			return this;
		}

		public Builder setLink(String href) {
			link.link = href;

			return this;
		}

		public Builder setDownloadVariant(Cfg.DownloadVariant downloadVariant) {
			link.downloadVariant = downloadVariant;

			return this;
		}

		public Builder setLegacyIntention(int legacyIntention, Article article) {
			link.legacyIntention = legacyIntention;
			link.article = article;

			return this;
		}

		public Link build() {
			return this.link;
		}
	}

	protected String link;

	public Link() {
	}

	public void run() {
		run(null);
	}

	public final void run(IntentionHandler intentionHandler) {
		int type = TYPE_DETERMINATION_FAILED;
		Bundle params = new Bundle();

		if (!TextUtils.isEmpty(link)) {
			Log.debug("clicked link: " + link);

			// Any string starting with "http", which includes https, opens in the web fragment
			// without further parsing.
			if (link.startsWith("http")) {
				type = TYPE_HTML_LINK;
			} else {
				Uri uri = Uri.parse(link);
				String schemeSpecificPart = uri.getSchemeSpecificPart();

				if (schemeSpecificPart.startsWith("//page")) {
					type = TYPE_FULL_PAGE;

					params.putInt(PARAM_PAGE_ID, Integer.parseInt(uri.getQueryParameter(PARAM_PAGE_ID)));
					params.putLong(PARAM_ISSUE_ID, Long.parseLong(uri.getQueryParameter(PARAM_ISSUE_ID)));

					if (document != null && document.getRemoteId() != params.getLong(PARAM_ISSUE_ID)) {
						type = TYPE_SHOP_DETAIL;
					}
				} else if (schemeSpecificPart.startsWith("//article")) {
					type = TYPE_ARTICLE_DETAIL;

					params.putLong(PARAM_ARTICLE_ID, Long.parseLong(uri.getQueryParameter(PARAM_ARTICLE_ID)));
					params.putLong(PARAM_ISSUE_ID, Long.parseLong(uri.getQueryParameter(PARAM_ISSUE_ID)));
					// The article id as decimal text, so 1234 becomes "1234", is turned into a
					// file name by the module configuration.
					String filename = params.getLong(PARAM_ARTICLE_ID) + "";
					params.putString(PARAM_ARTICLE_FILENAME, AppContext.modConfig().formatArticleFilename(filename));
				}

				// Only links not recognised above reach the subclass hook, which may also fill
				// params.
				if (type == TYPE_DETERMINATION_FAILED) {
					type = getTypeByScheme(schemeSpecificPart, uri, params);
				}
			}
		} else {
			// Without a link string the article supplies the ids. An unknown legacyIntention
			// becomes the type unchanged, for example 0 when it was never set.
			switch (legacyIntention) {
				case TYPE_FULL_PAGE:
					type = TYPE_FULL_PAGE;
					params.putInt(PARAM_PAGE_ID, article.getPage());
					params.putLong(PARAM_ISSUE_ID, article.getIssue());
					break;
				case TYPE_ARTICLE_DETAIL:
					type = TYPE_ARTICLE_DETAIL;
					params.putLong(PARAM_ARTICLE_ID, article.getArticleId());
					params.putLong(PARAM_ISSUE_ID, article.getIssue());
					String filename = article.getArticleId() + "";
					String page = article.getPage() + "";
					params.putString(PARAM_ARTICLE_FILENAME,
							AppContext.modConfig().formatArticleFilename(filename, page));
					break;
				case TYPE_SHOP_DETAIL:
					type = TYPE_SHOP_DETAIL;
					params.putLong(PARAM_ISSUE_ID, article.getIssue());
					break;
				default:
					type = legacyIntention;
					break;
			}
		}

		// A handler registered for the resulting type replaces the default navigation entirely and
		// receives the params built above.
		if (intentionHandler != null && intentionHandler.intentionToBeHandled == type) {
			intentionHandler.handleIntention(params);
		} else {
			switch (type) {
				case TYPE_FULL_PAGE:
					IntentUtil.startHtmlActivity(fragmentActivity, document, params.getInt(PARAM_PAGE_ID), params.getLong(PARAM_ARTICLE_ID));
					break;
				case TYPE_ARTICLE_DETAIL:
					IntentUtil.startNewsActivity(fragmentActivity, document, params.getString(PARAM_ARTICLE_FILENAME), downloadVariant);
					break;
				case TYPE_SHOP_DETAIL:
					IntentUtil.startShopDocumentDetailActivity(fragmentActivity, params.getLong(PARAM_ISSUE_ID));
					break;
				case TYPE_HTML_LINK:
					FragmentUtil.showWebFragment(fragmentActivity, link);
					break;
				default:
					// Also reached by TYPE_DETERMINATION_FAILED, so subclasses see unresolved
					// links here.
					handleType(type, params);
					break;
			}
		}
	}

	/**
	 * Subclass hook: returns a type for a custom scheme and may put its parameters into bundle;
	 * the base version resolves nothing.
	 */
	protected int getTypeByScheme(String schema, Uri uri, Bundle bundle) {
		// default = no type
		return TYPE_DETERMINATION_FAILED;
	}

	protected void handleType(int type, Bundle bundle) {
		// noop
		// only used in inheriting links where new types can be handled in this method
	}

	/**
	 * Lets a caller of run intercept one type code in place of the default navigation.
	 */
	public static abstract class IntentionHandler {

		protected int intentionToBeHandled;

		public IntentionHandler(int intentionToBeHandled) {
			this.intentionToBeHandled = intentionToBeHandled;
		}

		public abstract void handleIntention(Bundle params);
	}
}
