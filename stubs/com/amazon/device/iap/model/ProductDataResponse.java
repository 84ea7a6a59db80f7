/*
 * Stand-in for the Amazon Appstore product data response (see com.amazon.device.iap.PurchasingService).
 */
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ProductDataResponse {

    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final Map<String, Product> productData;

    public ProductDataResponse(RequestId requestId, RequestStatus requestStatus, Map<String, Product> productData) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.productData = productData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }

    /**
     * This stub always returns an empty set, whereas the Appstore lists the requested SKUs it
     * could not find.
     */
    public Set<String> getUnavailableSkus() {
        return new HashSet<String>();
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("requestId", requestId.toString()).put("requestStatus", requestStatus.name());
    }
}
