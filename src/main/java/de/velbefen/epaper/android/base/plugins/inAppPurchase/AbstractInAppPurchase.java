/*
 * Defines the contract for store-specific purchase backends: a caller gives an Activity, a
 * listener and the purchase options, then calls init, getProductDetails and purchase. Each backend
 * answers asynchronously through the listener. Subclasses call the listener without null checks,
 * so set it before init.
 */
package de.velbefen.epaper.android.base.plugins.inAppPurchase;

import android.app.Activity;
import android.content.Intent;

import de.velbefen.epaper.android.base.backend.model.PurchaseOption;

import java.util.List;
import java.util.Map;

abstract public class AbstractInAppPurchase {

	/**
	 * These are the failure kinds passed to onFailed. PENDING_PAYMENT is used when the store
	 * helper throws an IllegalStateException.
	 */
	public enum ErrorCode {
		INIT_FAILED,
		PENDING_PAYMENT, 
		GET_PRODUCTS_INFO,
		PAYMENT_FAILED,
	}

	public interface OnAsyncListener {
		void onInitialized();

		void onProductDetailsFetched();

		void onFailed(ErrorCode errorCode);

		void onPurchaseResult(Map<String, String> postParams);

	}

	protected Activity activity;
	
	/**
	 * Subclasses fill the details of these options in place once product data arrives.
	 */
	protected List<PurchaseOption> purchaseOptions;

	protected OnAsyncListener onAsyncListener;
	
	protected boolean isUnbound;
	
	public AbstractInAppPurchase(Activity activity) {
		this.activity = activity;
	}

	abstract public boolean isAvailable();

	abstract public void init(String apiKey);

	public void setOnAsyncListener(OnAsyncListener onAsyncListener) {
		this.onAsyncListener = onAsyncListener;
	}

	public void setPurchaseOptions(List<PurchaseOption> purchaseOptions) {
		this.purchaseOptions = purchaseOptions;
	}

	public void unbind() {
		isUnbound = true;
	}

	public boolean isUnbound() {
		return isUnbound;
	}

	abstract public void getProductDetails();

	abstract public void purchase(PurchaseOption purchaseOption,
			int requestCode, long remoteId);

	abstract public void handleActivityResult(int requestCode, int resultCode,
			Intent data);

}
