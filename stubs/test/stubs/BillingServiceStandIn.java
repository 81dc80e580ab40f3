/*
 * Serves the billing bind intent under Robolectric from memory. getBuyIntent remembers the sku on
 * screen, and answerPurchaseScreen settles it against pay() and delivers the activity result.
 * getPurchases reads the owned tokens, and consumePurchase removes them.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Play Store's billing service, which is not rebuilt here. It answers unpaid:
 * nothing is owned and its purchase screen answers RESULT_CANCELED, unless a test's own call
 * to pay(sku) pays for that item, whose purchase screen then answers RESULT_OK and owns it.
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub {

	private final Map<String, String> skuByToken = new LinkedHashMap<String, String>();
	private final Set<String> paid = new HashSet<String>();
	private String skuOnScreen;
	private int purchases;

	/** Hands a new stand-in to Robolectric for the billing bind intent. */
	public static BillingServiceStandIn install() {
		BillingServiceStandIn store = new BillingServiceStandIn();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		bind.setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				bind, new ComponentName("com.android.vending", "InAppBillingService"), store);
		return store;
	}

	public synchronized void pay(String sku) {
		paid.add(sku);
	}

	/** The purchase screen answers the activity that started it. */
	public void answerPurchaseScreen(Activity activity) {
		int resultCode;
		synchronized (this) {
			resultCode = paid.remove(skuOnScreen) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
			if (resultCode == Activity.RESULT_OK) {
				skuByToken.put("token" + ++purchases, skuOnScreen);
			}
			skuOnScreen = null;
		}
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
				resultCode, new Intent());
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		skuOnScreen = sku;
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
				new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		for (Map.Entry<String, String> purchase : skuByToken.entrySet()) {
			skus.add(purchase.getValue());
			try {
				data.add(new JSONObject().put("productId", purchase.getValue())
						.put("purchaseToken", purchase.getKey()).toString());
			} catch (org.json.JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		return bundle;
	}

	/** Answers 0 when a purchase with that token was owned, 8 (not owned) otherwise. */
	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return skuByToken.remove(purchaseToken) != null ? 0 : 8;
	}
}
