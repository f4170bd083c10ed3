/*
 * Robolectric tests for in-app purchases. sdkPay, given an order id and a product, starts the
 * store's purchase screen for a result. The test answers that screen with fixed purchase data or
 * with a response code. pay returns the started intent, and paid answers with PURCHASE plus a
 * signature and reads back the sdkPaycb report.
 */
package net.sy599.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.net.URLDecoder;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppTestBase;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PayTest extends AppTestBase {
	/**
	 * developerPayload o1 matches the order id that pay sends.
	 */
	private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"gem_100\",\"purchaseToken\":\"pt1\",\"developerPayload\":\"o1\"}";
	private AppActivity app;

	@Before
	public void startGame() {
		app = launch();
		SDKHelper.sdkInit();
		idle();
		ShadowLog.clear();
	}

	/** Asks to pay and answers the store's purchase screen. */
	private Intent pay(int resultCode, Intent answer) {
		SDKHelper.sdkPay("{\"orderId\":\"o1\",\"productDesc\":\"gem_100\"}");
		idle();
		ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		// The answer reaches AppActivity.onActivityResult, which offers it to the billing helper
		// first.
		shadowOf(app).receiveResult(started.intent, resultCode, answer);
		idle();
		return started.intent;
	}

	private JSONObject paid() throws Exception {
		pay(Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", "sig=1"));
		return lastReport("sdkPaycb");
	}

	@Test
	public void purchaseScreenAnswerIsReportedToTheScripts() throws Exception {
		SDKHelper.sdkPay("{\"orderId\":\"o1\",\"productDesc\":\"gem_100\"}");
		idle();
		Intent screen = shadowOf(app).peekNextStartedActivityForResult().intent;
		assertEquals("gem_100", screen.getStringExtra("ITEM_ID"));
		assertEquals("o1", screen.getStringExtra("DEVELOPER_PAYLOAD"));
		// Nothing reaches the scripts until the purchase screen answers.
		assertTrue(scripts().isEmpty());

		JSONObject paid = paid();
		// info and sign are URL-encoded, and decoding gives back the purchase JSON and the
		// signature unchanged.
		assertEquals(PURCHASE, URLDecoder.decode(paid.getString("info"), "UTF-8"));
		assertEquals("sig=1", URLDecoder.decode(paid.getString("sign"), "UTF-8"));
	}

	@Test
	public void payFailuresToast() {
		// A missing productDesc and a body that is not JSON show two slightly different toasts,
		// and neither starts a screen.
		SDKHelper.sdkPay("{\"orderId\":\"o1\"}");
		idle();
		assertEquals("下單失敗，請重試!", ShadowToast.getTextOfLatestToast());
		SDKHelper.sdkPay("gem_100");
		idle();
		assertEquals("下單失敗，請重試 !", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivityForResult());

		String[] toasts = { "user cancelled", "billing unavalable", "developer error", "purchase error code:6" };
		// Response codes 1, 3, 5 and 6 each give the toast at the same index.
		int[] responses = { 1, 3, 5, 6 };
		for (int i = 0; i < responses.length; i++) {
			pay(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", responses[i]));
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
		pay(Activity.RESULT_CANCELED, null);
		assertEquals("user cancelled", ShadowToast.getTextOfLatestToast());
		assertTrue(scripts().isEmpty());

		ReflectionHelpers.setStaticField(SDKHelper.class, "isGooglePlayEnable", false);
		SDKHelper.sdkPay("{\"orderId\":\"o1\",\"productDesc\":\"gem_100\"}");
		idle();
		assertEquals("谷歌支付不可用!", ShadowToast.getTextOfLatestToast());
		// The static flag is restored so later tests can pay.
		ReflectionHelpers.setStaticField(SDKHelper.class, "isGooglePlayEnable", true);
	}

	@Test
	public void alreadyOwnedReportsTheOwnedPurchase() throws Exception {
		JSONObject paid = paid();
		ShadowLog.clear();
		// Response 7 reports the purchase made just before, identical to the first report.
		pay(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7));
		assertEquals(List.of("SdkUtil.sdkPaycb('" + paid + "')"), scripts());
	}

	@Test
	public void consumeFinishesThePaymentAndTracksItInDollars() throws Exception {
		// amount is in cents, so 499 is tracked as 4.99 USD.
		JSONObject consume = paid().put("amount", "499").put("productName", "gem_100");
		SDKHelper.consumeItem(consume.toString());
		idle();
		assertEquals("支付完成!", ShadowToast.getTextOfLatestToast());
		assertEquals("payment gem_100 4.99 USD x1", ShadowLog.getLogsForTag("Track").get(0).msg);

		// The same purchase cannot be consumed twice; the second attempt shows an error toast.
		SDKHelper.consumeItem(consume.toString());
		idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error while consuming: "));
	}

	@Test
	public void consumeWithAMissingKeyIsOnlyLogged() {
		// With productName absent, the consume is neither toasted nor tracked.
		SDKHelper.consumeItem("{\"sign\":\"s\",\"info\":\"i\",\"amount\":\"499\"}");
		idle();
		assertNull(ShadowToast.getLatestToast());
		assertTrue(ShadowLog.getLogsForTag("Track").isEmpty());
	}
}
