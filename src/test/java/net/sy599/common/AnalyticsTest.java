/*
 * Robolectric tests for the analytics reports. Each helper call is expected to produce reports
 * that are read back by path, and the tests check their fields. Setup drains the reports from the
 * first launch, so later reads line up with the call under test. attempts counts reports until a
 * quiet spell, which checks both that bad input sends nothing and that retries are capped.
 */
package net.sy599.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import net.sy599.common.utils.NetSender;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppTestBase;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public class AnalyticsTest extends AppTestBase {
	private AppActivity app;

	@Before
	public void startGame() throws Exception {
		app = launch();
		// The first launch should send an install report and then a startup report; reading both
		// here keeps each test's nextReport calls aligned.
		nextReport("/receive/rest/install");
		nextReport("/receive/rest/startup");
	}

	private JSONObject context(String path) throws Exception {
		return nextReport(path).getJSONObject("context");
	}

	/** Runs the main looper, where NetSender decides its retries, until the reports stop. */
	private int attempts() throws Exception {
		int count = 0;
		// Each report resets the quiet counter, so the loop ends only after 20 rounds in a row
		// with none, each an idle plus a 50 ms wait: at least a second of silence.
		for (int quiet = 0; quiet < 20; quiet++) {
			idle();
			if (reports.poll(50, TimeUnit.MILLISECONDS) != null) {
				count++;
				quiet = 0;
			}
		}
		return count;
	}

	@Test
	public void laterStartsReportOnlyTheStartup() throws Exception {
		// A second launch sends only a startup report. getString throws on a missing key, so all
		// five context fields must be present, and nothing else may follow within 300 ms.
		launch();
		JSONObject context = context("/receive/rest/startup");
		for (String key : new String[] { "resolution", "devicetype", "os", "op", "network" })
			context.getString(key);
		assertNull(reports.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void registerAndLoginWithHeartbeat() throws Exception {
		// The flatId is six x's followed by sixty-four y's, and the register report's who is the
		// last 64 characters alone.
		String flatId = "x".repeat(6) + "y".repeat(64);
		TalkingDataHelper.initRoll("{\"flatId\":\"" + flatId + "\",\"serverId\":\"7\",\"sex\":\"1\"}");
		JSONObject register = nextReport("/receive/rest/register");
		assertEquals("y".repeat(64), register.getString("who"));
		assertEquals("7", register.getJSONObject("context").getString("serverid"));
		// Sex 1 maps to gender m and 0 to f; serverId may be sent as a string or as a number.
		assertEquals("m", register.getJSONObject("context").getString("gender"));
		TalkingDataHelper.initRoll("{\"flatId\":\"a\",\"serverId\":7,\"sex\":\"0\"}");
		assertEquals("f", context("/receive/rest/register").getString("gender"));

		TalkingDataHelper.loginRoll("{\"flatId\":\"a\",\"serverId\":7,\"level\":\"12\"}");
		assertEquals("12", context("/receive/rest/loggedin").getString("level"));
		assertEquals("12", context("/receive/rest/heartbeat").getString("level"));
		// The heartbeat task is read from a private static field before and after the second
		// login.
		TimerTask first = ReflectionHelpers.getStaticField(TalkingDataHelper.class, "heartbeat");
		TalkingDataHelper.loginRoll("{\"flatId\":\"a\",\"serverId\":7,\"level\":\"13\"}");
		context("/receive/rest/loggedin");
		context("/receive/rest/heartbeat");
		TimerTask second = ReflectionHelpers.getStaticField(TalkingDataHelper.class, "heartbeat");
		assertNotSame(first, second);
		// cancel returns false for a task that cannot run again, so the first heartbeat must
		// already be stopped.
		assertFalse("the first heartbeat is cancelled", first.cancel());

		TalkingDataHelper.levelup("14");
		// Running the task directly sends a heartbeat at once, carrying the level set by levelup.
		second.run();
		assertEquals("14", context("/receive/rest/heartbeat").getString("level"));
	}

	@Test
	public void paymentEconomyEventsAndQuests() throws Exception {
		TalkingDataHelper.loginRoll("{\"flatId\":\"a\",\"serverId\":7,\"level\":\"12\"}");
		context("/receive/rest/loggedin");
		context("/receive/rest/heartbeat");

		TalkingDataHelper.successPay("{\"orderId\":\"o1\",\"amount\":\"6\",\"yuanbao\":\"60\",\"shangpin\":\"gem\",\"shangpinNum\":\"1\",\"serverId\":\"7\",\"level\":\"12\"}");
		assertEquals("o1", context("/receive/rest/payment").getString("transactionid"));
		TalkingDataHelper.useYuanbao("{\"reason\":\"shop\",\"yuanbao\":\"-30\",\"level\":\"12\"}");
		// A yuanbao of -30 is reported as a total price of 30.
		assertEquals(30, context("/receive/rest/economy").getInt("itemtotalprice"));

		TalkingDataHelper.addYuanbao("{\"n\":1}");
		JSONObject event = nextReport("/receive/rest/event");
		assertEquals("addYuanbao", event.getString("what"));
		assertEquals("7", event.getJSONObject("context").getString("serverid"));
		TalkingDataHelper.cpEvent("{\"eventName\":\"draw\"}");
		event = nextReport("/receive/rest/event");
		assertEquals("draw", event.getString("what"));
		assertEquals("7", event.getJSONObject("context").getString("serverid"));
		TalkingDataHelper.cpUnUserEvent("{\"eventName\":\"open\"}");
		event = nextReport("/receive/rest/event");
		// The two events above carry the logged-in server 7, but this one goes without the role:
		// who is 1000 and serverid is 0.
		assertEquals("1000", event.getString("who"));
		assertEquals(0, event.getJSONObject("context").getInt("serverid"));

		String pass = "{\"data\":\"q1\",\"level\":\"12\"}";
		TalkingDataHelper.onBeginPass(pass);
		// Begin, end and fail of a pass report the statuses a, c and f with quest type chapter;
		// guild and guildSmall report the types main and new.
		assertEquals("a", context("/receive/rest/quest").getString("queststatus"));
		TalkingDataHelper.onEndPass(pass);
		assertEquals("c", context("/receive/rest/quest").getString("queststatus"));
		TalkingDataHelper.onFailPass(pass);
		JSONObject quest = context("/receive/rest/quest");
		assertEquals("f", quest.getString("queststatus"));
		assertEquals("chapter", quest.getString("questtype"));
		String guild = "{\"id\":\"g1\",\"type\":\"a\",\"level\":\"12\"}";
		TalkingDataHelper.guild(guild);
		assertEquals("main", context("/receive/rest/quest").getString("questtype"));
		TalkingDataHelper.guildSmall(guild);
		assertEquals("new", context("/receive/rest/quest").getString("questtype"));
	}

	@Test
	public void inputBreakingARuleSendsNothing() throws Exception {
		// Neither call may send anything, retries included: the serverId here is s1 rather than a
		// number, and the yuanbao amount is fractional.
		TalkingDataHelper.initRoll("{\"flatId\":\"a\",\"serverId\":\"s1\",\"sex\":\"1\"}");
		TalkingDataHelper.useYuanbao("{\"reason\":\"shop\",\"yuanbao\":\"1.5\",\"level\":\"12\"}");
		assertEquals(0, attempts());
	}

	@Test
	public void netSenderMakesAtMostThreeAttempts() throws Exception {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/receive/rest/event";
		// Two failures and then the default answer give three attempts; below, with four failures
		// queued, the count still stops at three.
		answers.add(500);
		answers.add(500);
		new NetSender().sendToRemote(url, new JSONObject());
		assertEquals(3, attempts());
		for (int i = 0; i < 4; i++)
			answers.add(500);
		// as from the heartbeat's timer thread, which has no looper
		Thread timer = new Thread(() -> new NetSender().sendToRemote(url, new JSONObject()));
		timer.start();
		timer.join();
		assertEquals(3, attempts());
	}

	@Test
	public void deviceNames() {
		// Spaces, hyphens and dots all become underscores.
		assertEquals("a_b_c_9", GetLoginParam.stringFilter("a b-c.9"));
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Operator codes map to names, with 46000 and 46002 giving the same name and a code
		// outside the table giving unknown.
		String[][] operators = { { "46000", "中国移动" }, { "46002", "中国移动" }, { "46001", "中国联通" }, { "46003", "中国电信" }, { "310260", "unknown" } };
		for (String[] operator : operators) {
			shadowOf(phone).setSimOperator(operator[0]);
			assertEquals(operator[1], GetLoginParam.getOP(app));
		}
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Each row holds the connection type, the mobile subtype and the expected name; WIFI
		// ignores the subtype, and CDMA and LTE get names of their own.
		Object[][] networks = { { ConnectivityManager.TYPE_WIFI, 0, "WIFI" }, { ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, "2G" },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_CDMA, "电信 2G" }, { ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "电信 4G" },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, "3G" }, { ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA, "HSPA" } };
		for (Object[] network : networks) {
			shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, (Integer) network[0], (Integer) network[1], true, NetworkInfo.State.CONNECTED));
			assertEquals(network[2], GetLoginParam.getNetwork(app));
		}
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// With no active network the name is UNKNOWN, not an exception.
		assertEquals("UNKNOWN", GetLoginParam.getNetwork(app));
		assertEquals("CDMA - EvDo rev. 0", GetLoginParam.getNetworkTypeName(TelephonyManager.NETWORK_TYPE_EVDO_0));
	}
}
