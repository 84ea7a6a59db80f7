/*
 * Stand-in for an Amazon Appstore purchase receipt (see com.amazon.device.iap.PurchasingService).
 */
package com.amazon.device.iap.model;

import java.util.Date;

public final class Receipt {

    private final String receiptId;
    private final String sku;
    private final Date purchaseDate;

    public Receipt(String receiptId, String sku, Date purchaseDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.purchaseDate = purchaseDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    /**
     * This stub always returns ENTITLED, whereas the Appstore reports the purchased product's real
     * type.
     */
    public ProductType getProductType() {
        return ProductType.ENTITLED;
    }
}
