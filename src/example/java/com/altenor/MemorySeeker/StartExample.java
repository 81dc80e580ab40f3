package com.altenor.MemorySeeker;

import static com.altenor.MemorySeeker.Answers.await;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.UnityIabHelper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import blake.WWW;
import stubs.BillingServiceStandIn;

/**
 * The start: Android launches the activity (under Robolectric), the Play Store stand-in answers
 * the billing bind intent, unpaid, and the bridges are called as the game's scripts call them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		BillingServiceStandIn store = BillingServiceStandIn.install();
		ActivityController<UnityPlayerNativeActivity> controller =
				Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		UnityPlayerNativeActivity activity = controller.get();
		System.out.println("content view: " + activity.mUnityPlayer.getClass().getName());

		activity.startSetup("key");
		System.out.println("activity.startSetup: " + await(activity::getUnityResponseData));
		activity.queryInventoryAsync(false, "gem");
		System.out.println("activity.queryInventoryAsync: " + await(activity::getUnityResponseData));
		activity.buy("gem");
		// This delivers the result of the screen that buy opened, and the answer is set on that
		// call, so it is read without await.
		store.answerPurchaseScreen(activity);
		System.out.println("activity.buy: " + activity.getUnityResponseData());
		activity.consumePurchase("gem");
		System.out.println("activity.consumePurchase: " + await(activity::getUnityResponseData));

		// UnityIabHelper's setup, answer and dispose are static, while its query, purchase and
		// consume calls go through an instance.
		UnityIabHelper helper = new UnityIabHelper();
		UnityIabHelper.startSetup(activity, "key", null);
		System.out.println("UnityIabHelper.startSetup: " + await(UnityIabHelper::getUnityResponseData));
		// The skus are passed as one comma-separated string.
		helper.queryInventoryAsync(false, "gem,coin", null);
		System.out.println("UnityIabHelper.queryInventoryAsync: " + await(UnityIabHelper::getUnityResponseData));
		helper.launchPurchaseFlow(activity, "gem", 10001, "", null);
		store.answerPurchaseScreen(activity);
		System.out.println("UnityIabHelper.launchPurchaseFlow: " + UnityIabHelper.getUnityResponseData());
		helper.consumeAsync("gem", null);
		System.out.println("UnityIabHelper.consumeAsync: " + await(UnityIabHelper::getUnityResponseData));
		UnityIabHelper.dispose();
		helper.queryInventoryAsync(false, "gem", null);
		// After dispose the answer is read at once, without await; the helper test expects
		// queryInventoryAsyncSuccess,0 here without any store call.
		System.out.println("after UnityIabHelper.dispose, queryInventoryAsync: " + UnityIabHelper.getUnityResponseData());

		// Port 0 lets the system pick a free port, which is read back through getAddress; the
		// handler echoes the posted body and the Player header.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = ("score " + new String(exchange.getRequestBody().readAllBytes(), UTF_8)
					+ " from " + exchange.getRequestHeaders().getFirst("Player")).getBytes(UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		WWW www = new WWW("http://127.0.0.1:" + server.getAddress().getPort() + "/score", "42".getBytes(UTF_8),
				"Player" + WWW.SPLIT + "ann");
		// await waits for a non-empty answer, so isDone is mapped to "done" or to the empty
		// string.
		await(() -> www.isDone() ? "done" : "");
		server.stop(0);
		System.out.println("WWW: code " + www.getResponseCode() + ", error " + www.getError() + ", headers "
				+ www.getResponseHeaders().replace(WWW.SPLIT, " | ") + ", body " + new String(www.getBytes(), UTF_8));

		controller.pause().resume().pause().stop().destroy();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			System.out.println("Unity player: " + item.msg);
		}
		// The activity test expects no connection to remain after destroy.
		System.out.println("billing connections still bound: "
				+ shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}
}
