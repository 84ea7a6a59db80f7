/*
 * Drives the purchase of an issue on the shop detail screen through the app's UI under
 * Robolectric, with the billing service swapped through the static field IabHelper.billingService.
 * Each test opens the first shop issue from the library, reads its remote id from the detail
 * intent, registers a fresh account from the detail screen and taps a price row. The outcome is
 * checked on screen and by asking the backend over HTTP whether the issue counts as purchased for
 * the app's token. The swapped service is put back after each test, and the public static helpers
 * take the activity they act on.
 */
package de.velbefen.epaper.android.base.plugins.inAppPurchase.googleCheckout;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Scanner;

import de.cyvidex.pc.epaper.android.uni.Host;
import de.velbefen.epaper.android.base.LibraryFragmentShop;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Buying an issue on the detail screen with Google Play billing (J5): log in first, the price rows of
 * google-purchase-options, the purchase, and the receipt sent to google-register-receipt.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleCheckoutInAppPurchaseTest {

    /** A Play store that takes the payment and gives Play's purchase data. */
    public static class PayingBillingService implements IabHelper.BillingService {
        @Override
        public String getPrice(String sku) {
            // Every SKU gets the same fixed price text, so each price row shows this one value
            // whatever product it lists.
            return "1,99 €";
        }

        /**
         * Builds the purchase data as JSON by joining strings: productId and developerPayload are
         * the arguments as given, and itemType is not read. orderId takes System.nanoTime() and
         * purchaseToken the millisecond time, so two calls in one run get different ids; at a time
         * of 1000 ms the token is "pt.1000".
         */
        @Override
        public String pay(String sku, String itemType, String developerPayload) {
            long now = System.currentTimeMillis();
            return "{\"orderId\":\"GPA." + System.nanoTime() + "\",\"packageName\":\"de.cyvidex.pc.epaper.android.uni\","
                    + "\"productId\":\"" + sku + "\",\"purchaseTime\":" + now + ",\"purchaseState\":0,"
                    + "\"developerPayload\":\"" + developerPayload + "\",\"purchaseToken\":\"pt." + now + "\"}";
        }
    }

    private final IabHelper.BillingService unpaid = IabHelper.billingService;
    private FragmentActivity library;

    @Before
    public void launch() throws Exception {
        Host.backend();
        library = (FragmentActivity) Host.launch().get();
        Host.settle();
    }

    /**
     * Puts that service back, so a PayingBillingService set by one test does not stay in the
     * static field for the next one.
     */
    @After
    public void unpaid() {
        IabHelper.billingService = unpaid;
    }

    @Test
    public void buyAnIssueAfterRegisteringOnTheDetailScreen() throws Exception {
        // Only this test installs the paying service; the other test keeps the one that was
        // already in place.
        IabHelper.billingService = new PayingBillingService();
        FragmentActivity detail = openFirstShopIssue(library);
        long id = issueId(detail);
        // The issue must start unpurchased, or the assertion after the tap would prove nothing.
        assertFalse(purchased(id));

        registerOnDetailScreen(detail);
        // Row 0 of the payments list is the first price option; the purchase runs during this tap
        // and the settling inside tapPrice.
        tapPrice(detail, 0);

        assertTrue(purchased(id));
        // After the purchase, the first options row's button carries the download label.
        assertEquals(detail.getString(R.string.download), rowButton(detail, 0));
    }

    /** Logged out, the price is refused; logged in, the store's unpaid answer leaves the issue unpurchased. */
    @Test
    public void noPurchaseWhileLoggedOutOrUnpaid() throws Exception {
        FragmentActivity detail = openFirstShopIssue(library);
        long id = issueId(detail);
        // While logged out, the info text names the login requirement before any tap.
        assertTrue(info(detail).contains(detail.getString(R.string.payment_login_required)));

        // The tap is refused with a toast asking the user to log in or register.
        tapPrice(detail, 0);
        assertEquals(detail.getString(R.string.login_or_register), ShadowToast.getTextOfLatestToast());

        registerOnDetailScreen(detail);
        // Now logged in, but the billing service is still the one captured in unpaid, which this
        // test expects to end in payment_failed with the issue left unmarked.
        tapPrice(detail, 0);
        assertTrue(info(detail).contains(detail.getString(R.string.payment_failed)));
        assertFalse(purchased(id));
    }

    /** Taps the first issue of the shop tab and starts the detail screen that it asks for. */
    public static FragmentActivity openFirstShopIssue(FragmentActivity library) throws Exception {
        // Stays null if no LibraryFragmentShop is attached, and then getChildAt below throws
        // NullPointerException; with several shop fragments, the last one found wins.
        RecyclerView grid = null;
        for (Fragment fragment : library.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LibraryFragmentShop) {
                grid = (RecyclerView) fragment.getView().findViewById(R.id.grid);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // a frame: the grid lays out its items
        // Under Robolectric the click only records the intent; no activity is started for it, so
        // the next lines build it.
        grid.getChildAt(0).performClick();
        Intent intent = shadowOf(library).getNextStartedActivity();
        // Builds the class named by the intent's explicit component and takes it through setup();
        // an intent without a component throws here.
        Activity detail = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        Host.settle();
        return (FragmentActivity) detail;
    }

    /** Taps the detail screen's register row and signs up a new account. */
    public static void registerOnDetailScreen(FragmentActivity detail) throws Exception {
        ViewGroup options = (ViewGroup) detail.findViewById(R.id.options);
        for (int i = 0; i < options.getChildCount(); i++) {
            TextView button = (TextView) options.getChildAt(i).findViewById(R.id.button);
            // Every row whose button reads the register label is clicked. If none matches, no
            // dialog opens and the tag lookup below throws.
            if (button.getText().toString().equals(detail.getString(R.string.register))) {
                button.performClick();
            }
        }
        Host.settle();
        // The register dialog is found by its fragment tag and filled through its window's views;
        // the email includes nanoTime, so each run signs up a new address.
        View form = ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("REGISTER")).getDialog()
                .getWindow().getDecorView();
        ((TextView) form.findViewById(R.id.email)).setText("buyer" + System.nanoTime() + "@example.org");
        ((TextView) form.findViewById(R.id.password)).setText("secret1");
        ((TextView) form.findViewById(R.id.re_password)).setText("secret1");
        form.findViewById(R.id.ok).performClick();
        Host.settle();
        // Registration must leave the app logged in, since the price taps that follow depend on
        // it.
        assertTrue(AppContext.prefs().isLogged());
    }

    /** Taps the price of a purchase option row. */
    public static void tapPrice(Activity detail, int option) throws Exception {
        ViewGroup payments = (ViewGroup) detail.findViewById(R.id.payments);
        // The option index picks a child of the payments list; an index past the end yields null
        // and a NullPointerException.
        payments.getChildAt(option).findViewById(R.id.price).performClick();
        Host.settle();
    }

    public static String info(Activity detail) {
        return ((TextView) detail.findViewById(R.id.info)).getText().toString();
    }

    public static String rowButton(Activity detail, int row) {
        ViewGroup options = (ViewGroup) detail.findViewById(R.id.options);
        return ((TextView) options.getChildAt(row).findViewById(R.id.button)).getText().toString();
    }

    public static long issueId(Activity detail) {
        // The detail intent carries the issue as a bundle under domain_document, and its remote id
        // is the value the backend's /issues query takes.
        return new Document().fromBundle(detail.getIntent().getBundleExtra("domain_document")).getRemoteId();
    }

    /** Whether the stand-in backend lists the issue as purchased for the app's current token. */
    public static boolean purchased(long id) throws Exception {
        // Asks the backend on the loopback address for one issue as JSON, passing the current auth
        // token URL-encoded so characters such as + or & survive the query string.
        URL url = new URL("http://127.0.0.1:" + Host.backend().getPort() + "/issues?output=json&id=" + id
                + "&token=" + URLEncoder.encode(AppContext.prefs().getAuthToken(), "UTF-8"));
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // response as one token; an empty body makes it throw NoSuchElementException.
        try (InputStream in = url.openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // A plain substring test: the body must hold "purchased":true with no space after the
            // colon.
            return s.next().contains("\"purchased\":true");
        }
    }
}
