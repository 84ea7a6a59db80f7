/*
 * Connects the purchase contract to Google Play billing through an IabHelper created in init.
 * getProductDetails queries the inventory for the option ids, consumes every owned purchase, then
 * attaches the returned SKU details to matching options. purchase launches the buy flow using the
 * type from those details. Its result arrives only after handleActivityResult forwards the
 * activity result to the helper.
 */
package de.velbefen.epaper.android.base.plugins.inAppPurchase.googleCheckout;

import android.app.Activity;
import android.content.Intent;

import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.PurchaseOption;
import de.velbefen.epaper.android.base.plugins.inAppPurchase.AbstractInAppPurchase;
import de.velbefen.epaper.android.base.tracking.Flurry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleCheckoutInAppPurchase extends AbstractInAppPurchase {

	private IabHelper mIabHelper;

	public GoogleCheckoutInAppPurchase(Activity activity) {
		super(activity);
	}

	@Override
	public boolean isAvailable() {
		return IabHelper.isBillingAvailable(activity);
	}

	@Override
	public void init(String apiKey) {
		// The helper exists only after init, so the other calls need init to run first. Setup
		// reports through the listener when it finishes.
		mIabHelper = new IabHelper(activity, apiKey);
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(final IabResult result) {
				if (!result.isSuccess()) {
					onAsyncListener.onFailed(ErrorCode.INIT_FAILED);
				} else {
					onAsyncListener.onInitialized();
				}
			}
		});
	}

	@Override
	public void getProductDetails() {
		final ArrayList<String> skuList = new ArrayList<String>();
		// purchaseOptions must already be set. The ids keep option order and any duplicates.
		for (final PurchaseOption purchaseOption : purchaseOptions) {
			skuList.add(purchaseOption.getProductId());
		}

		for (final String pId : skuList) {
			Log.debug("InAppPurchase, productId to be found on google: " + pId);
		}

		try {

			mIabHelper.queryInventoryAsync(true, skuList,
					new IabHelper.QueryInventoryFinishedListener() {

						public void onQueryInventoryFinished(
								final IabResult result, final Inventory inv) {					
							// Results arriving after unbind are dropped without any callback.
							if (!isUnbound) {
								if (!result.isSuccess()) {
									onAsyncListener.onFailed(ErrorCode.GET_PRODUCTS_INFO);
								} else {	
									for (final Purchase purchase : inv.getAllPurchases()) {
										Log.debug("InAppPurchase, found in google: " + purchase.getSku());
									}

									// Owned purchases are consumed before details are applied. The
									// consume results are logged and not checked.
									mIabHelper.consumeAsync(inv.getAllPurchases(),
											new IabHelper.OnConsumeMultiFinishedListener() {
										public void onConsumeMultiFinished(
												final List<Purchase> purchases,
												final List<IabResult> results) {
											Log.debug("InAppPurchase - finished consume items from google.");								

											for (final PurchaseOption purchaseOption : purchaseOptions) {	
												Log.debug("InAppPurchase - look if item is available on google, item id: " + purchaseOption.getProductId());								
												// Options missing from the inventory keep their
												// earlier details.
												final SkuDetails details = inv.getSkuDetails(purchaseOption
														.getProductId());
												if (details != null) {
													Log.debug("InAppPurchase - item found, it will be shown to user as a button to purchase.");								
													purchaseOption.setDetails(details);
												} else {
													Log.debug("InAppPurchase - item not found.");								
												}
											}

											onAsyncListener.onProductDetailsFetched();
										}
									});
								}
							}
						}
					});
		} catch (final IllegalStateException e) {
			// An IllegalStateException from the helper is reported as PENDING_PAYMENT.
			onAsyncListener.onFailed(ErrorCode.PENDING_PAYMENT);
		}
	}

	@Override
	public void purchase(PurchaseOption purchaseOption, int requestCode,
			long remoteId) {
		// launch the gPlay buy intent
		try {
			// The item type comes from details set by getProductDetails. remoteId goes to the
			// helper as decimal text, for example 42 becomes "42".
			mIabHelper.launchPurchaseFlow(activity, purchaseOption.getProductId(), requestCode,
					purchaseOption.getDetails().getType(), new IabHelper.OnIabPurchaseFinishedListener() {
						@Override
						public void onIabPurchaseFinished(final IabResult result, final Purchase info, final String originalData) {
							Log.debug("Iab finished purchased");
							if (result.isSuccess()) {
								final Map<String, String> postParams = new HashMap<String, String>();

								// originalData is embedded unquoted as JSON and the signature as a
								// string. Data {"x":1} with signature S gives
								// {"purchase_data":{"x":1},"data_signature":"S"}.
								final String receipt = "{\"purchase_data\":" + originalData
										+ ",\"data_signature\":\"" + info.getSignature() + "\"}";

								postParams.put("receipt", receipt);
								onAsyncListener.onPurchaseResult(postParams);
							} else {								
								onAsyncListener.onFailed(ErrorCode.PAYMENT_FAILED);

								String detailReport = result.getMessage(); 
								Log.error(detailReport);
								AppContext.flurry().logEvent(Flurry.Event.ACTION_SHOP_DETAIL_PURCHASE_FAILED, 
										new String[] { "message" }, new String[] { result.getMessage() });
							}
						}
					}, remoteId + "");
		} catch (final IllegalStateException e) {
			onAsyncListener.onFailed(ErrorCode.PENDING_PAYMENT);
		}
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The activity's results must be forwarded here so the helper can finish the flow launched
		// by purchase.
		mIabHelper.handleActivityResult(requestCode, resultCode,
				data);
	}

	@Override
	public void unbind() {
		// The flag is set before disposing so that late inventory callbacks see it. mIabHelper is
		// null if init never ran.
		super.unbind();

		if (mIabHelper != null) {
			mIabHelper.dispose();
		}
	}
}
