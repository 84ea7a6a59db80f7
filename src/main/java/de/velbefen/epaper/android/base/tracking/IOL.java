/*
 * Forwards view lifecycle calls and events to an IOLSession only while canTrack allows it, which
 * needs both tracking consent in prefs and the MOD_IOL module flag. initSession starts the session
 * with the configured key and the dev flag. The tagged start and stop overloads also remember each
 * screen's orientation, so a rotation between start and stop is logged as
 * DeviceOrientationChanged. Events carry a Category, and its string value is what reaches the
 * session.
 */
package de.velbefen.epaper.android.base.tracking;

import android.content.Context;

import de.infonline.lib.IOLEventType;
import de.infonline.lib.IOLSession;
import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;

import java.util.HashMap;
import java.util.Map;

public class IOL {

    /**
     * Orientation at start, keyed by tag; an entry lives from the tagged onActivityStart to the
     * tagged onActivityStop.
     */
    private Map<String, Integer> orientations = new HashMap<String, Integer>();

    public void initSession(Context context) {

        if (canTrack()) {
            final String key = AppContext.modConfig().getString(AbstractModConfig.Strings.IOL_API_KEY);
            IOLSession.initIOLSession(context, key, AppContext.isDev());
            Log.debug("tracking - IOL - init session");
        }
    }

    private boolean canTrack() {

        // Both conditions are read fresh on every call, so a change of consent takes effect on the
        // next call without reinitialising.
        return AppContext.prefs().isAllowedTracking() && AppContext.modConfig().getBoolean(AbstractModConfig.Booleans.MOD_IOL);
    }

    public void onActivityStart(String tag, int currentOrientation, Category category) {
        // The session start comes before the ViewAppeared event, and the orientation is stored
        // even when canTrack is false.
        onActivityStart();

        logEvent(IOLEventType.ViewAppeared, category);
        orientations.put(tag, currentOrientation);
    }

    public void onActivityStart(Category category) {

        onActivityStart();
        logEvent(IOLEventType.ViewAppeared, category);
    }

    public void onActivityStart() {
        if (canTrack()) {
            Log.debug("tracking - IOL - on Activity start");
            IOLSession.onActivityStart();
        }
    }

    public void onActivityStop(String tag, int currentOrientation, Category category) {

        final Integer lastOrientation = orientations.get(tag);
        // For example, starting with orientation 1 and stopping with 2 logs
        // DeviceOrientationChanged; a tag that was never started gives null and logs nothing.
        if (lastOrientation != null && currentOrientation != lastOrientation) {
            logEvent(IOLEventType.DeviceOrientationChanged, category);
        }

        // Removed before the stop events, so the map holds only screens that are currently
        // started.
        orientations.remove(tag);

        onActivityStop(category);
    }

    public void onActivityStop(Category category) {

        onActivityStop();
        logEvent(IOLEventType.ViewDisappeared, category);
    }

    public void onActivityStop() {
        if (canTrack()) {
            Log.debug("tracking - IOL - on Activity stop");
            IOLSession.onActivityStop();
        }
    }

    public void logEvent(IOLEventType eventType, Category category) {

        if (canTrack()) {
            Log.debug("tracking - IOL - log event - event type:" + eventType.name() + ", category: " + category.value());
            // The category string is passed as the second argument and an empty string as the
            // third.
            IOLSession.logEvent(eventType, category.value(), "");
        }
    }

    public void logEvent(IOLEventType eventType) {

        if (canTrack()) {
            Log.debug("tracking - IOL - log event - event type:" + eventType.name());
            IOLSession.logEvent(eventType);
        }
    }

    public void getMultiIdentifier(IOLSession.MultiIdentifierCallback multiIdentifierCallback) {

        if (canTrack()) {
            Log.debug("tracking - IOL - getMultiIdentifier()");
            IOLSession.requestMultiIdentifier(multiIdentifierCallback);
        }
    }

    /**
     * terminate Session
     */
    public void terminate() {

        // Not gated by canTrack; a RuntimeException thrown while terminating is swallowed.
        try {
            IOLSession.terminateSession();
            Log.debug("tracking - IOL - terminate session");
        } catch (RuntimeException e) {
            // Do nothing
        }
    }

    /**
     * LOGIN and VIEW_LOGIN share one value string, as do REGISTER and VIEW_REGISTER, so events
     * under each pair are sent with the same category string.
     */
    public enum Category {

        LOGIN("android_tsp_login"),
        REGISTER("android_tsp_register"),
        BOOKMARKS_SYNC_SAVE("android_tsp_bookmarks_sync_save"),
        BOOKMARKS_SYNC_LOAD("android_tsp_bookmarks_sync_load"),
        CONFIG_LOAD("android_tsp_config_load"),
        DOWNLOAD("android_tsp_download"),
        SYNC_SCHEDULED_PURCHASE("android_tsp_sync_scheduled_purchase"),

        VIEW_WEBAPP("android_tsp_webapp"),
        VIEW_LIBRARY("android_tsp_library"),
        VIEW_SHOP("android_tsp_shop"),
        VIEW_SETTINGS("android_tsp_settings"),
        VIEW_LOGIN("android_tsp_login"),
        VIEW_REGISTER("android_tsp_register"),
        VIEW_CHANGE_PWD("android_tsp_change_pwd"),
        VIEW_PRINT_SUB("android_tsp_print_sub"),
        VIEW_ADDITIONAL_SETTINGS("android_tsp_additional_settings"),
        VIEW_ORDER_HISTORY("android_tsp_order_history"),
        VIEW_IMPRINT("android_tsp_imprint"),
        VIEW_BOOKMARKS("android_tsp_bookmarks"),
        VIEW_BOOKMARKS_ADD("android_tsp_bookmarks_add"),
        VIEW_SEARCH("android_tsp_search"),
        VIEW_SHOP_DETAIL("android_tsp_shop_detail"),
        VIEW_DOCUMENT_FULL("android_tsp_document_full"),
        VIEW_CATALOGUE("android_tsp_catalogue"),
        VIEW_WEBAPP_ARTICLE("android_tsp_webapp_article"),

        VIEW_ISSUE_PREVIEW_CATALOGUE("android_issue_preview_catalogue");

        private final String value;

        Category(String value) {

            this.value = value;
        }

        public String value() {
            return value;
        }
    }
}
