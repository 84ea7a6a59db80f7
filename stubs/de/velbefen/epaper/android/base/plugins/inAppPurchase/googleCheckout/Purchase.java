/*
 * Stand-in for the Play in-app billing helper's purchase record (see IabHelper). Only the members the app calls.
 */
package de.velbefen.epaper.android.base.plugins.inAppPurchase.googleCheckout;

public class Purchase {

    private final String sku;
    private final String signature;

    public Purchase(String sku, String signature) {
        this.sku = sku;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getSignature() {
        return signature;
    }
}
