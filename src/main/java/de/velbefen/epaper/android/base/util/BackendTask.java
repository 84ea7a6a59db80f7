/*
 * Builds backend request URLs from a table of per-endpoint templates. Each template is a relative
 * path with String.format specifiers for call arguments and upper-case placeholders such as TOKEN,
 * MAC, PLATFORM and VARIANTS. getUrl formats the arguments in, prefixes the domain chosen by
 * getDomain unless the result already starts with http, and lets finalizeUrl swap the placeholders
 * for device, configuration and login values. The domain and placeholder values are read from
 * AppContext on every call, so a changed server selection or auth token shows up in the next URL
 * built.
 */
package de.velbefen.epaper.android.base.util;

import android.net.Uri;

import de.velbefen.android.generic.util.Log;
import de.velbefen.android.generic.util.Util;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;
import de.velbefen.epaper.android.base.fragmentDialogs.DevelopmentDialogFragment;

import java.util.HashMap;
import java.util.Map;

public class BackendTask {

    public enum Url {
        SHOP,
        SHOP_ONE_ISSUE,
        SHOP_DATE,
        GET_REDEEM_CODE,
        DOCUMENT_PREVIEW_IMAGE,
        DOCUMENT_THUMBNAIL_IMAGE,
        LOGIN,
        REGISTER,
        RESTORE_PASSWORD,
        CHANGE_PASSWORD,
        PRINT_SUBSCRIPTION,
        DOWNLOAD_ISSUE,
        ORDER_HISTORY,
        SEARCH_DOCUMENTS,
        SEARCH_DOCUMENT,
        SET_NOTIFICATION_TOKEN,
        PURCHASE_OPTIONS,
        BOOKMARKS_GET,
        BOOKMARKS_SET,
        PURCHASE_RECEIPT,
        WEB_TEMPLATES,
        WEB_IMAGES,
        SEND_DOWNLOAD_EMAIL,
        SUBSCRIPTION_EXPIRED,
        WIDGET_DATA_SOURCE,
        CONFIG
    }

    /**
     * The map is protected and keyed by Enum, so a subclass can put or replace entries after this
     * constructor has filled in the defaults.
     */
    protected Map<Enum, String> urls = new HashMap<>();

    public BackendTask() {
        urls.put(Url.SHOP, "issues?output=json&token=TOKEN&variants=VARIANTS");
        urls.put(Url.SHOP_ONE_ISSUE, "issues?output=json&token=TOKEN&id=%s&variants=VARIANTS");
        urls.put(Url.SHOP_DATE, "issues?output=json&token=TOKEN&published=%s&variants=VARIANTS");
        urls.put(Url.GET_REDEEM_CODE, "register?output=json&mac=MAC&newsstand=0");
        urls.put(Url.DOCUMENT_PREVIEW_IMAGE, "issue-page-preview?id=%s&format=%s&token=TOKEN");
        urls.put(Url.DOCUMENT_THUMBNAIL_IMAGE, "issue-page-preview?id=%s&format=%s&token=TOKEN");
        urls.put(Url.LOGIN, "login?output=json&username=%s&mac=MAC&newsstand=0&notification=%s&platform=PLATFORM");
        urls.put(Url.REGISTER, "sign-up?output=json&username=%s&token=TOKEN");
        urls.put(Url.RESTORE_PASSWORD, "recover-password?output=json&username=%s");
        urls.put(Url.CHANGE_PASSWORD, "change-password?output=json&token=TOKEN");
        urls.put(Url.PRINT_SUBSCRIPTION, "tsp-register-print-user?output=json&code=%s&zip=%s&token=TOKEN");
        urls.put(Url.DOWNLOAD_ISSUE, "issue-package?output=json&id=%d&variant=%s&token=TOKEN&automatic=%b");
        urls.put(Url.ORDER_HISTORY, "purchase-history?output=json&token=TOKEN");
        urls.put(Url.SEARCH_DOCUMENTS, "article-search?output=json&query=%s&token=TOKEN");
        urls.put(Url.SEARCH_DOCUMENT, "article-search?output=json&query=%s&issue=%d&token=TOKEN");
        urls.put(Url.SET_NOTIFICATION_TOKEN, "set-notification-token?output=json&token=TOKEN&notification=%s&platform=PLATFORM");
        urls.put(Url.PURCHASE_OPTIONS, "google-purchase-options?output=json&id=%d&token=TOKEN");
        urls.put(Url.BOOKMARKS_GET, "bookmarks?output=json&token=TOKEN");
        urls.put(Url.BOOKMARKS_SET, "bookmarks-store?output=json&token=TOKEN");
        urls.put(Url.PURCHASE_RECEIPT, "google-register-receipt?output=json&tag=%d&token=TOKEN");
        urls.put(Url.WEB_TEMPLATES, "webapp");
        urls.put(Url.WEB_IMAGES, "frontend-images?token=TOKEN");
        urls.put(Url.CONFIG, "config?output=json&platform=%s");
        urls.put(Url.SUBSCRIPTION_EXPIRED, "validate-vdi-user?output=json&username=%s");

        // This entry is already absolute, so prefixUrl leaves it unchanged.
        urls.put(Url.WIDGET_DATA_SOURCE, "http://www.newspaper.example/contentexport/feed/ipad/news?template=json01");
    }

    /**
     * Returns the raw template with specifiers and placeholders untouched, or null for an enum
     * value that has no entry.
     */
    public String getSimpleUrl(Url url) {
        return urls.get(url);
    }

    private String prefixUrl(String url) {
        // Any URL beginning with http, including https, counts as absolute. Otherwise the domain
        // is joined with no separator, so the domain string must supply the slash before the path.
        if (url.startsWith("http")) {
            return url;
        } else {
            return getDomain() + url;
        }
    }

    public static String getDomain() {
        String domain;
        // Development builds and the debug-feeds flavor use the server picked in preferences; all
        // other builds use the live backend. The mod config holds string resource ids, which are
        // resolved here through the context.
        if (AppContext.isDev() || AppContext.context().getResources().getBoolean(R.bool.is_flavor_debug_feeds)) {
            DevelopmentDialogFragment.ServerDomain serverDomain = AppContext.prefs().getServerDomain();

            switch (serverDomain) {
                case STAGING:
                    domain = AppContext.context().getString(AppContext.modConfig().getInt(AbstractModConfig.Integers.BACKEND_URL_RES_ID_STAGING));
                    break;
                case LIVE:
                    domain = AppContext.context().getString(AppContext.modConfig().getInt(AbstractModConfig.Integers.BACKEND_URL_RES_ID_LIVE));
                    break;
                case CUSTOM:
                    domain = AppContext.prefs().getServerDomainCustomUrl();
                    break;
                // Any selection other than STAGING, LIVE or CUSTOM falls back to the demo backend.
                default:
                    domain = AppContext.context().getString(AppContext.modConfig().getInt(AbstractModConfig.Integers.BACKEND_URL_RES_ID_DEMO));
                    break;
            }
        } else {
            domain = AppContext.context().getString(AppContext.modConfig().getInt(AbstractModConfig.Integers.BACKEND_URL_RES_ID_LIVE));
        }
        return domain;
    }

    /**
     * This overload skips String.format, so any specifier in the template stays literally in the
     * returned URL.
     */
    public String getUrl(Url name) {
        String url = urls.get(name);

        url = prefixUrl(url);

        url = finalizeUrl(url);

        return url;
    }

    /**
     * Each replacement matches "&name=PLACEHOLDER" including the ampersand. Only the token is also
     * replaced as the first query parameter after "?".
     */
    public static String finalizeUrl(String url) {
        url = url.replace("&mac=MAC", "&mac=" + AppContext.getDeviceUid());
        url = url.replace("&platform=PLATFORM", "&platform=" + AppContext.modConfig().getString(AbstractModConfig.Strings.PLATFORM));

        // Slot 0 holds the full variant and slot 1 the lite one, and an unsupported variant leaves
        // its slot null. With both enabled, the parameter becomes the full value, a comma and the
        // lite value; on an HD display the full value is the HD one.
        String[] availableDownloadVariants = new String[2];
        if (AppContext.isFullVersionSupported()) {
            availableDownloadVariants[0] = Cfg.DownloadVariant.FULL.variant();
        }
        if (AppContext.modConfig().getBoolean(AbstractModConfig.Booleans.MOD_LITE_VERSION))
            availableDownloadVariants[1] = Cfg.DownloadVariant.LITE.variant();
        String variants = Util.join(availableDownloadVariants, ",");
        url = url.replace("&variants=VARIANTS", "&variants=" + variants);

        String token = AppContext.prefs().getAuthToken();
        // Without a token, the TOKEN placeholders stay in the URL and only a debug line is logged.
        // The token is URI-encoded so that characters such as & or = in it cannot split the query.
        if (token != null) {
            url = url.replace("&token=TOKEN", "&token=" + Uri.encode(token));
            url = url.replace("?token=TOKEN", "?token=" + Uri.encode(token));
        } else {
            Log.debug("Cfg - auth token is null");
        }
        return url;
    }

    public String getUrl(Url name, Object... params) {
        String format = urls.get(name);

        // Formatting happens before prefixing. For example, SHOP_ONE_ISSUE with "42" yields
        // issues?output=json&token=TOKEN&id=42&variants=VARIANTS before the domain and placeholder
        // values are added. Arguments must match the template's specifiers, such as a number for
        // %d in DOWNLOAD_ISSUE, or String.format throws.
        String url = String.format(format, params);

        url = prefixUrl(url);

        url = finalizeUrl(url);

        return url;
    }
}
