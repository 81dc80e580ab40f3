/*
 * Checks the static UnityIabHelper bridge against the BillingServiceStandIn store. The fields are
 * built anew for each test. The @After dispose unbinds, because setup is static and a binding from
 * one test would otherwise reach the next. Answers are strings that name the operation with
 * Success or Fail; inventory answers add the owned count and then the skus.
 */
package com.android.vending.billing;

import static com.altenor.MemorySeeker.Answers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.altenor.MemorySeeker.UnityPlayerNativeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BillingServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class UnityIabHelperTest {

	/**
	 * Field initializers run before each test, so the store is installed before the activity is
	 * built and before startSetup binds.
	 */
	private final BillingServiceStandIn store = BillingServiceStandIn.install();
	private final UnityPlayerNativeActivity activity =
			Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
	private final UnityIabHelper helper = new UnityIabHelper();

	@After
	public void dispose() {
		UnityIabHelper.dispose();
	}

	@Test
	public void buysQueriesAndConsumesThroughThePlayStore() throws Exception {
		UnityIabHelper.startSetup(activity, "key", null);
		assertEquals("initSuccess", await(UnityIabHelper::getUnityResponseData));

		helper.launchPurchaseFlow(activity, "gem", 10001, "", null);
		store.answerPurchaseScreen(activity);
		// Unpaid, the screen answers RESULT_CANCELED, which gives launchPurchaseFlowFail.
		assertEquals("launchPurchaseFlowFail", UnityIabHelper.getUnityResponseData());

		store.pay("gem");
		helper.launchPurchaseFlow(activity, "gem", 10001, "", null);
		store.answerPurchaseScreen(activity);
		assertEquals("launchPurchaseFlowSuccess", UnityIabHelper.getUnityResponseData());

		helper.queryInventoryAsync(false, "gem,coin", null);
		// Of the two skus asked for, only the owned gem is listed: success, then count 1, then
		// gem.
		assertEquals("queryInventoryAsyncSuccess,1,gem", await(UnityIabHelper::getUnityResponseData));
		helper.consumeAsync("coin", null);
		// Consuming the unowned coin fails; once the gem is consumed, the count drops to 0.
		assertEquals("consumeAsyncFail", await(UnityIabHelper::getUnityResponseData));
		helper.consumeAsync("gem", null);
		assertEquals("consumeAsyncSuccess", await(UnityIabHelper::getUnityResponseData));
		helper.queryInventoryAsync(false, "gem", null);
		assertEquals("queryInventoryAsyncSuccess,0", await(UnityIabHelper::getUnityResponseData));
	}

	@Test
	public void answersAsBeforeSetupBeforeStartSetupAndAfterDispose() throws Exception {
		// Before setup and after dispose, each call is expected to answer at once without reaching
		// the store, with an empty inventory and a failed purchase and consume.
		assertAnswersAsBeforeSetup();

		UnityIabHelper.startSetup(activity, "key", null);
		assertEquals("initSuccess", await(UnityIabHelper::getUnityResponseData));
		UnityIabHelper.dispose();
		// dispose is expected to leave no billing connection bound.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
		assertAnswersAsBeforeSetup();
	}

	private void assertAnswersAsBeforeSetup() {
		helper.queryInventoryAsync(false, "gem", null);
		assertEquals("queryInventoryAsyncSuccess,0", UnityIabHelper.getUnityResponseData());
		helper.launchPurchaseFlow(activity, "gem", 10001, "", null);
		assertEquals("launchPurchaseFlowFail", UnityIabHelper.getUnityResponseData());
		helper.consumeAsync("gem", null);
		assertEquals("consumeAsyncFail", UnityIabHelper.getUnityResponseData());
	}
}
