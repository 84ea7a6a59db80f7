/*
 * Buys a shop issue through the Amazon in-app purchase path. A config subclass selects Amazon, and
 * a store object that always pays is swapped into the static PurchasingService.store. The setup
 * installs the config and reinitializes AppContext before the library launches. The teardown puts
 * back the store that was there when the test object was created. The shop steps are shared
 * helpers from the Google test class.
 */
package de.velbefen.epaper.android.base.plugins.inAppPurchase.amazon;

import android.support.v4.app.FragmentActivity;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Receipt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import de.cyvidex.pc.epaper.android.uni.Host;
import de.cyvidex.pc.epaper.android.uni.app.ModConfig;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;

import static de.velbefen.epaper.android.base.plugins.inAppPurchase.googleCheckout.GoogleCheckoutInAppPurchaseTest.issueId;
import static de.velbefen.epaper.android.base.plugins.inAppPurchase.googleCheckout.GoogleCheckoutInAppPurchaseTest.openFirstShopIssue;
import static de.velbefen.epaper.android.base.plugins.inAppPurchase.googleCheckout.GoogleCheckoutInAppPurchaseTest.purchased;
import static de.velbefen.epaper.android.base.plugins.inAppPurchase.googleCheckout.GoogleCheckoutInAppPurchaseTest.registerOnDetailScreen;
import static de.velbefen.epaper.android.base.plugins.inAppPurchase.googleCheckout.GoogleCheckoutInAppPurchaseTest.rowButton;
import static de.velbefen.epaper.android.base.plugins.inAppPurchase.googleCheckout.GoogleCheckoutInAppPurchaseTest.tapPrice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Buying an issue on the detail screen through the Amazon Appstore (J5), with a config that selects it
 * (the app's own config selects Google Play).
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonInAppPurchaseTest {

    /** The app's config with the Amazon Appstore. */
    public static class AmazonModConfig extends ModConfig {
        @Override
        public InAppPurchase getInAppPurchase() {
            // This is the only change from the app's config, which is enough to send purchases
            // down the Amazon path.
            return InAppPurchase.AMAZON;
        }
    }

    /** An Appstore that takes the payment. */
    public static class PayingStore implements PurchasingService.Store {
        @Override
        public String getPrice(String sku) {
            // A fixed price string, so the detail screen has a price to show for any SKU.
            return "1,99 €";
        }

        @Override
        public Receipt pay(String sku, String userId) {
            // Each payment returns a receipt for the SKU dated now. The nanoTime suffix keeps
            // receipt ids distinct across purchases.
            return new Receipt("receipt." + System.nanoTime(), sku, new Date());
        }
    }

    /**
     * Initialized when JUnit creates the test object, so it holds the store that was in place
     * before the test swapped in its own.
     */
    private final PurchasingService.Store unpaid = PurchasingService.store;
    private FragmentActivity library;

    @Before
    public void launch() throws Exception {
        Host.backend();
        // The config is set before initialize, so AppContext is set up with Amazon as the purchase
        // path.
        AppContext.setModConfig(new AmazonModConfig());
        AppContext.initialize(RuntimeEnvironment.getApplication());
        library = (FragmentActivity) Host.launch().get();
        Host.settle();
    }

    @After
    public void unpaid() {
        // PurchasingService.store is static, so without this reset the paying store would remain
        // in place for later tests.
        PurchasingService.store = unpaid;
    }

    @Test
    public void buyAnIssueThroughTheAppstore() throws Exception {
        // The paying store is installed before the detail screen opens, so any price lookup and
        // the payment both go through it.
        PurchasingService.store = new PayingStore();
        FragmentActivity detail = openFirstShopIssue(library);
        long id = issueId(detail);
        // Signing up comes before the purchase, and the issue must not yet count as purchased.
        registerOnDetailScreen(detail);
        assertFalse(purchased(id));

        tapPrice(detail, 0);

        assertTrue(purchased(id));
        // After the payment, the first row's button changes from the price to "download".
        assertEquals(detail.getString(R.string.download), rowButton(detail, 0));
    }
}
