/*
 * Connects the purchase contract to the Amazon Appstore purchasing service. init registers one
 * listener with the service, and every later answer (user data, product data, purchase) arrives
 * there and becomes a callback on onAsyncListener. getProductDetails sends the product ids of the
 * options, and the product response writes prices back into those same options. purchase reads the
 * SKU from those details, so product details must be fetched first.
 */
package de.velbefen.epaper.android.base.plugins.inAppPurchase.amazon;

import android.app.Activity;
import android.content.Intent;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.PurchaseOption;
import de.velbefen.epaper.android.base.plugins.inAppPurchase.AbstractInAppPurchase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AmazonInAppPurchase extends AbstractInAppPurchase {

	public AmazonInAppPurchase(Activity activity) {
		super(activity);
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public void init(String apiKey) {
		Log.debug("amazon - init()");
		Log.debug("amazon - IS_SANDBOX_MODE:" + PurchasingService.IS_SANDBOX_MODE);
    // All service answers come back through this one listener, so it must be registered before
    // getUserData and getProductData are called.
    PurchasingService.registerListener(AppContext.context(), new PurchasingListener() {
      @Override
      public void onUserDataResponse(UserDataResponse response) {
        UserDataResponse.RequestStatus status = response.getRequestStatus();
        // Only FAILED and NOT_SUPPORTED are acted on; a successful user data response triggers
        // nothing.
        switch (status) {
          case FAILED:
          case NOT_SUPPORTED:
            Log.error("Amazon in app purchase - onUserDataResponse() - status: " + status);
            onAsyncListener.onFailed(ErrorCode.INIT_FAILED);
            break;
        }
      }

      @Override
      public void onProductDataResponse(ProductDataResponse response) {
        Log.debug("amazon - onProductDataResponse()");

        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
          case SUCCESSFUL:
            Log.error("amazon - onProductDataResponse(): success");
            // Unavailable SKUs are only logged. Options asking for them keep whatever details they
            // had.
            for (final String s : response.getUnavailableSkus()) {
              Log.warn("amazon - Unavailable SKU:" + s);
            }

            final Map<String, Product> products = response.getProductData();
            for (final String key : products.keySet()) {
              Product product = products.get(key);
              Log.debug("amazon - product SKU downloaded: "
                  + String.format("Product: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
                      product.getTitle(), product.getProductType(), product.getSku(),
                      product.getPrice(), product.getDescription()));

              // The product's price and SKU go to the first option with the same product id, then
              // the loop stops. A second option sharing that id gets no details, and the type
              // stays unset.
              for (PurchaseOption purchaseOption : purchaseOptions) {
                if (purchaseOption.getProductId().equals(product.getSku())) {
                  SkuDetails skuDetails = new SkuDetails();
                  skuDetails.setPrice(product.getPrice());
                  skuDetails.setSku(product.getSku());
                  purchaseOption.setDetails(skuDetails);
                  break;
                }
              }
            }

            // This fires once per successful response after all matching is done, even when no
            // option matched.
            onAsyncListener.onProductDetailsFetched();

            break;
          case FAILED:
            // toJSON may throw, so a plain message is the fallback log line.
            try {
              Log.error("amazon - onProductDataResponse(): failed, response: "
                  + response.toJSON().toString());
            } catch (Exception e) {
              Log.error("amazon - onProductDataResponse(): failed");
            }
            onAsyncListener.onFailed(ErrorCode.GET_PRODUCTS_INFO);
            break;
          case NOT_SUPPORTED:
            Log.error("amazon - onProductDataResponse(): not supported");
            onAsyncListener.onFailed(ErrorCode.GET_PRODUCTS_INFO);
            break;
        }
      }

      @Override
      public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {}

      @Override
      public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
        // Every non-success status maps to PAYMENT_FAILED, including ALREADY_PURCHASED.
        switch (purchaseResponse.getRequestStatus()) {
          case SUCCESSFUL:
            Receipt receipt = purchaseResponse.getReceipt();
            String date;
            // The date is sent as epoch milliseconds in text, for example 1500 becomes "1500". It
            // is "0" when the receipt has no date.
            if (receipt.getPurchaseDate() == null) {
              date = "0";
            } else {
              date = receipt.getPurchaseDate().getTime() + "";
            }
            Log.debug("Successful purchase: " + receipt.getProductType().name());
            Log.debug("userId: " + purchaseResponse.getUserData().getUserId());
            Log.debug("receipt: " + receipt);
            Log.debug("receipt purchase token: " + receipt.getReceiptId());
            Log.debug("sku: " + receipt.getSku());
            Log.debug("date: " + date);

            final Map<String, String> postParams = new HashMap<String, String>();
            postParams.put("purchase_token", receipt.getReceiptId());
            postParams.put("sku", receipt.getSku());
            postParams.put("item_type", receipt.getProductType().name());
            postParams.put("date", date + "");
            postParams.put("user_id", purchaseResponse.getUserData().getUserId());

            Log.debug("InAppPurchase - call onAsyncListener.onPurchaseResult()");
            onAsyncListener.onPurchaseResult(postParams);
            break;
          case ALREADY_PURCHASED:
            Log.error("Already entitled for request" + purchaseResponse.getRequestId());
            onAsyncListener.onFailed(ErrorCode.PAYMENT_FAILED);
            break;
          case FAILED:
            Log.error("Failed purchase for request" + purchaseResponse.getRequestId());
            onAsyncListener.onFailed(ErrorCode.PAYMENT_FAILED);
            break;
          case NOT_SUPPORTED:
            Log.error("Not supported purchase for request" + purchaseResponse.getRequestId());
            onAsyncListener.onFailed(ErrorCode.PAYMENT_FAILED);
            break;
          case INVALID_SKU:
            Log.error("Invalid Sku for request " + purchaseResponse.getRequestId());
            onAsyncListener.onFailed(ErrorCode.PAYMENT_FAILED);
            break;
        }
      }

    });

    // The user data answer arrives later in onUserDataResponse. onInitialized below fires at once
    // without waiting for it, so INIT_FAILED may follow onInitialized.
    PurchasingService.getUserData();

    onAsyncListener.onInitialized();
	}

	@Override
	public void getProductDetails() {
		Log.debug("amazon - getProductDetails()");
		// With no options, failure is reported at once and the service is not asked.
		if (purchaseOptions == null || purchaseOptions.size() == 0) {
			onAsyncListener.onFailed(ErrorCode.GET_PRODUCTS_INFO);
		} else {
			for (PurchaseOption pp : purchaseOptions) {
				Log.debug("Backend product details" + pp.toString());
			}

			// A set is used, so ids a, a, b are requested as {a, b}.
			final Set<String> products = new HashSet<String>();
			for (PurchaseOption p : purchaseOptions) {
				products.add(p.getProductId());
			}

			PurchasingService.getProductData(products);
		}
	}

	@Override
	public void purchase(PurchaseOption purchaseOption, int requestCode,
			long remoteId) {
		Log.debug("start to purchase: " + purchaseOption.getDetails().getSku());
		// The SKU comes from the details set by onProductDataResponse. requestCode and remoteId
		// are not passed on.
		PurchasingService.purchase(purchaseOption.getDetails().getSku());
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
