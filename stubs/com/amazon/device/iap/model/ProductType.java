/*
 * Stand-in for the Amazon Appstore product types (see com.amazon.device.iap.PurchasingService).
 */
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE,
    ENTITLED,
    SUBSCRIPTION
}
