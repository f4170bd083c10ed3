/*
 * Robolectric tests for sign-in, visitor login, token checks and the ChooseLogin screen. Each test
 * starts signed out, with the screen's static flag reset, the SDK initialised and the log cleared.
 * Sign-in is answered by finding the LOGIN screen the activity started and returning a result with
 * a fixed token and user id. The script callbacks are then read back through lastReport and
 * scripts.
 */
package net.sy599.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.dorbebex.hero.R;
import com.facebook.AccessToken;

import net.sy599.push.Cocos2dxLocalStorage;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppTestBase;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class LoginTest extends AppTestBase {
	private AppActivity app;

	@Before
	public void startGame() {
		AccessToken.setCurrentAccessToken(null);
		// hasLoggedIn is static and would otherwise carry over from the previous test.
		ReflectionHelpers.setStaticField(ChooseLogin.class, "hasLoggedIn", false);
		app = launch();
		SDKHelper.sdkInit();
		idle();
		// Clearing after init keeps init's own output out of what each test reads back.
		ShadowLog.clear();
	}

	/** Answers the sign-in screen that the activity started. */
	static void answerSignIn(Activity activity, int resultCode) {
		ShadowActivity shadow = shadowOf(activity);
		// Runs the looper first, so a sign-in started by posted work has been launched.
		idle();
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		assertEquals("com.facebook.LOGIN", started.intent.getAction());
		Intent answer = new Intent().putExtra("access_token", "tok1").putExtra("user_id", "uid1");
		// Every answer carries token tok1 and user uid1, whatever the result code.
		shadow.receiveResult(started.intent, resultCode, answer);
		idle();
	}

	@Test
	public void initRegistersSignInAndTellsTheScripts() {
		SDKHelper.sdkInit();
		assertEquals("SdkUtil.sdkInitcb()", scripts().get(0));
		SDKHelper.sdkLogin();
		answerSignIn(app, Activity.RESULT_OK);
		// The init callback and then the sign-in callback.
		assertEquals(2, scripts().size());
	}

	@Test
	public void signInReportsTheToken() throws Exception {
		SDKHelper.sdkLogin();
		answerSignIn(app, Activity.RESULT_OK);
		JSONObject report = lastReport("sdkLogincb");
		assertEquals("tok1", report.getString("token"));
		assertEquals("uid1", report.getString("uid"));
		assertTrue(report.has("mac"));
	}

	@Test
	public void signInCancelAndErrorToast() {
		SDKHelper.sdkLogin();
		answerSignIn(app, Activity.RESULT_CANCELED);
		assertEquals("login cancel", ShadowToast.getTextOfLatestToast());
		SDKHelper.sdkLogin();
		answerSignIn(app, Activity.RESULT_FIRST_USER);
		assertEquals("login fail", ShadowToast.getTextOfLatestToast());
		// A cancel or any other failure code only shows a toast; nothing reaches the scripts.
		assertTrue(scripts().isEmpty());
	}

	@Test
	public void bindReportsAnAccountChange() throws Exception {
		SDKHelper.sdkBindLogin();
		answerSignIn(app, Activity.RESULT_OK);
		// Signing in through bind reports an account change with isBind true rather than a login.
		assertTrue(lastReport("sdkChangeAccountcb").getBoolean("isBind"));
	}

	@Test
	public void visitorLoginKeepsAGeneratedIdAndReusesIt() throws Exception {
		SDKHelper.sdkVisitorLogin();
		String imei = lastReport("sdkLogincb").getString("imei");
		// Without a device id the visitor gets a generated 17-character id. It is stored under
		// both imei and qj_visitor_imei in the engine's local storage and reused on the next
		// visitor login.
		assertEquals(17, imei.length());
		Cocos2dxLocalStorage.init(app, "jsb.sqlite", "data");
		assertEquals(imei, Cocos2dxLocalStorage.getItem("imei"));
		assertEquals(imei, Cocos2dxLocalStorage.getItem("qj_visitor_imei"));
		Cocos2dxLocalStorage.destory();
		SDKHelper.sdkVisitorLogin();
		assertEquals(imei, lastReport("sdkLogincb").getString("imei"));
	}

	@Test
	public void visitorLoginSendsTheDeviceId() throws Exception {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// A device id from the telephony service is sent as is, instead of a generated one.
		SDKHelper.sdkVisitorLogin();
		assertEquals("356938035643809", lastReport("sdkLogincb").getString("imei"));
	}

	@Test
	public void checkTokenUsesTheTokenElseTheStoredVisitorElseNothing() throws Exception {
		SDKHelper.sdkCheckToken();
		// With no token and no stored visitor id, the check sends nothing.
		assertTrue(scripts().isEmpty());
		SDKHelper.sdkVisitorLogin();
		String imei = lastReport("sdkLogincb").getString("imei");
		SDKHelper.sdkCheckToken();
		assertEquals(imei, lastReport("sdkLogincb").getString("imei"));
		AccessToken.setCurrentAccessToken(new AccessToken("tok2", "uid2"));
		// A current token takes precedence over the stored visitor id.
		SDKHelper.sdkCheckToken();
		assertEquals("tok2", lastReport("sdkLogincb").getString("token"));
	}

	@Test
	public void chooseLoginWithATokenReportsAndFinishesAtOnce() throws Exception {
		AccessToken.setCurrentAccessToken(new AccessToken("tok2", "uid2"));
		ChooseLogin screen = Robolectric.buildActivity(ChooseLogin.class).setup().get();
		// With a token already present, the screen finishes during setup and never inflates its
		// login button.
		assertTrue(screen.isFinishing());
		assertNull(screen.findViewById(R.id.login_button));
		JSONObject report = lastReport("sdkLogincb");
		assertEquals("tok2", report.getString("token"));
		assertFalse(report.getBoolean("isBind"));
	}

	@Test
	public void chooseLoginButtonsLogInAndFinish() throws Exception {
		ChooseLogin screen = Robolectric.buildActivity(ChooseLogin.class).setup().get();
		assertFalse(screen.isFinishing());
		screen.findViewById(R.id.login_button).performClick();
		answerSignIn(screen, Activity.RESULT_OK);
		assertTrue(screen.isFinishing());
		assertEquals("tok1", lastReport("sdkLogincb").getString("token"));

		AccessToken.setCurrentAccessToken(null);
		screen = Robolectric.buildActivity(ChooseLogin.class).setup().get();
		// The visitor button reports an account change, not a login.
		screen.findViewById(R.id.visiter_btn).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(17, lastReport("sdkChangeAccountcb").getString("imei").length());
	}

	@Test
	public void chooseLoginAutoLoginSignsInAtOnceAndCancelShowsTheServerScene() throws Exception {
		// isAutoLogin starts sign-in without a click, and cancelling it returns to the server
		// scene through a script call.
		Intent auto = new Intent(app, ChooseLogin.class).putExtra("isAutoLogin", true);
		ChooseLogin screen = Robolectric.buildActivity(ChooseLogin.class, auto).setup().get();
		answerSignIn(screen, Activity.RESULT_CANCELED);
		assertTrue(screen.isFinishing());
		assertEquals("globalVar.serverScene.displayUI();", scripts().get(0));

		screen = Robolectric.buildActivity(ChooseLogin.class, auto).setup().get();
		answerSignIn(screen, Activity.RESULT_OK);
		assertTrue(lastReport("sdkChangeAccountcb").getBoolean("isBind"));
	}
}
