/*
 * Robolectric tests of the settings dialog. Before each test, the backend is started, the
 * manifest's launcher activity is launched, and Host.settle drains the looper and the app's
 * background work. Each test opens settings through the activity's menu, clicks a view, settles,
 * and checks either the URL the WebViewDialogFragment's WebView last loaded or the chooser intent
 * the activity started. installSendApp registers package-manager entries so that apps able to send
 * plain text appear installed.
 */
package de.cyvidex.base.epaper.android.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import de.cyvidex.pc.epaper.android.uni.Host;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.fragmentDialogs.WebViewDialogFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The settings overview (J31) and what it opens: imprint, privacy and cookie-policy pages (J34), feedback mail (J35). */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentOverviewTest {

    private FragmentActivity activity;

    /**
     * The backend starts before launch, so the requests the app makes while starting already reach
     * it.
     */
    @Before
    public void launch() throws Exception {
        Host.backend();
        activity = (FragmentActivity) Host.launch().get();
        Host.settle();
    }

    @Test
    public void privacyAndCookiePolicyButtonsOpenTheirPages() throws Exception {
        View settings = Host.openSettings(activity);
        ViewGroup options = settings.findViewById(R.id.options2);
        // The clicks below go by child index, so this checks both the count and the order: privacy
        // first, then cookie policy.
        assertEquals(2, options.getChildCount());
        assertEquals(activity.getString(R.string.privacy), ((TextView) options.getChildAt(0)).getText().toString());
        assertEquals(activity.getString(R.string.cookie_policy), ((TextView) options.getChildAt(1)).getText().toString());

        // loadedUrl looks the web dialog up by tag after each settle, so it reads whichever dialog
        // the last click left showing.
        options.getChildAt(0).performClick();
        Host.settle();
        assertEquals("https://mobile.publisher.example/datenschutz", loadedUrl());
        options.getChildAt(1).performClick();
        Host.settle();
        assertEquals("https://mobile.publisher.example/cookie-policy", loadedUrl());
        settings.findViewById(R.id.imprint).performClick();
        Host.settle();
        assertEquals("https://mobile.publisher.example/impressum", loadedUrl());
        // this flavour has no developer entry
        assertEquals(View.GONE, settings.findViewById(R.id.development).getVisibility());
    }

    /** Back in a page that links led on from goes back one page a press. */
    @Test
    public void backGoesBackOnePage() throws Exception {
        Host.openSettings(activity).findViewById(R.id.imprint).performClick();
        Host.settle();
        WebView web = dialog(WebViewDialogFragment.TAG).findViewById(R.id.web);
        // This makes the WebView report history, so the back press has a page to return to.
        shadowOf(web).setCanGoBack(true); // links followed in the page

        // the key listener, as View.dispatchKeyEvent hands it the press (Robolectric's WebView does not)
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        // Both DOWN and UP are sent, as a real press delivers them, and only one goBack is
        // expected. So the listener reacts to just one of the two actions.
        keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    /** Send feedback (J35) offers the mail apps alone, with the subject and the filled body. */
    @Test
    public void feedbackGoesToTheMailApp() throws Exception {
        // Two apps accept plain text to send, and the assertions below expect only the mail
        // package to be offered.
        installSendApp(activity, "com.android.email");
        installSendApp(activity, "com.example.messenger");
        Host.openSettings(activity).findViewById(R.id.send_feedback).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.android.email", mail.getPackage());
        // An empty EXTRA_INITIAL_INTENTS means the chooser lists no apps besides its target
        // intent.
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        assertArrayEquals(new String[] {"appsupport@publisher.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(activity.getString(R.string.feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The expected body is the feedback_body resource filled with device uid, app name, app
        // version and the literal "Android", in that order.
        assertEquals(activity.getString(R.string.feedback_body, AppContext.getDeviceUid(), AppContext.getAppName(),
                AppContext.getAppVersion(), "Android"), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** An app on the device that takes plain text to send. */
    public static void installSendApp(Context context, String packageName) {
        // The resolver needs the package name on both activityInfo and its applicationInfo. The
        // activity name is built by appending ".Send" to the package.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = packageName + ".Send";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = packageName;
        // The entry is registered for an ACTION_SEND intent with type text/plain.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app);
    }

    private String loadedUrl() {
        // The WebView is looked up fresh on each call, because every click may replace the web
        // dialog.
        return shadowOf((WebView) dialog(WebViewDialogFragment.TAG).findViewById(R.id.web)).getLastLoadedUrl();
    }

    /**
     * Host.dialog casts and dereferences the fragment, so this throws when nothing is shown under
     * tag.
     */
    private View dialog(String tag) {
        return Host.dialog(activity, tag);
    }
}
