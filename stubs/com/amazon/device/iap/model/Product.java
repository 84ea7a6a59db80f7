/*
 * Stand-in for an Amazon Appstore product (see com.amazon.device.iap.PurchasingService).
 */
package com.amazon.device.iap.model;

/**
 * Type is always ENTITLED here, and title and description are the SKU, unlike the Appstore's own
 * product data.
 */
public final class Product {

    private final String sku;
    private final String price;

    public Product(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public ProductType getProductType() {
        return ProductType.ENTITLED;
    }

    public String getTitle() {
        return sku;
    }

    public String getDescription() {
        return sku;
    }
}
