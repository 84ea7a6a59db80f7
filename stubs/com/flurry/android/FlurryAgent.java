/*
 * Stand-in for the Flurry analytics agent: no served Flurry SDK has init(Context, String),
 * onStartSession(Context, String) and onPageView(), which the app calls. It keeps the session and the
 * logged events in memory instead of sending them. Only the members the app calls.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    private static final List<String> events = new ArrayList<String>();
    private static String apiKey;
    private static boolean sessionStarted;
    private static boolean captureUncaughtExceptions;

    private FlurryAgent() {
    }

    public static synchronized void init(Context context, String key) {
        apiKey = key;
    }

    public static synchronized void setCaptureUncaughtExceptions(boolean capture) {
        captureUncaughtExceptions = capture;
    }

    /** A session starts only for the key the agent was initialised with. */
    public static synchronized void onStartSession(Context context, String key) {
        sessionStarted = key != null && key.equals(apiKey);
    }

    public static synchronized void onEndSession(Context context) {
        sessionStarted = false;
    }

    public static void onPageView() {
        logEvent("pageView");
    }

    public static void logEvent(String event) {
        logEvent(event, null);
    }

    public static synchronized void logEvent(String event, Map<String, String> params) {
        if (sessionStarted) {
            events.add(params == null ? event : event + params);
        }
    }
}
