/*
 * Walks through print-subscriber login from the welcome screen. A newly made subscription number
 * is refused first. Once the test adds that number to the backend, the same form is sent again and
 * accepted. The test then checks the stored subscription, the masked number in the settings entry,
 * and the filled form that opens from that entry. The static helper opens and sends the form so
 * that other tests can reuse it.
 */
package de.velbefen.epaper.android.base.fragmentDialogs;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.cyvidex.pc.epaper.android.uni.Host;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.settings.SettingsDialogFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Print-subscriber login (J29) from the welcome screen: the stand-in refuses an unknown subscriber and accepts
 * one that the test adds; the settings overview then shows the masked number.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribersLibraryDialogFragmentTest {

    @Test
    public void refusedUntilTheSubscriberExistsThenAccepted() throws Exception {
        // The number is derived from System.nanoTime, so the backend does not know it until the
        // test adds it.
        String code = String.valueOf(10000000 + System.nanoTime() % 90000000);
        Host.backend();
        FragmentActivity activity = (FragmentActivity) Host.launch().get();
        Host.settle();
        // The first send has to be refused with the invalid-user toast, and the subscription must
        // stay unset.
        View form = subscribeFromWelcomeScreen(activity, code, "Muster");
        assertEquals(activity.getString(R.string.err_print_user_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(AppContext.prefs().isPrintSubscribed());

        Host.backend().addSubscriber(code, "Muster");
        // The same form stays open after the refusal, so pressing OK again sends the same values.
        form.findViewById(R.id.ok).performClick();
        Host.settle();
        assertEquals(activity.getString(R.string.print_subscription_success), ShadowToast.getTextOfLatestToast());
        // On success the form with tag "SUBSCRIBERS" is dismissed.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SUBSCRIBERS"));
        assertEquals(code, AppContext.prefs().getAuthPrintSubscription());

        shadowOf(activity).clickMenuItem(R.id.settings);
        Host.settle();
        View settings = Host.dialog(activity, SettingsDialogFragment.TAG);
        String entry = ((TextView) settings.findViewById(R.id.subscribers)).getText().toString();
        // Only the last digits are shown: for the code 12345678 the entry ends with "****5678".
        assertTrue(entry, entry.endsWith("****" + code.substring(4)));

        // opened again, the form shows the subscription masked and OK turns into "change"
        settings.findViewById(R.id.subscribers).performClick();
        Host.settle();
        form = Host.dialog(activity, "SUBSCRIBERS");
        assertEquals("****" + code.substring(4), ((TextView) form.findViewById(R.id.subscription_number_filled)).getText().toString());
        // The postal code is shown as six stars, while the surname passed in is "Muster".
        assertEquals("******", ((TextView) form.findViewById(R.id.postal_code_filled)).getText().toString());
        // Once a subscription is stored, the OK button reads "change" instead.
        assertEquals(activity.getString(R.string.change), ((TextView) form.findViewById(R.id.ok)).getText().toString());
    }

    /** Opens the subscribers' form from the welcome screen and sends it filled in; returns the form. */
    public static View subscribeFromWelcomeScreen(FragmentActivity activity, String code, String surname)
            throws InterruptedException {
        // The welcome screen has to still be showing, because this helper starts from its
        // subscribers button.
        Host.dialog(activity, WelcomeScreenDialogFragment.TAG).findViewById(R.id.subscribers).performClick();
        Host.settle();
        View form = Host.dialog(activity, "SUBSCRIBERS");
        ((TextView) form.findViewById(R.id.subscription_number)).setText(code);
        ((TextView) form.findViewById(R.id.postal_code)).setText(surname);
        form.findViewById(R.id.ok).performClick();
        Host.settle();
        return form;
    }

}
