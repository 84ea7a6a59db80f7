package de.velbefen.epaper.android.base.backend.model;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.plugins.inAppPurchase.AbstractSkuDetails;

/**
 * Product the backend offers for an issue. The details (price, type) come from the store later;
 * options whose details stay null are not shown.
 */
public class PurchaseOption {

    /**
     * The store SKU.
     */
    @JsonProperty("product_id")
    private String productId;
    @JsonProperty
    private String title;
    @JsonProperty
    private String description;
    /**
     * Filled from the store, never from JSON.
     */
    @JsonIgnore
    private AbstractSkuDetails details;

    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
        Log.warn("Parser found unknown property key: " + key + ", value: " + value);
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public AbstractSkuDetails getDetails() {
        return details;
    }

    public void setDetails(AbstractSkuDetails details) {
        this.details = details;
    }

    /**
     * For logging only.
     */
    @Override
    public String toString() {
        return "productId :" + productId + ", title :" + title + ", details :" + details;
    }

    /**
     * Lets a JSON object with a "subscriptions" array bind to an array of purchase options.
     */
    public static class PojoWrapper {
        public PurchaseOption[] subscriptions;

        public PojoWrapper() {
        }
    }
}
