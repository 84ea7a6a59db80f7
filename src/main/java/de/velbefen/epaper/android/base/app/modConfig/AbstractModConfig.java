/*
 * Holds an app variant's settings in four maps keyed by Enum, read through typed getters, and
 * serves as factory for the variant's classes. The constructor puts a few defaults, and abstract
 * methods leave the variant-specific objects to the subclass. getBackendTask builds its task
 * through initBackendTask and keeps it in a field, while most other factories return a new object
 * or a fixed class on each call. getLaunchActivity and gotoLaunchActivity depend on the
 * HAS_NEWS_ACTIVITY setting.
 */
package de.velbefen.epaper.android.base.app.modConfig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import de.velbefen.epaper.android.base.LibraryActivity;
import de.velbefen.epaper.android.base.NewsActivity;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.LauncherActivity;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.backend.model.parsers.AbstractParser;
import de.velbefen.epaper.android.base.backend.model.parsers.ParserFactory;
import de.velbefen.epaper.android.base.file.AbstractStorageAdapter;
import de.velbefen.epaper.android.base.link.Link;
import de.velbefen.epaper.android.base.plugins.file.AbstractFileDocument;
import de.velbefen.epaper.android.base.plugins.preview.Preview;
import de.velbefen.epaper.android.base.plugins.userManager.AbstractUserManager;
import de.velbefen.epaper.android.base.plugins.userManager.defaultUserManager.DefaultUserManager;
import de.velbefen.epaper.android.base.plugins.webViewClient.AbstractWebViewClient;
import de.velbefen.epaper.android.base.search.SearchResultsActivity;
import de.velbefen.epaper.android.base.services.IssueDownloadService;
import de.velbefen.epaper.android.base.settings.SettingsFragmentOverview;
import de.velbefen.epaper.android.base.util.BackendTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-app ("mod") configuration: key/value settings plus factories for the flavour classes.
 * Subclass constructors run after this one, so their entries replace the defaults set here.
 * Constructed by the content provider before Application.onCreate, so constructors must not touch
 * a Context; resource entries hold resource ids only.
 */
public abstract class AbstractModConfig {

    /**
     * Only SHARED_PREFS, PLATFORM, OPEN_FULL_ISSUE_SCHEME_PDF and PACKAGE_PATH_HTML_INFO get a
     * default here; getString returns null for the others until a subclass puts them.
     */
    public enum Strings {
        SHARED_PREFS,
        DATABASE_AUTHORITY,
        DATABASE_NAME,
        FEEDBACK_EMAIL,
        IMPRINT_URL,
        OPEN_FULL_ISSUE_SCHEME_HTML,
        OPEN_FULL_ISSUE_SCHEME_PDF,
        CATALOGUE_SCHEME,
        PACKAGE_PATH_CATALOGUE,
        PACKAGE_PATH_SHAPES,
        PACKAGE_PATH_HTML_INFO,
        PLATFORM,
        PURCHASE_API_KEY,
        GCM_SENDER_ID,
        IOL_API_KEY,
        FLURRY_API_KEY
    }

    /**
     * HOCKEY_APP_ID, FACEBOOK_APP_ID and BACKEND_URL_RES_ID_* hold string resource ids.
     */
    public enum Integers {
        DATABASE_VERSION,
        /**
         * The two document sizes, HOCKEY_APP_ID and FACEBOOK_APP_ID get no default here, so a
         * subclass has to put them before getInt reads them.
         */
        DEFAULT_DOCUMENT_SIZE_FULL,
        DEFAULT_DOCUMENT_SIZE_LITE,
        HOCKEY_APP_ID,
        FACEBOOK_APP_ID,
        BACKEND_URL_RES_ID_LIVE,
        BACKEND_URL_RES_ID_STAGING,
        BACKEND_URL_RES_ID_DEMO,
        SHOP_ISSUES_LIMIT,
        WEB_TEMPLATES_API_VERSION
    }

    /**
     * The constructor puts false for every constant, so getBoolean has a value for each of them.
     */
    public enum Booleans {
        MOD_LITE_VERSION,
        MOD_IOL,
        MOD_GCM,
        CAN_USE_GOOGLE_PLAY_SERVICES,
        HAS_NEWS_ACTIVITY,
        LIBRARY_FILTER_MONTHS,
        LIBRARY_FILTER_YEARS,
        SHOW_WELCOME_SCREEN
    }

    /**
     * Neither ratio gets a default here; getDouble fails on them until a subclass puts a value.
     */
    public enum Doubles {
        FULL_VIEW_PAGE_RATIO,
        PREVIEW_PAGE_RATIO
    }

    public enum InAppPurchase {
        AMAZON,
        GOOGLE_CHECKOUT
    }

    /**
     * Stored by name() in the document table, so the constants must not be renamed.
     */
    public enum DocumentFormat {
        HTML,
        PDF
    }

    public enum PushNotifications {
        GCM
    }

    /**
     * Keyed by Enum, so subclasses can add keys of their own enums.
     */
    protected Map<Enum, String> strings = new HashMap<>();
    protected Map<Enum, Integer> ints = new HashMap<>();
    protected Map<Enum, Boolean> booleans = new HashMap<>();
    protected Map<Enum, Double> doubles = new HashMap<>();

    /**
     * Cached result of initBackendTask; it stays null until getBackendTask is first called.
     */
    private BackendTask backendTask;

    public AbstractModConfig() {
        strings.put(Strings.SHARED_PREFS, "epaper_prefs");
        strings.put(Strings.PLATFORM, "android");
        strings.put(Strings.OPEN_FULL_ISSUE_SCHEME_PDF, "epaper-idg-pc-pdf://");
        // A path relative to the issue package, e.g. json/info.json where the separator is "/".
        strings.put(Strings.PACKAGE_PATH_HTML_INFO, "json" + File.separator + "info.json");

        // DatabaseHelper.onUpgrade steps go 1 -> 2 -> 3 -> 4.
        ints.put(Integers.DATABASE_VERSION, 4);
        // Each of these holds the id of a URL string, so reading the URL itself needs a Context
        // later.
        ints.put(Integers.BACKEND_URL_RES_ID_LIVE, R.string.backend_url_live);
        ints.put(Integers.BACKEND_URL_RES_ID_STAGING, R.string.backend_url_staging);
        ints.put(Integers.BACKEND_URL_RES_ID_DEMO, R.string.backend_url_demo);
        // -1 = no limit
        ints.put(Integers.SHOP_ISSUES_LIMIT, -1);
        ints.put(Integers.WEB_TEMPLATES_API_VERSION, 1);

        booleans.put(Booleans.MOD_LITE_VERSION, false);
        booleans.put(Booleans.MOD_IOL, false);
        booleans.put(Booleans.MOD_GCM, false);
        booleans.put(Booleans.CAN_USE_GOOGLE_PLAY_SERVICES, false);
        booleans.put(Booleans.HAS_NEWS_ACTIVITY, false);
        booleans.put(Booleans.LIBRARY_FILTER_MONTHS, false);
        booleans.put(Booleans.LIBRARY_FILTER_YEARS, false);
        booleans.put(Booleans.SHOW_WELCOME_SCREEN, false);
    }

    // values

    public String getString(Enum key) {
        // Returns null for a key that was never put.
        return strings.get(key);
    }

    public int getInt(Enum key) {
        // The map value is unboxed, so a key without an entry throws NullPointerException instead
        // of returning 0. getBoolean and getDouble behave the same way.
        return ints.get(key);
    }

    public boolean getBoolean(Enum key) {
        return booleans.get(key);
    }

    public double getDouble(Enum key) {
        return doubles.get(key);
    }

    // factories

    /**
     * Created on the first call and reused afterwards.
     */
    public BackendTask getBackendTask() {
        if (backendTask == null) {
            // initBackendTask runs again on the next call if it returned null.
            backendTask = initBackendTask();
        }
        return backendTask;
    }

    protected abstract BackendTask initBackendTask();

    public AbstractUserManager getUserManager() {
        // A new user manager on each call, unlike the cached backend task.
        return new DefaultUserManager();
    }

    public LauncherActivity getLauncherActivity(FragmentActivity activity) {
        return new LauncherActivity(activity);
    }

    public Class getLaunchActivity() {
        // E.g. with the default HAS_NEWS_ACTIVITY of false, this returns LibraryActivity.
        return getBoolean(Booleans.HAS_NEWS_ACTIVITY) ? NewsActivity.class : LibraryActivity.class;
    }

    public void gotoLaunchActivity(Activity activity) {
        Intent intent = new Intent(activity, getLaunchActivity());
        // With CLEAR_TOP, if the launch activity is already in the task, the activities above it
        // are finished rather than a second copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public Class getSearchResultsActivityClass() {
        return SearchResultsActivity.class;
    }

    /**
     * Route for article calls from push and widget: ROUTE_V2 opens the article through the URL
     * hash, like the other web app routes.
     */
    public NewsActivity.CallType getRouteType() {
        return NewsActivity.CallType.ROUTE_V2;
    }

    public PushNotifications getPushNotificationType() {
        return PushNotifications.GCM;
    }

    public DocumentFormat getDocumentFormat() {
        return DocumentFormat.HTML;
    }

    /**
     * The value for the variant slot of the issue download URL.
     */
    public String getDownloadVariant(IssueDownloadService.DownloadItem item) {
        // The default takes the variant string from the item's variant; a subclass can override it
        // to supply a different value.
        return item.variant.variant();
    }

    public AbstractParser getParser(ParserFactory.ParserType type) {
        return ParserFactory.factory(type);
    }

    public abstract InAppPurchase getInAppPurchase();

    public abstract LibraryFilterItem[] getLibraryFilterItems();

    public abstract String getFeedbackEmailBody(String unformatted);

    public abstract SettingsFragmentOverview getSettingsFragmentOverview();

    public abstract Preview getPreview();

    public abstract Class getShopDetailActivity();

    public abstract AbstractFileDocument getFileDocument(Document document, File dir);

    public abstract AbstractWebViewClient getWebViewClient(Context context, AbstractStorageAdapter storageAdapter, AbstractWebViewClient.OnActionRequiredListener listener);

    public abstract Link getLink(FragmentActivity activity);

    /**
     * Article.assembleArticleFilename passes the article id and then the page, both as strings.
     */
    public abstract String formatArticleFilename(Object... params);
}
