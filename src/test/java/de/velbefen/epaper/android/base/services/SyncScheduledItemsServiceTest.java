/*
 * Checks that a purchase receipt the backend could not receive waits in the scheduled table and
 * goes out on the next launch. The app is launched before each test; the test swaps the static
 * IabHelper.billingService for a paying one and cuts the backend off only around the price tap,
 * using JVM proxy properties. The @After step puts back the saved billing service and a reachable
 * backend, since both are process-wide state that later tests would see.
 */
package de.velbefen.epaper.android.base.services;

import android.support.v4.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.cyvidex.pc.epaper.android.uni.Host;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.db.ScheduledTable;
import de.velbefen.epaper.android.base.plugins.inAppPurchase.googleCheckout.GoogleCheckoutInAppPurchaseTest;
import de.velbefen.epaper.android.base.plugins.inAppPurchase.googleCheckout.IabHelper;

import static de.velbefen.epaper.android.base.plugins.inAppPurchase.googleCheckout.GoogleCheckoutInAppPurchaseTest.info;
import static de.velbefen.epaper.android.base.plugins.inAppPurchase.googleCheckout.GoogleCheckoutInAppPurchaseTest.issueId;
import static de.velbefen.epaper.android.base.plugins.inAppPurchase.googleCheckout.GoogleCheckoutInAppPurchaseTest.openFirstShopIssue;
import static de.velbefen.epaper.android.base.plugins.inAppPurchase.googleCheckout.GoogleCheckoutInAppPurchaseTest.purchased;
import static de.velbefen.epaper.android.base.plugins.inAppPurchase.googleCheckout.GoogleCheckoutInAppPurchaseTest.registerOnDetailScreen;
import static de.velbefen.epaper.android.base.plugins.inAppPurchase.googleCheckout.GoogleCheckoutInAppPurchaseTest.tapPrice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A purchase receipt that could not reach the backend is stored and sent again at the next start (J6).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncScheduledItemsServiceTest {

    /**
     * The billing service in place before any test, kept so restore can put it back.
     */
    private final IabHelper.BillingService unpaid = IabHelper.billingService;
    private FragmentActivity library;

    @Before
    public void launch() throws Exception {
        Host.backend();
        library = (FragmentActivity) Host.launch().get();
        Host.settle();
    }

    @After
    public void restore() throws Exception {
        IabHelper.billingService = unpaid;
        reachable(true);
    }

    @Test
    public void aReceiptThatCouldNotBeSentIsSentAtTheNextStart() throws Exception {
        IabHelper.billingService = new GoogleCheckoutInAppPurchaseTest.PayingBillingService();
        FragmentActivity detail = openFirstShopIssue(library);
        long id = issueId(detail);
        registerOnDetailScreen(detail);

        // The backend is unreachable only for the tap, so only the receipt's send fails and the
        // detail screen stays usable.
        reachable(false);
        tapPrice(detail, 0);
        reachable(true);
        assertTrue(info(detail).contains(detail.getString(R.string.pending_payment)));
        // Exactly one backend request waits in the scheduled table, and the backend has not yet
        // recorded the purchase.
        assertEquals(1, AppContext.scheduledDao().countByAction(ScheduledTable.Action.BACKEND_REQUEST));
        assertFalse(purchased(id));

        // A second launch stands for the next start; once settled, the queue is empty and the
        // purchase is known.
        Host.launch();
        Host.settle();
        assertEquals(0, AppContext.scheduledDao().countByAction(ScheduledTable.Action.BACKEND_REQUEST));
        assertTrue(purchased(id));
    }

    /** Sends the app's requests to 127.0.0.1 through a proxy port where nothing listens, or direct again. */
    private static void reachable(boolean reachable) throws Exception {
        if (reachable) {
            System.clearProperty("http.nonProxyHosts");
            // The proxy port is the backend's own, so a request that still goes through the proxy
            // lands on the backend.
            System.setProperty("http.proxyPort", String.valueOf(Host.backend().getPort()));
        } else {
            System.setProperty("http.nonProxyHosts", "");
            System.setProperty("http.proxyPort", "1");
        }
    }
}
