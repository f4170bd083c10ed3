/*
 * Robolectric tests for the exit, share, bridge and text-entry dialogs reached through the SDK
 * helper. An exit is checked by the activity finishing with an alarm left scheduled, and a bridge
 * failure by the last line logged under the sy599 tag.
 */
package net.sy599.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.widget.EditText;

import com.dorbebex.hero.R;
import com.facebook.AccessToken;

import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppTestBase;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class DialogsTest extends AppTestBase {
	private AppActivity app;

	@Before
	public void startGame() {
		app = launch();
	}

	private boolean pushSet() {
		// Any scheduled alarm counts, so this shows that some push was set, not which one.
		return !shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty();
	}

	private static void confirm() {
		// Clicks the newest alert's positive button, then runs the main looper so the work the
		// click posted happens.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String lastLog() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("sy599");
		// Throws if nothing has been logged under the tag yet.
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void exitDialogCancelsOrExitsWithThePushSet() {
		SDKHelper.sdkExit();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button closes the dialog and leaves the activity running.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(app.isFinishing());

		SDKHelper.sdkExit();
		assertTrue(exits(DialogsTest::confirm));
		assertTrue(app.isFinishing());
		assertTrue(pushSet());
	}

	@Test
	public void loginScreenBackKeyAsksToExit() {
		AccessToken.setCurrentAccessToken(null);
		ChooseLogin screen = Robolectric.buildActivity(ChooseLogin.class).setup().get();
		// onKeyDown returns true for back because the screen handles the key itself.
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(exits(DialogsTest::confirm));
		assertTrue(app.isFinishing());
		assertTrue(pushSet());
	}

	@Test
	public void shareHandsTheLinkToTheShareScreen() {
		SDKHelper.sdkFBFeed("{\"contentTitle\":\"Come\",\"contentDescription\":\"Play with me\"}");
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals("Come", share.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("Play with me", share.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(share.getDataString().startsWith("https://"));

		// Without a description no share screen starts and error is logged.
		SDKHelper.sdkFBFeed("{\"contentTitle\":\"Come\"}");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("error", lastLog());
	}

	@Test
	public void smallBridgeCalls() {
		assertEquals("US", SDKHelper.getLocale());
		assertEquals("{\"accountManage\":false}", SDKHelper.getOtherFunctionList());
		SDKHelper.sdkSubmitData("{\"exp\":\"0\",\"level\":\"1\",\"uid\":\"u1\",\"name\":\"n\",\"serverId\":\"7\",\"serverName\":\"S7\"}");
		// The six fields are logged joined by commas in the order exp, level, uid, name, serverId,
		// serverName; a missing field logs error instead.
		assertEquals("0,1,u1,n,7,S7", lastLog());
		SDKHelper.sdkSubmitData("{\"exp\":\"0\"}");
		assertEquals("error", lastLog());
	}

	@Test
	public void textEntryShowsThePresetWithTheCursorAfterItAndBackCancels() {
		InputHelper.EnterDialog dialog = new InputHelper.EnterDialog(app, "hello", false);
		EditText text = dialog.findViewById(R.id.promptLbl);
		assertEquals("hello", text.getText().toString());
		// The cursor sits after the five preset characters.
		assertEquals(5, text.getSelectionStart());
		assertEquals(24, ((InputFilter.LengthFilter) text.getFilters()[0]).getMax());

		String longText = "x".repeat(30);
		text = new InputHelper.EnterDialog(app, longText, false).findViewById(R.id.promptLbl);
		assertEquals(longText, text.getText().toString());
		// The limit is 24, or the preset's length when that is longer, so a 30-character preset is
		// kept whole.
		assertEquals(30, ((InputFilter.LengthFilter) text.getFilters()[0]).getMax());

		// Gives the dialog a handler on the main looper, which idle runs.
		dialog.mHandler = new Handler(Looper.getMainLooper());
		dialog.show();
		dialog.onBackPressed();
		idle();
		// Back dismisses the dialog with the CANCEL result.
		assertFalse(dialog.isShowing());
		assertEquals(InputHelper.CANCEL, dialog.getDialogResult());

		InputHelper.setLength(8);
		assertEquals(8, (int) ReflectionHelpers.getStaticField(InputHelper.class, "pendingLength"));
		// setLength only stores the value in a static field, which is reset here so later tests
		// start from 0.
		ReflectionHelpers.setStaticField(InputHelper.class, "pendingLength", 0);
	}
}
