/*
 * Adapts MyIabHelper's callbacks to the listener interfaces that UnityIabHelper uses. Each method
 * hands MyIabHelper a callback that reads the Hashtable it answers with and turns it into an
 * IabResult, plus an Inventory or Purchase where the listener takes one. startSetup binds through
 * the activity given to the constructor, and dispose unbinds it. launchPurchaseFlow's callback
 * judges the purchase by a resultCode entry, and handleActivityResult is how the activity's result
 * reaches MyIabHelper.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Hashtable;
import java.util.List;

/**
 * In-app billing for UnityIabHelper, done through MyIabHelper.
 */
public class IabHelper {

	// The store's response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Every failure maps to this one code, so listeners can tell failures apart only by the
	 * message.
	 */
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	public static interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public static interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public static interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public static interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Activity activity;
	/**
	 * Each IabHelper holds its own MyIabHelper, and all of that helper's calls use it.
	 */
	private final MyIabHelper myIabHelper = new MyIabHelper();

	public IabHelper(Activity activity, String base64PublicKey) {
		// This activity is the one bound and unbound, and it supplies the package name for queries
		// and consumes.
		this.activity = activity;
	}

	/**
	 * Maps success to 0 and failure to 6, so IabResult.isSuccess is true exactly when success was
	 * passed.
	 */
	private static IabResult result(boolean success, String message) {
		return new IabResult(success ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ERROR, message);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		myIabHelper.bindService(activity, new MyIabHelper.Callback() {
			public void response(Hashtable<Object, Object> data) {
				// Only a stateCode of INIT_SUCCESS counts; any other value, or no value, reports a
				// disconnected service.
				boolean success = "INIT_SUCCESS".equals(data.get("stateCode"));
				listener.onIabSetupFinished(result(success,
						success ? "Setup successful." : "Billing service disconnected."));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		myIabHelper.getPurchases(activity.getPackageName(), new MyIabHelper.Callback() {
			public void response(Hashtable<Object, Object> data) {
				Bundle ownedItems = (Bundle) data.get("ownedItems");
				// A missing ownedItems bundle or item list is a failure, and the listener still
				// gets an empty inventory. A list [gem, gem] gives one purchase, because Inventory
				// keys by sku.
				List<String> skus = ownedItems != null ? ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST") : null;
				Inventory inventory = new Inventory();
				if (skus != null) {
					for (String sku : skus) {
						inventory.addPurchase(new Purchase(sku));
					}
				}
				listener.onQueryInventoryFinished(result(skus != null,
						skus != null ? "Inventory refresh successful." : "Could not get the purchases."),
						inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		myIabHelper.buy(act, sku, new MyIabHelper.Callback() {
			public void response(Hashtable<Object, Object> data) {
				// The boxed Integer comparison means only an Integer equal to RESULT_OK (-1)
				// succeeds; a missing entry, or one of another type, fails.
				boolean success = Integer.valueOf(Activity.RESULT_OK).equals(data.get("resultCode"));
				listener.onIabPurchaseFinished(result(success,
						success ? "Purchase successful." : "Purchase failed."),
						success ? new Purchase(sku) : null);
			}
		});
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		myIabHelper.onActivityResult(requestCode, resultCode, data);
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// A null purchase fails at once, on the calling thread, without asking the store.
		if (purchase == null) {
			listener.onConsumeFinished(null, result(false, "Item not owned."));
			return;
		}
		myIabHelper.consumePurchase(activity.getPackageName(), purchase.getSku(), new MyIabHelper.Callback() {
			public void response(Hashtable<Object, Object> data) {
				// Success needs stateCode consumePurchaseSuccess; on failure the message names the
				// sku, for example "Could not consume gem.".
				boolean success = "consumePurchaseSuccess".equals(data.get("stateCode"));
				listener.onConsumeFinished(purchase, result(success,
						success ? "Consumed." : "Could not consume " + purchase.getSku() + "."));
			}
		});
	}

	public void dispose() {
		myIabHelper.unbindService(activity);
	}
}
