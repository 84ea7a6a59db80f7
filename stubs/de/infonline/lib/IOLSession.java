/*
 * Stand-in for the INFOnline measurement session (the vendor's library is not served by any registry).
 * It keeps the session state and the logged events in memory instead of sending them; no measurement server
 * is contacted. Only the members the app calls.
 */
package de.infonline.lib;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class IOLSession {

    public interface MultiIdentifierCallback {
        void onMultiIdentifier(String multiIdentifier);
    }

    private static final List<String> events = new ArrayList<String>();
    private static String offerIdentifier;
    private static String multiIdentifier;
    private static boolean active;

    private IOLSession() {
    }

    public static synchronized void initIOLSession(Context context, String offerIdentifier, boolean debugMode) {
        IOLSession.offerIdentifier = offerIdentifier;
        multiIdentifier = UUID.randomUUID().toString();
        active = true;
    }

    public static synchronized void onActivityStart() {
        active = offerIdentifier != null;
    }

    public static synchronized void onActivityStop() {
        active = false;
    }

    public static void logEvent(IOLEventType eventType) {
        logEvent(eventType, null, null);
    }

    public static synchronized void logEvent(IOLEventType eventType, String category, String comment) {
        if (offerIdentifier != null) {
            events.add(eventType.name() + (category == null ? "" : "/" + category));
        }
    }

    /** The identifier is known only while a session exists; null otherwise. */
    public static void requestMultiIdentifier(MultiIdentifierCallback callback) {
        String identifier;
        synchronized (IOLSession.class) {
            identifier = active ? multiIdentifier : null;
        }
        callback.onMultiIdentifier(identifier);
    }

    public static synchronized void terminateSession() {
        offerIdentifier = null;
        multiIdentifier = null;
        active = false;
        events.clear();
    }
}
