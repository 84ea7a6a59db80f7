/*
 * Stand-in for the Google Play in-app billing helper: the Play Store's billing service can't be had here.
 * It talks to a BillingService instead of the Play Store. The stand-in's own service answers unpaid: set-up
 * succeeds, nothing is owned, every product asked for is offered, and a purchase flow ends without payment.
 * Only the members the app calls.
 */
package de.velbefen.epaper.android.base.plugins.inAppPurchase.googleCheckout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info, String originalData);
    }

    /** The store behind the helper. */
    public interface BillingService {
        /** The price the store shows for a product. */
        String getPrice(String sku);

        /** Charges the user; the purchase's JSON data, or null when nothing was paid. */
        String pay(String sku, String itemType, String developerPayload);
    }

    /** The store that can be had here: it never takes a payment. */
    public static BillingService billingService = new BillingService() {
        @Override
        public String getPrice(String sku) {
            return "0,99 €";
        }

        @Override
        public String pay(String sku, String itemType, String developerPayload) {
            return null;
        }
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Purchase> owned = new ArrayList<Purchase>();
    private boolean setupDone;
    private boolean asyncInProgress;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public static boolean isBillingAvailable(Context context) {
        return true;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        setupDone = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        startAsync();
        final Inventory inventory = new Inventory();
        inventory.purchases.addAll(owned);
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                inventory.skuDetails.put(sku, new SkuDetails("inapp", sku, billingService.getPrice(sku)));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                asyncInProgress = false;
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        startAsync();
        final List<IabResult> results = new ArrayList<IabResult>();
        for (Purchase purchase : purchases) {
            owned.remove(purchase);
            results.add(new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                asyncInProgress = false;
                listener.onConsumeMultiFinished(purchases, results);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, final String sku, int requestCode, String itemType,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        startAsync();
        final String data = billingService.pay(sku, itemType, extraData);
        final Purchase purchase = data == null ? null : new Purchase(sku, "stand-in-signature");
        if (purchase != null) {
            owned.add(purchase);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                asyncInProgress = false;
                IabResult result = purchase == null
                        ? new IabResult(IABHELPER_USER_CANCELLED, "User canceled.")
                        : new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                listener.onIabPurchaseFinished(result, purchase, data);
            }
        });
    }

    /** Purchases finish without an activity result here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        setupDone = false;
    }

    private void startAsync() {
        if (!setupDone || asyncInProgress) {
            throw new IllegalStateException("IAB helper is not set up or another operation is in progress.");
        }
        asyncInProgress = true;
    }
}
