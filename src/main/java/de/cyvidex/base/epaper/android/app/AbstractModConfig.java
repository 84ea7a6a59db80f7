/*
 * Fills the inherited strings, ints and booleans maps with default values in its constructor. It
 * then overrides factory methods, so the base framework gets this package's settings fragment,
 * shop detail activity, file document, web view client, link handler and backend task. A Preview
 * and an array of library filter items are built on first request and reused afterwards. Subclass
 * constructors run after this one, so they can add keys or overwrite these defaults.
 */
package de.cyvidex.base.epaper.android.app;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import de.cyvidex.base.epaper.android.ShopDetailActivity;
import de.cyvidex.base.epaper.android.settings.SettingsFragmentOverview;
import de.cyvidex.base.epaper.android.util.BackendTask;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.modConfig.LibraryFilterItem;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.file.AbstractStorageAdapter;
import de.velbefen.epaper.android.base.link.Link;
import de.velbefen.epaper.android.base.plugins.downloads.FileDocumentV2Downloads;
import de.velbefen.epaper.android.base.plugins.file.AbstractFileDocument;
import de.velbefen.epaper.android.base.plugins.preview.Preview;
import de.velbefen.epaper.android.base.plugins.webViewClient.AbstractWebViewClient;
import de.velbefen.epaper.android.base.plugins.webViewClient.WebViewClientV2;

import java.io.File;

public abstract class AbstractModConfig extends de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig {

    /**
     * Built on the first call to getLibraryFilterItems and returned unchanged on every later call.
     */
    private LibraryFilterItem[] libraryFilterExtras;

    /**
     * Created lazily by getPreview, so every caller of this config shares one instance.
     */
    private Preview preview;

    /**
     * The maps are inherited and already exist here, so puts with the same key replace any value
     * the parent constructor stored.
     */
    public AbstractModConfig() {

        strings.put(de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig.Strings.FEEDBACK_EMAIL, "appsupport@publisher.example");
        strings.put(Strings.OPEN_FULL_ISSUE_SCHEME_HTML, "epaper-idg-pc-html://");
        strings.put(Strings.CATALOGUE_SCHEME, "epaper-idg-pc-catalogue://");
        strings.put(Strings.PACKAGE_PATH_CATALOGUE, "json" + File.separator + "articles.json");
        strings.put(Strings.PACKAGE_PATH_SHAPES, "json" + File.separator + "shapes.json");

        // 150 * 1024 * 1024 is 157,286,400 bytes, which fits in an int without overflow.
        ints.put(Integers.DEFAULT_DOCUMENT_SIZE_FULL, 150 * 1024 * 1024); // 150 MB
        ints.put(Integers.DEFAULT_DOCUMENT_SIZE_LITE,  80 * 1024 * 1024); // 80 MB

        booleans.put(Booleans.MOD_LITE_VERSION, true);
        booleans.put(Booleans.MOD_IOL, false);
        // enable: show only years as options
        booleans.put(Booleans.LIBRARY_FILTER_MONTHS, false);
        booleans.put(Booleans.LIBRARY_FILTER_YEARS, true);

        booleans.put(Booleans.SHOW_WELCOME_SCREEN, true);
    }

    @Override
    public String getFeedbackEmailBody(String unformatted) {
        // The four arguments fill the placeholders in order: device uid, app name, app version,
        // then the literal platform name. If the format has more placeholders than that,
        // String.format throws MissingFormatArgumentException. If it has fewer, the extra
        // arguments are ignored.
        return String.format(unformatted, AppContext.getDeviceUid(), AppContext.getAppName(), AppContext.getAppVersion(), "Android");
    }

    @Override
    public SettingsFragmentOverview getSettingsFragmentOverview() {
        return new SettingsFragmentOverview();
    }

    @Override
    public Preview getPreview() {

        // Only the first call creates the Preview. Later calls return the same object.
        if (preview == null) {
            preview = new Preview();
        }

        return preview;
    }

    @Override
    public Class getShopDetailActivity() {
        return ShopDetailActivity.class;
    }

    public LibraryFilterItem[] getLibraryFilterItems(final int extraNameResId, final int initialNameResId) {

        // The resource ids only take effect on the first call. Later calls return the cached array
        // even if they pass different ids.
        if (libraryFilterExtras == null) {
            // The string array must hold at least five entries, or the reads of extras[0] to
            // extras[4] throw ArrayIndexOutOfBoundsException.
            final String[] extras = AppContext.context().getResources().getStringArray(extraNameResId);

            libraryFilterExtras = new LibraryFilterItem[6];
            // Entry 0 pairs id 0 with the initial label. Entries 1 to 5 pair ids 11 to 15 with
            // extras[0] to extras[4] in order.
            libraryFilterExtras[0] = new LibraryFilterItem(0,  AppContext.context().getString(initialNameResId));
            libraryFilterExtras[1] = new LibraryFilterItem(11, extras[0]);
            libraryFilterExtras[2] = new LibraryFilterItem(12, extras[1]);
            libraryFilterExtras[3] = new LibraryFilterItem(13, extras[2]);
            libraryFilterExtras[4] = new LibraryFilterItem(14, extras[3]);
            libraryFilterExtras[5] = new LibraryFilterItem(15, extras[4]);
        }

        return libraryFilterExtras;
    }

    @Override
    public AbstractFileDocument getFileDocument(final Document document, final File sdCard) {
        return new FileDocumentV2Downloads(document, sdCard);
    }

    @Override
    public AbstractWebViewClient getWebViewClient(final Context activity, final AbstractStorageAdapter storageAdapter, final AbstractWebViewClient.OnActionRequiredListener listener) {
        return new WebViewClientV2(activity, storageAdapter, listener);
    }

    @Override
    public Link getLink(final FragmentActivity activity) {
        // Each call returns a new handler of this package's Link type. The activity argument is
        // not passed to it.
        return new de.cyvidex.base.epaper.android.link.Link();
    }

    @Override
    public String formatArticleFilename(final Object... params) {
        // Only the first parameter is used. For example, params[0] = 42 gives "article_42.json",
        // and an empty params array throws ArrayIndexOutOfBoundsException.
        return String.format("article_%s.json", params[0]);
    }

    @Override
    protected BackendTask initBackendTask() {
        return new BackendTask();
    }

    /**
     * Additional string keys used by this config.
     */
    public enum AdditionalStrings {
        /**
         * These keys go into the same strings map as the inherited Strings keys. The subclass
         * config stores its privacy and cookie policy URLs under them.
         */
        PRIVACY_URL,
        COOKIE_POLICY_URL
    }

}
