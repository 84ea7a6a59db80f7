/*
 * Stand-in for the Amazon Appstore purchase updates response (see com.amazon.device.iap.PurchasingService).
 * The app requests no purchase updates.
 */
package com.amazon.device.iap.model;

public final class PurchaseUpdatesResponse {
}
