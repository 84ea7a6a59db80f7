/*
 * Sends push messages to the app as ordered broadcasts and checks where tapping each resulting
 * notification leads. A message with an id extra opens that article in NewsActivity, one with a
 * tag opens the shop detail screen for that issue number, and one with neither opens the library.
 * Notifications are found by their text and their content intents fired, then the started intent
 * is read from the application.
 */
package de.velbefen.epaper.android.base.plugins.pushNotifications.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.cyvidex.pc.epaper.android.uni.Host;
import de.velbefen.epaper.android.base.LibraryActivity;
import de.velbefen.epaper.android.base.NewsActivity;
import de.velbefen.epaper.android.base.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    /**
     * Robolectric's application, used to send the broadcasts and to read the notifications and
     * started activities.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eachPushOpensItsArticleIssueOrTheApp() throws Exception {
        Host.backend();
        push("First article", "id", "9001");
        push("Second article", "id", "9002");
        // The tag value arrives on the shop intent as a long extra, which is checked below.
        push("New issue", "tag", "112501");
        // With neither an id nor a tag extra, the test expects the library to open.
        push("Hello", "other", "x");
        Host.settle();

        Intent first = open("First article");
        Intent second = open("Second article");
        assertEquals("9001", first.getStringExtra("domain_article_id"));
        assertEquals("9002", second.getStringExtra("domain_article_id"));
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, second).setup().get();
        Host.settle(); // it downloads the web templates first
        // The pushed article id ends up in the fragment of the loaded page URL.
        assertTrue(shadowOf((WebView) news.findViewById(R.id.web)).getLastLoadedUrl().endsWith("index.html#article-9002"));

        Intent issue = open("New issue");
        assertEquals("de.cyvidex.base.epaper.android.ShopDetailActivity", issue.getComponent().getClassName());
        // getLongExtra falls back to 0 when the extra is missing, so that case fails here too.
        assertEquals(112501L, issue.getLongExtra("domain_document_remote_id", 0));

        assertEquals(LibraryActivity.class.getName(), open("Hello").getComponent().getClassName());
    }

    /** Delivers a push message as Google's push service does: an ordered broadcast. */
    private void push(String message, String key, String value) {
        context.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(context.getPackageName()).setPackage(context.getPackageName())
                .putExtra("message", message).putExtra(key, value), null);
        shadowOf(Looper.getMainLooper()).idle(); // Robolectric's one receiver instance takes one ordered broadcast at a time
    }

    /** Taps the notification with this text and returns the activity intent that it started. */
    private Intent open(String text) throws Exception {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Matches the notification's EXTRA_TEXT exactly; a notification without that extra
            // throws NullPointerException here.
            if (text.equals(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) {
                notification.contentIntent.send();
                shadowOf(Looper.getMainLooper()).idle();
                // Reads the intent started by the fired PendingIntent; the idle() just before lets
                // its delivery run first.
                return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
        // Reached only when no notification carries the text.
        throw new AssertionError("no notification " + text);
    }
}
