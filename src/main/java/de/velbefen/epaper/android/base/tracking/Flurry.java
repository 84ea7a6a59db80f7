/*
 * Wraps FlurryAgent analytics behind a started flag, so calls are dropped while tracking is off.
 * The constructor initialises the agent only when an API key is configured. start opens a session
 * if the user allows tracking in prefs, and setState turns tracking on or off from an explicit
 * consent value. Every page view and event call checks started. stop ends the session and clears
 * the flag, so logging resumes only after another start or setState.
 */
package de.velbefen.epaper.android.base.tracking;

import android.content.Context;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;

import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;

import java.util.HashMap;
import java.util.Map;

public class Flurry {
    /**
     * True between a successful session start and stop; it gates all logging.
     */
    private boolean started;
    /**
     * Set in the constructor only when the API key is non-empty; without it no session can start.
     */
    private boolean initialized;

    public Flurry() {
        String key = AppContext.modConfig().getString(AbstractModConfig.Strings.FLURRY_API_KEY);

        if (!TextUtils.isEmpty(key)) {
            FlurryAgent.init(AppContext.context(), key);
            FlurryAgent.setCaptureUncaughtExceptions(true);
            initialized = true;
        }
    }

    public void start(Context context) {
        // Consent is read from prefs here, whereas setState receives it as an argument.
        if (AppContext.prefs().isAllowedTracking()) {
            startNotDependingOnSharedPrefs(context);
        }
    }

    private void startNotDependingOnSharedPrefs(Context context) {
        if (initialized) {
            FlurryAgent.setCaptureUncaughtExceptions(true);

            // The key is read again at start, so a session opens only if it is still non-empty.
            String key = AppContext.modConfig().getString(AbstractModConfig.Strings.FLURRY_API_KEY);

            if (!TextUtils.isEmpty(key)) {
                Log.debug("Flurry - tracking started");

                FlurryAgent.onStartSession(context, key);
                started = true;
            }
        }
    }

    public void pageView() {
        if (started) {
            FlurryAgent.onPageView();
        }
    }

    public void logEvent(Event event) {
        if (started) {
            FlurryAgent.logEvent(event.name());
        }
    }

    public void logEvent(String event, Map<String, String> params) {
        if (started) {
            FlurryAgent.logEvent(event, params);
        }
    }

    /**
     * keys and values pair by index, so values must be at least as long as keys; for example, keys
     * {a,b} with values {1,2} give a=1 and b=2.
     */
    public void logEvent(Event event, String[] keys, String[] values) {
        if (started) {
            Map<String, String> params = new HashMap<String, String>();
            for (int i = 0; i < keys.length; ++i) {
                params.put(keys[i], values[i]);
            }
            FlurryAgent.logEvent(event.name(), params);
        }
    }

    public void stop(Context context) {
        // This debug line is logged even when no session was running.
        Log.debug("Flurry - tracking stopped");

        if (started) {
            FlurryAgent.onEndSession(context);
            started = false;
        }
    }

    /**
     * Only a change of state acts: allowed while stopped starts a session without checking prefs,
     * and disallowed while started stops it; the other two cases do nothing.
     */
    public void setState(boolean isAllowed, Context context) {
        if (isAllowed && !started) {
            startNotDependingOnSharedPrefs(context);
        } else if (!isAllowed && started) {
            stop(context);
        }
    }

    /**
     * Constants are sent by name(), so renaming one changes the event name that is recorded.
     */
    public enum Event {
        /* PAGEVIEW EVENTS */
        PAGEVIEW_WELCOME_SCREEN,
        PAGEVIEW_FACEBOOK_SHOWN,
        PAGEVIEW_LOCAL_LIBRARY_SHOWN,
        PAGEVIEW_REMOTE_SHOP_SHOWN,
        PAGEVIEW_SHOP_DETAIL,
        PAGEVIEW_WEB_TEMPLATES_SHOWN,
        PAGEVIEW_MAINTENANCE,
        PAGEVIEW_BOOKMARK_ADD_UI_OPENED,
        PAGEVIEW_SEARCH_RESULTS,
        PAGEVIEW_ISSUE_FULL_HTML,
        PAGEVIEW_ISSUE_FULL_PDF,
        PAGEVIEW_ISSUE_LITE,
        PAGEVIEW_ISSUE_FULL_PREVIEW,

        /* ACTION EVENTS */
        ACTION_NOTIFICATION_RECEIVED,
        ACTION_WEB_TEMPLATES_DOWNLOAD_NEW,

        /* TAP_EVENTS */
        TAP_SETTINGS_SHOWN,
        TAP_SETTINGS_LOGIN,
        TAP_SETTINGS_LOGOUT,
        TAP_SETTINGS_REGISTER,
        TAP_SETTINGS_CHANGE_PASSWORD,
        TAP_SETTINGS_SUBSCRIBERS,
        TAP_SETTINGS_IMPRINT,
        TAP_SETTINGS_FEEDBACK,
        TAP_SETTINGS_BOOKMARKS,
        TAP_SETTINGS_ORDER_HISTORY,
        TAP_SETTINGS_CHANGE_DOMAIN,

        TAP_SHOP_DETAIL_BUY,
        ACTION_SHOP_DETAIL_PURCHASE_SUCCESSFUL,
        ACTION_SHOP_DETAIL_PURCHASE_FAILED,
        ACTION_SHOP_DETAIL_DOWNLOAD_CANCELED_4_SPACE_REASONS,
        TAP_SHOP_DETAIL_OPEN_FULL,
        TAP_SHOP_DETAIL_OPEN_LITE,
        TAP_SHOP_DETAIL_DOWNLOAD_FULL,
        TAP_SHOP_DETAIL_DOWNLOAD_LITE,
        TAP_SHOP_DETAIL_UPDATE_FULL,
        TAP_SHOP_DETAIL_UPDATE_LITE,
        TAP_SHOP_DETAIL_LOGIN,
        TAP_SHOP_DETAIL_REGISTER,
        TAP_SHOP_DETAIL_SUBSCRIBERS,

        TAP_LIBRARY_OPEN_FULL,
        TAP_LIBRARY_OPEN_LITE,
        TAP_LIBRARY_DOWNLOAD_FULL,
        TAP_LIBRARY_DOWNLOAD_LITE,
        TAP_LIBRARY_UPDATE_FULL,
        TAP_LIBRARY_UPDATE_LITE,

        ACTION_BOOKMARK_ADD_INSERTED,

        TAP_ISSUE_VIEW_FULL_OPEN_CATALOGUE,
        TAP_ISSUE_VIEW_FULL_APP_LOGO_TAPED,
        TAP_ISSUE_VIEW_FULL_GOTO_NEWS,
        TAP_ISSUE_VIEW_FULL_GOTO_LIBRARY,
        TAP_ISSUE_VIEW_FULL_OPEN_BOOKMARKS,
        TAP_ISSUE_VIEW_FULL_OPEN_SEARCH,
        TAP_ISSUE_VIEW_FULL_TOGGLE_IL,
        TAP_ISSUE_VIEW_FULL_TOGGLE_DOUBLE_PAGES,
        TAP_ISSUE_VIEW_FULL_BOTTOM_BAR_DIRECT_PAGE_SELECTED,
        TAP_RUN_GLOBAL_SEARCH,

        TAP_ISSUE_PREVIEW_CATALOGUE_SEARCH,
        TAP_ISSUE_PREVIEW_CATALOGUE_HOME,
        TAP_ISSUE_PREVIEW_CATALOGUE_BOOKMARKS,
        TAP_ISSUE_PREVIEW_CATALOGUE_GO_TO_DOCUMENT,
        TAP_ISSUE_PREVIEW_CATALOGUE_BOOKMARK_CHOSEN,

        WIDGET_ENABLED,
        WIDGET_DISABLED
    }

}
