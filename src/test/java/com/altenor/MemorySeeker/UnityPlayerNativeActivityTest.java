package com.altenor.MemorySeeker;

import static com.altenor.MemorySeeker.Answers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.BillingServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerNativeActivityTest {

	@Test
	public void hostsTheUnityPlayerFromStartToDestroy() {
		ActivityController<UnityPlayerNativeActivity> controller =
				Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		UnityPlayerNativeActivity activity = controller.get();
		assertEquals("com.altenor.MemorySeeker", activity.getPackageName());
		// The player view is expected as the first child of the content frame, that is, as the
		// content view.
		assertSame(activity.mUnityPlayer, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));

		controller.windowFocusChanged(true);
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		controller.pause().resume().pause().stop().destroy();

		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			calls.add(item.msg);
		}
		// The first resume comes from setup; stop is expected to log nothing, and destroy to log
		// quit.
		assertEquals(Arrays.asList("resume", "windowFocusChanged true", "configurationChanged",
				"injectEvent KeyEvent", "injectEvent MotionEvent", "pause", "resume", "pause", "quit"), calls);
	}

	@Test
	public void buysCountsAndConsumesThroughThePlayStore() throws Exception {
		BillingServiceStandIn store = BillingServiceStandIn.install();
		ActivityController<UnityPlayerNativeActivity> controller =
				Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		UnityPlayerNativeActivity activity = controller.get();

		activity.startSetup("key");
		assertEquals("initSuccess", await(activity::getUnityResponseData));
		// Reading the answer clears it, so a second read gives the empty string.
		assertEquals("", activity.getUnityResponseData());

		activity.buy("gem");
		store.answerPurchaseScreen(activity);
		// Nothing is paid yet, so the screen answers RESULT_CANCELED and the answer is buyFail at
		// once.
		assertEquals("buyFail", activity.getUnityResponseData());
		activity.queryInventoryAsync(false, "gem");
		// The answer is expected as two comma-joined numbers: 0,0 with nothing owned, and 0,1
		// after one gem is bought.
		assertEquals("0,0", await(activity::getUnityResponseData));

		store.pay("gem");
		activity.buy("gem");
		activity.buy("gem");
		// The second buy, made while the first screen is still open, is expected to answer buyFail
		// at once; answering the screen then gives buySuccess.
		assertEquals("buyFail", activity.getUnityResponseData());
		store.answerPurchaseScreen(activity);
		assertEquals("buySuccess", activity.getUnityResponseData());
		activity.queryInventoryAsync(false, "gem");
		assertEquals("0,1", await(activity::getUnityResponseData));

		activity.consumePurchase("gem");
		assertEquals("consumePurchaseSuccess", await(activity::getUnityResponseData));
		// The one owned gem is gone, so the store answers 8 and the bridge answers
		// consumePurchaseFail.
		activity.consumePurchase("gem");
		assertEquals("consumePurchaseFail", await(activity::getUnityResponseData));

		controller.pause().stop().destroy();
		// Destroying the activity is expected to unbind the billing service.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void answersInitFailWhenTheStoreDisconnects() throws Exception {
		BillingServiceStandIn.install();
		UnityPlayerNativeActivity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		activity.startSetup("key");
		assertEquals("initSuccess", await(activity::getUnityResponseData));

		// Calling onServiceDisconnected on the bound connection imitates the store going away, and
		// initFail is expected at once, without await.
		shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0)
				.onServiceDisconnected(new ComponentName("com.android.vending", "InAppBillingService"));
		assertEquals("initFail", activity.getUnityResponseData());
	}

	@Test
	public void answersBuyFailWhenNoStoreIsBound() {
		UnityPlayerNativeActivity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		activity.buy("gem");
		assertEquals("buyFail", activity.getUnityResponseData());
	}
}
