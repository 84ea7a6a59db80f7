/*
 * Stand-in for the Amazon Appstore in-app purchasing service: the served Appstore SDK lacks IS_SANDBOX_MODE,
 * which the app reads, and the Appstore can't be had here. It answers through a Store instead of the
 * Appstore. The stand-in's own store answers unpaid: the user is known, every product asked for is offered,
 * and a purchase fails without payment. Only the members the app calls.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {

    public static final boolean IS_SANDBOX_MODE = true;

    /** The store behind the service. */
    public interface Store {
        String getPrice(String sku);

        /** Charges the user; the receipt, or null when nothing was paid. */
        Receipt pay(String sku, String userId);
    }

    /** The store that can be had here: it never takes a payment. */
    public static Store store = new Store() {
        @Override
        public String getPrice(String sku) {
            return "0,99 €";
        }

        @Override
        public Receipt pay(String sku, String userId) {
            return null;
        }
    };

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static PurchasingListener listener;
    private static UserData userData;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
        userData = new UserData(UUID.nameUUIDFromBytes(context.getPackageName().getBytes()).toString());
    }

    public static RequestId getUserData() {
        final RequestId requestId = new RequestId();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL));
            }
        });
        return requestId;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId requestId = new RequestId();
        final Map<String, Product> products = new HashMap<String, Product>();
        for (String sku : skus) {
            products.put(sku, new Product(sku, store.getPrice(sku)));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDataResponse(new ProductDataResponse(requestId, ProductDataResponse.RequestStatus.SUCCESSFUL, products));
            }
        });
        return requestId;
    }

    public static RequestId purchase(String sku) {
        final RequestId requestId = new RequestId();
        final Receipt receipt = store.pay(sku, userData.getUserId());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResponse(new PurchaseResponse(requestId, receipt == null
                        ? PurchaseResponse.RequestStatus.FAILED : PurchaseResponse.RequestStatus.SUCCESSFUL, userData, receipt));
            }
        });
        return requestId;
    }
}
