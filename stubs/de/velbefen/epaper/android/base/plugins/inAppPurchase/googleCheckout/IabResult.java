/*
 * Stand-in for the Play in-app billing helper's result type (see IabHelper). Only the members the app calls.
 */
package de.velbefen.epaper.android.base.plugins.inAppPurchase.googleCheckout;

public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message + " (response: " + response + ")";
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public String getMessage() {
        return message;
    }
}
