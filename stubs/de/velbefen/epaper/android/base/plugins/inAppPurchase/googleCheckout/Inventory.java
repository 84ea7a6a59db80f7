/*
 * Stand-in for the Play in-app billing helper's inventory (see IabHelper): owned purchases and the details
 * of the products asked for. Only the members the app calls.
 */
package de.velbefen.epaper.android.base.plugins.inAppPurchase.googleCheckout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

    final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    final List<Purchase> purchases = new ArrayList<Purchase>();

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchases);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
