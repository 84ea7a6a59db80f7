/*
 * Stand-in for the Play in-app billing helper's product details (see IabHelper): type, SKU and price as
 * the store gives them.
 */
package de.velbefen.epaper.android.base.plugins.inAppPurchase.googleCheckout;

import de.velbefen.epaper.android.base.plugins.inAppPurchase.AbstractSkuDetails;

public class SkuDetails extends AbstractSkuDetails {

    public SkuDetails(String type, String sku, String price) {
        mType = type;
        mSku = sku;
        mPrice = price;
    }
}
