/*
 * Hosts the game engine and keeps itself in static fields so that static methods called by the
 * scripts can reach it. Results from other screens go to the billing helper first, then to the
 * engine and the sign-in callbacks.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.foyo.nonstopbattle.inappbilling.util.IabHelper;

import net.sy599.common.SDKHelper;
import net.sy599.common.TalkingDataHelper;
import net.sy599.olupdate.SanGuoEntry;
import net.sy599.push.PushManager;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: the engine runs the scripts, which call the SDK helpers on this class's
 * static instance.
 */
public class AppActivity extends Cocos2dxActivity {
	public static AppActivity app;
	public static Context context;
	public CallbackManager callbackManager;
	private SanGuoEntry entry;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = this;
		context = this;
		callbackManager = CallbackManager.Factory.create();
		PushManager.cancelPush(this);
		TalkingDataHelper.enterApp(this);
		entry = new SanGuoEntry(this, null);
	}

	/** Called by the scripts when a newer APK is out. */
	public static void doUpdate(final String url, final int version) {
		// Runs the update on the UI thread, where dialogs must be shown; app must already have
		// been set by onCreate.
		app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				app.entry.doUpdate(url, version);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		IabHelper helper = SDKHelper.getIabHelper();
		// A result the billing helper claims is not passed on to the engine or the sign-in
		// callbacks.
		if (helper != null && helper.handleActivityResult(requestCode, resultCode, data))
			return;
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		SDKHelper.dispose();
		super.onDestroy();
	}
}
