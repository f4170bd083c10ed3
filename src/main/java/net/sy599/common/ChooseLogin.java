/*
 * Runs the login screen for the game: it signs in through Facebook or as a visitor, builds a JSON
 * payload, and hands it to the game's JavaScript on the GL thread before closing. With the
 * isAutoLogin extra set it starts a Facebook login at once and marks the payload as a bind;
 * otherwise it first tries the cached Facebook token and shows the choice layout only if that
 * yields no payload. onFBLogin and onVisitorLogin both end in login, which adds the bind flag and
 * device id, picks the first-login or change-account callback, and finishes the activity. Facebook
 * results reach the callbacks only because onActivityResult forwards them to callbackManager.
 */
package net.sy599.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.dorbebex.hero.R;

import java.util.Arrays;

import net.sy599.push.Cocos2dxLocalStorage;
import net.sy599.push.PushManager;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseLogin extends Activity{
	/**
	 * Static, so it outlives each instance of this activity within the process: false until login
	 * first runs; after that, the first non-bind login goes through sdkLogincb and every later one
	 * through sdkChangeAccountcb.
	 */
	private static Boolean hasLoggedIn = false;
	/**
	 * Created in onCreate and shared by the login button and the LoginManager path;
	 * onActivityResult must feed it or no callback fires.
	 */
	CallbackManager callbackManager;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		callbackManager = CallbackManager.Factory.create();
		// The same extra is read again in login as the bind flag, so both places agree on the
		// mode.
		final boolean isAutoLogin = getIntent().getBooleanExtra("isAutoLogin", false);
	
		FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>(){
            @Override
            public void onSuccess(LoginResult loginResult) {
                onFBLogin(loginResult.getAccessToken());
            }
            @Override
            public void onCancel() {
                // In auto-login mode there is no layout to fall back on, so a cancel or error
                // closes the activity and tells the game's server scene to show its UI again; in
                // choice mode the screen stays open.
                if (isAutoLogin) {
                    finish();
                    AppActivity.app.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxJavascriptJavaBridge.evalString("globalVar.serverScene.displayUI();");
                        }
                    });
                }
            }
            @Override
            public void onError(FacebookException exception) {
                Log.d("sy599", "login error:" + exception.toString());
                Toast.makeText(AppActivity.app, "login fail", Toast.LENGTH_SHORT).show();
                if (isAutoLogin) {
                    finish();
                    AppActivity.app.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxJavascriptJavaBridge.evalString("globalVar.serverScene.displayUI();");
                        }
                    });
                }
            }
        };
		
		if(isAutoLogin) {
			// The callback is registered before logInWithReadPermissions so the result delivered
			// through onActivityResult finds it.
			LoginManager.getInstance().registerCallback(callbackManager,loginCallback);
			LoginManager.getInstance().logInWithReadPermissions(this,Arrays.asList("public_profile"));
		}
		else {
			// A usable cached token logs in without showing any UI; a null token or a failed
			// payload build returns false and the choice layout is shown instead.
			boolean loggedIn = onFBLogin(AccessToken.getCurrentAccessToken());
			if(!loggedIn){
				setContentView(R.layout.sy599_login_choose);

				LoginButton loginButton = findViewById(R.id.login_button);
				loginButton.registerCallback(callbackManager, loginCallback);
				
				Button visitorButton = findViewById(R.id.visiter_btn);
				visitorButton.setOnClickListener(new View.OnClickListener() {
			     	 public void onClick (View arg0){
			     		 // A failure in visitor login is shown and the screen stays open.
			     		 try {
				     		 onVisitorLogin();
			     		 }
			     		 catch(Exception e) {
			     			 Toast.makeText(AppActivity.app, "遊客登錄失敗", Toast.LENGTH_SHORT).show();
			     		 }
			     	 }
			     });
				
			}
		}
	}	
	private boolean onFBLogin(AccessToken accessToken) {
		boolean loggedIn = false;
        // GetLoginParam.get returns null on failure, which leaves loggedIn false so the caller
        // shows the choice screen.
        if(accessToken!=null){
            final JSONObject jsonExData = GetLoginParam.get(accessToken);
            if (jsonExData != null) {
              login(jsonExData);
              loggedIn = true;
            }   
        }    
		return loggedIn;
	}
	private void onVisitorLogin() throws JSONException {
		JSONObject jsonExData = GetLoginParam.getVisitor();
		// An empty imei means no device id was available; an id kept in local storage under "imei"
		// is used instead, created once and reused on later visitor logins.
		if(jsonExData.getString("imei").equals("")){
			Cocos2dxLocalStorage.init(AppActivity.app,
                    "jsb.sqlite", "data");
			String str = ""
                    + Cocos2dxLocalStorage.getItem("imei");
			if (str
                    .equals("no") ||str.equals("")) {
                // The id is the millisecond clock text followed by a random number in 1000..9999
                // printed as a double, cut to 17 chars; e.g. 1234567890123 and 4821.0 give
                // 12345678901234821.0, kept as 12345678901234821.
                String guid = ("" + System.currentTimeMillis()
                        + Math.floor(1000 + Math
                        .random() * 9000))
                        .substring(0, 17);
                Cocos2dxLocalStorage
                        .setItem("imei", guid);
                Log.d("sy599",
                        "input imei:" + guid);
                // Read back from storage so the value used is the one actually stored.
                str = ""
                        + Cocos2dxLocalStorage
                        .getItem("imei");	
            }        
            Log.d("sy599", "get imei:" + str);
            // Storage is closed before the early returns below.
            Cocos2dxLocalStorage.destory();
            // If storage still yields no usable id, the login is abandoned with a toast and login
            // is never called.
            if (str.equals("no") || str.equals("")) {
            	Toast.makeText(AppActivity.app, "遊客登錄失敗", Toast.LENGTH_SHORT).show();
            	return;
            }   
            try {
				jsonExData.put("imei", str);
			}
			catch(Exception e) {
				Toast.makeText(AppActivity.app, "遊客登錄失敗", Toast.LENGTH_SHORT).show();
				return;
			}
        }  
		login(jsonExData);
	}
	private void login(final JSONObject jsonExData) {
		if (jsonExData != null) {
			// Bind logins, from auto-login mode, get the flag and an imei field; non-bind Facebook
			// logins carry no imei.
			final boolean isBind = getIntent().getBooleanExtra("isAutoLogin", false);
			try {
				jsonExData.put("isBind", isBind);
				if(isBind) {
					String imei = "";
					try {
						TelephonyManager mTelephonyMgr;
						mTelephonyMgr = (TelephonyManager) AppActivity.app
								.getSystemService(Context.TELEPHONY_SERVICE);

						if (mTelephonyMgr.getDeviceId() != null) {
							imei = mTelephonyMgr.getDeviceId();
						} 
					} catch (Exception e) {

					}
					// Same stored-id fallback as visitor login.
					if (imei.equals("")) {

						Cocos2dxLocalStorage.init(AppActivity.app,
								"jsb.sqlite", "data");
						String str = ""
								+ Cocos2dxLocalStorage.getItem("imei");
						if (str
								.equals("no") || str.equals("")) {
							String guid = ("" + System.currentTimeMillis()
									+ Math.floor(1000 + Math
											.random() * 9000))
									.substring(0, 17);
							Cocos2dxLocalStorage
									.setItem("imei", guid);
							Log.d("sy599",
									"input imei:" + guid);
							str = ""
									+ Cocos2dxLocalStorage
											.getItem("imei");
						}
						Cocos2dxLocalStorage.destory();
						imei = str;
					}
					// A JSONException here is only printed, and login still proceeds with whatever
					// fields were already set.
					jsonExData.put("imei", imei);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}    
			
			Log.d("sy599", "login suc:" + jsonExData.toString());
			// Computed before hasLoggedIn is set below, because the Runnable runs later on the GL
			// thread.
			final boolean firstLogin = !hasLoggedIn && !isBind;
			AppActivity.app.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					if(firstLogin) {
						// The JSON text is placed between single quotes inside the JavaScript call
						// string.
						Cocos2dxJavascriptJavaBridge
						.evalString("SdkUtil.sdkLogincb('"
								+ jsonExData.toString() + "')");
					}
					else {
						Cocos2dxJavascriptJavaBridge
						.evalString("SdkUtil.sdkChangeAccountcb('"
								+ jsonExData.toString() + "')");
					}
				}
			});
			hasLoggedIn = true;
			finish();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook SDK's login result comes back here and is dispatched to the registered
		// FacebookCallback.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;
		// Back is consumed and replaced by an exit confirmation; confirming finishes the game
		// activity, calls PushManager.addPush and ends the process with System.exit(0).
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Dialog dialog = new AlertDialog.Builder(this)
					.setTitle("exit")
					.setCancelable(false)
					.setMessage("確定要退出遊戲嗎?")
					.setPositiveButton("確定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									AppActivity.app.finish();
									dialog.dismiss();
                                    PushManager.addPush(AppActivity.context);
									System.exit(0);
								}
							})
					.setNeutralButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			dialog.show();
			isHandled = true;
		} else {
			isHandled = super.onKeyDown(keyCode, event);
		}

		return isHandled;
	}
}
