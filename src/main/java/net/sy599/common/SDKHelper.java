/*
 * Bridges the Cocos2d-x JavaScript game to Facebook login and sharing, Google Play in-app billing
 * and a local visitor login, through static methods that the script layer calls. Android UI, login
 * and billing work is posted to the UI thread with runOnUiThread. Every answer to the script goes
 * through Cocos2dxJavascriptJavaBridge.evalString on the GL thread, calling an SdkUtil callback
 * with an escaped JSON string. sdkInit must run first: it creates the billing helper, registers
 * the Facebook login callback and tells the script that init is done. Static fields carry state
 * between calls, chiefly isBind, which picks the script callback for a login result, and
 * isGooglePlayEnable, which gates payments.
 */
package net.sy599.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.foyo.nonstopbattle.inappbilling.util.IabHelper;
import com.foyo.nonstopbattle.inappbilling.util.IabResult;
import com.foyo.nonstopbattle.inappbilling.util.Inventory;
import com.foyo.nonstopbattle.inappbilling.util.Purchase;

import it.partytrack.sdk.Track;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.sy599.push.Cocos2dxLocalStorage;
import net.sy599.push.PushManager;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK帮助类
 */
public class SDKHelper {

	/**
	 * Last pay request parsed by sdkPay. It is replaced on each call, even by a request that is
	 * then rejected for missing keys.
	 */
	private static JSONObject currentPayJson;
	/**
	 * Billing helper created by sdkInit and cleared by dispose; it is null before init and after
	 * dispose.
	 */
	private static IabHelper mHelper;
	/**
	 * Set true on the GL thread once a login result has been handed to the script.
	 */
	private static Boolean hasLoggedIn = false;
	/**
	 * True only between sdkBindLogin and the next sdkLogin or sdkVisitorLogin. The Facebook
	 * callback and loginSuc read it to mark the result as a bind and to pick sdkChangeAccountcb
	 * instead of sdkLogincb.
	 */
	private static Boolean isBind = false;
	/**
	 * Written only by the billing setup callback, which finishes asynchronously, so it stays false
	 * until setup succeeds; sdkPay refuses to pay while it is false.
	 */
	private static boolean isGooglePlayEnable = false;

	public static IabHelper getIabHelper() {
		return mHelper;
	}

	// Escapes a string for use inside a single-quoted JavaScript literal
	private static String escapeForJs(String str) {
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again; for example it's becomes it\'s, and a\b becomes a\\b.
		return str.replace("\\", "\\\\").replace("'", "\\'");
	}

	public static void sdkInit() {
		Log.d("sy599", "init start");
		mHelper = new IabHelper(AppActivity.app, "");
		mHelper.enableDebugLogging(false);
		// Setup completes asynchronously and the flag is set only from this callback, so billing
		// may not be ready when sdkInit returns.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.d("sy599", "In-app Billing setup failed: " + result);
					isGooglePlayEnable = false;
				} else {
					Log.d("sy599", "In-app Billing is set up OK");
					isGooglePlayEnable = true;
				}
			}
		});
		FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {

			@Override
			public void onSuccess(LoginResult loginResult) {
				JSONObject jsonExData = buildLoginJsonData(loginResult.getAccessToken());
				// isBind is read when Facebook reports back, so a login started by sdkBindLogin
				// adds isBind true to the JSON.
				if (isBind) {
					try {
						jsonExData.put("isBind", true);
					} catch (JSONException e) {
					} // ignore
				}
				loginSuc(jsonExData);
			}

			@Override
			public void onCancel() {
				Toast.makeText(AppActivity.app, "login cancel", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onError(FacebookException exception) {
				Log.d("sy599", "login error:" + exception.toString());
				Toast.makeText(AppActivity.app, "login fail", Toast.LENGTH_SHORT).show();
			}
		};
		// Login results arrive through app.callbackManager, so both sdkLogin and sdkBindLogin end
		// in the callback above.
		LoginManager.getInstance().registerCallback(AppActivity.app.callbackManager, loginCallback);
		// Posted right after setup starts, without waiting for it, so the script may get sdkInitcb
		// before billing is available.
		AppActivity.app.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString("SdkUtil.sdkInitcb()");
			}
		});

	}

	/**
	 * Hands login JSON to the script on the GL thread. isBind is checked when the runnable runs,
	 * not when loginSuc is called, so a change made in between alters which callback fires.
	 */
	private static void loginSuc(final JSONObject jsonExData) {
		Log.d("sy599", "login suc:" + jsonExData.toString());
		AppActivity.app.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				if (isBind) {
					Log.d("sy599", "login suc:sdkChangeAccountcb...");
					Cocos2dxJavascriptJavaBridge.evalString("SdkUtil.sdkChangeAccountcb('" + escapeForJs(jsonExData.toString()) + "')");
				} else {
					Log.d("sy599", "login sdkLogincb...");
					Cocos2dxJavascriptJavaBridge.evalString("SdkUtil.sdkLogincb('" + escapeForJs(jsonExData.toString()) + "')");
				}
				hasLoggedIn = true;
			}
		});
	}

	public static void sdkLog(String msg) {
		Log.d("sy599", msg);
	}

	public static void sdkLogin() {
		// Clearing isBind makes the Facebook result go to sdkLogincb as a normal login.
		isBind = false;
		Log.d("sy599", "login start");
		AppActivity.app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The login UI starts on the UI thread, and the result returns through the
				// callback registered in sdkInit.
				LoginManager.getInstance().logInWithReadPermissions(AppActivity.app, Arrays.asList("public_profile"));
			}
		});

	}

	/**
	 * Visitor login starts from GetLoginParam.getVisitor() and adds an imei value. That value is
	 * the telephony device id, or else the one in local storage, or else a newly made id that is
	 * then stored.
	 */
	public static void sdkVisitorLogin() throws JSONException {
		isBind = false;
		JSONObject jsonExData = GetLoginParam.getVisitor();
		String imei = "";
		// Any exception while reading the device id leaves imei empty, so the storage fallback
		// below runs.
		try {
			TelephonyManager mTelephonyMgr = (TelephonyManager) AppActivity.app.getSystemService(Context.TELEPHONY_SERVICE);
			if (mTelephonyMgr.getDeviceId() != null) {
				imei = mTelephonyMgr.getDeviceId();
			}
		} catch (Exception e) {
		}
		// Local storage is opened with init before getItem or setItem and closed with destory
		// afterwards; each use in this class brackets its calls this way.
		Cocos2dxLocalStorage.init(AppActivity.app, "jsb.sqlite", "data");
		if (imei.equals("")) {
			String str = "" + Cocos2dxLocalStorage.getItem("imei");
			// A stored value of no, or an empty string, counts as absent.
			if (str.equals("no") || str.equals("")) {
				// Millis plus a floored number in 1000..9999 printed as a double, cut to 17
				// characters; for example 1234567890123 and 4523.0 give 12345678901234523.0, which
				// becomes 12345678901234523.
				String randomStr = ("" + System.currentTimeMillis() + Math.floor(1000 + Math.random() * 9000)).substring(0, 17);
				Cocos2dxLocalStorage.setItem("imei", randomStr);
				Log.d("sy599", "input imei:" + randomStr);
				imei = randomStr;
			} else {
				imei = str;
			}
		}
		// Saved under its own key so that sdkCheckToken can tell a visitor login has happened
		// before.
		Cocos2dxLocalStorage.setItem("qj_visitor_imei", imei);
		Cocos2dxLocalStorage.destory();
		try {
			jsonExData.put("imei", imei);
		} catch (Exception e) {
			Toast.makeText(AppActivity.app, "遊客登錄失敗", Toast.LENGTH_SHORT).show();
			return;
		}
		loginSuc(jsonExData);
	}

	/**
	 * Returns null when there is no token; sdkCheckToken uses this to fall back to visitor login.
	 */
	private static JSONObject buildLoginJsonData(AccessToken accessToken) {
		if (accessToken == null)
			return null;
		return GetLoginParam.get(accessToken);
	}

	/**
	 * Restores a session at start. A current Facebook token logs in directly; otherwise a
	 * non-empty stored visitor id repeats sdkVisitorLogin; if neither holds, nothing is sent to
	 * the script.
	 */
	public static void sdkCheckToken() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		JSONObject jsonExData = buildLoginJsonData(accessToken);

		if (jsonExData != null) {
			loginSuc(jsonExData);
		} else {
			Cocos2dxLocalStorage.init(AppActivity.app, "jsb.sqlite", "data");
			String imei = "" + Cocos2dxLocalStorage.getItem("qj_visitor_imei");
			Cocos2dxLocalStorage.destory();
			if (!imei.equals("")) {
				try {
					sdkVisitorLogin();
				} catch (JSONException e) {
				}
			}
		}
	}

	public static void sdkBindLogin() {
		// Same Facebook login as sdkLogin, but with isBind set, so the result goes to
		// sdkChangeAccountcb with isBind in the JSON.
		isBind = true;
		Log.d("sy599", "sdkBindLogin");
		AppActivity.app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LoginManager.getInstance().logInWithReadPermissions(AppActivity.app, Arrays.asList("public_profile"));
			}
		});
	}

	/**
	 * infoStr must be JSON with URL-encoded sign and info, plus amount and productName; a missing
	 * key logs and returns before anything is consumed.
	 */
	public static void consumeItem(final String infoStr) {
		AppActivity.app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d("sy599", "consumeItem:" + infoStr);
				JSONObject obj;
				String signature;
				String jsonPurchaseInfo;
				String amount;
				String itemName;
				try {
					obj = new JSONObject(infoStr);
					signature = URLDecoder.decode(obj.getString("sign"));
					jsonPurchaseInfo = URLDecoder.decode(obj.getString("info"));
					amount = obj.getString("amount");
					itemName = obj.getString("productName");
				} catch (JSONException e) {
					Log.d("sy599", "consumeItem error:" + e.toString());
					return;
				}

				try {
					// Rebuilds the purchase from its data and signature; the consume result
					// reaches mConsumeFinishedListener asynchronously.
					Purchase info = new Purchase("inapp", jsonPurchaseInfo, signature);
					mHelper.consumeAsync(info, mConsumeFinishedListener);

					// amount is in hundredths, so 499 gives 4.99. The payment is tracked as USD
					// right after the consume starts, before its result is known.
					float priceF = Float.parseFloat(amount) / 100;
					Track.payment(itemName, priceF, "USD", 1);
					Log.d("sy599", "input:" + priceF + "/" + itemName);
				} catch (JSONException e) {
					Log.d("sy599", "consumeAsync error:" + e.toString());
				}
			}
		});
	}

	public static void sdkPay(final String jsonStr) {
		AppActivity.app.runOnUiThread(new Runnable() {
			public void run() {
				Log.d("sy599", "pay start");
				// Payments attempted before billing setup has succeeded end here with a toast.
				if (!isGooglePlayEnable) {
					Toast.makeText(AppActivity.app, "谷歌支付不可用!", Toast.LENGTH_SHORT).show();
					return;
				}

				// flagEndAsync clears the helper's in-progress marker, so an earlier async billing
				// call that never finished does not block the new flow.
				if (mHelper != null)
					mHelper.flagEndAsync();

				String orderId = "";
				try {
					JSONObject json = new JSONObject(jsonStr);
					currentPayJson = json;
					// Both keys are required: productDesc becomes the product id, and orderId is
					// passed as the flow's last argument.
					if (!json.has("orderId") || !json.has("productDesc")) {
						Toast.makeText(AppActivity.app, "下單失敗，請重試!", Toast.LENGTH_SHORT).show();
						return;
					}
					orderId = json.getString("orderId");
					item_sku = json.getString("productDesc");
				} catch (Exception e) {
					Toast.makeText(AppActivity.app, "下單失敗，請重試 !", Toast.LENGTH_SHORT).show();
					return;
				}
				// 10001 is the request code for the purchase activity; the outcome arrives in
				// mPurchaseFinishedListener.
				mHelper.launchPurchaseFlow(AppActivity.app, item_sku, 10001, mPurchaseFinishedListener, orderId);
			}
		});
	}

	/**
	 * Only parses and logs role data; if any key is missing it logs error and returns.
	 */
	public static void sdkSubmitData(String roleJson) {
		String exp = "";
		String level = "";
		try {
			Log.d("sy599", roleJson);
			JSONObject json = new JSONObject(roleJson);
			exp = json.getString("exp");
			level = json.getString("level");
			String userId = json.getString("uid");
			String userName = json.getString("name");
			String serverId = json.getString("serverId");
			String serverName = json.getString("serverName");
			Log.d("sy599", exp + "," + level + "," + userId + "," + userName + "," + serverId + "," + serverName);
		} catch (Exception e) {
			Log.d("sy599", "error");
			return;
		}
	}

	public static void sdkExit() {
		Log.d("sy599", "exit start");
		AppActivity.app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Confirming finishes the activity, calls PushManager.addPush, then ends the
				// process with System.exit(0), so addPush must stay before the exit; cancel only
				// closes the dialog.
				Dialog dialog = new AlertDialog.Builder(AppActivity.app).setTitle("ログアウト").setCancelable(false).setMessage("ゲームをログアウトしますか？")
						.setPositiveButton("確定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								AppActivity.app.finish();
								dialog.dismiss();
								PushManager.addPush(AppActivity.context);
								System.exit(0);
							}
						}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();
				dialog.show();
			}
		});
	}

	public static String getOtherFunctionList() {
		// Always returns {"accountManage":false}.
		JSONObject json = new JSONObject();
		try {
			json.put("accountManage", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("sy599", json.toString());
		return json.toString();
	}

	public static void accountManage() {
		AppActivity.app.runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	public static void switchAcount() {
		AppActivity.app.runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	/**
	 * Modal dialog whose only button exits the app the same way as sdkExit.
	 */
	private static void msgExitApp() {
		Dialog dialog = new AlertDialog.Builder(AppActivity.app).setTitle("tip").setCancelable(false).setMessage("嘗試啟動遊戲失敗，請重新啟動")
				.setPositiveButton("確定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AppActivity.app.finish();
						dialog.dismiss();
						PushManager.addPush(AppActivity.context);
						System.exit(0);
					}
				}).create();
		dialog.show();
	}

	/**
	 * Modal dialog whose only button restarts Facebook login through sdkLogin, which also clears
	 * isBind.
	 */
	private static void msgLogin() {
		Dialog dialog = new AlertDialog.Builder(AppActivity.app).setTitle("tip").setCancelable(false).setMessage("登錄失敗，請重試!")
				.setPositiveButton("確定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sdkLogin();
					}
				}).create();
		dialog.show();
	}

	/**
	 * After dispose, mHelper is null, so sdkInit must run again before any billing call.
	 */
	public static void dispose() {
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}

	public static String getLocale() {
		// Country part of the current locale, for example JP for ja_JP; it is empty if the locale
		// has no country.
		Locale locale = AppActivity.app.getResources().getConfiguration().locale;
		return locale.getCountry();
	}

	/**
	 * Expects JSON with contentTitle and contentDescription; any exception only logs error. It
	 * shares a fixed link, or shows a toast when the dialog cannot show link content.
	 */
	public static void sdkFBFeed(final String str) {
		AppActivity.app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d("sdkFBFeed", str);
					JSONObject json = new JSONObject(str);
					String contentTitle = json.getString("contentTitle");
					String contentDescription = json.getString("contentDescription");
					if (ShareDialog.canShow(ShareLinkContent.class)) {
						ShareLinkContent linkContent = new ShareLinkContent.Builder().setContentTitle(contentTitle).setContentDescription(contentDescription)
								.setContentUrl(Uri.parse("https://fanpage.example/game/")).build();
						ShareDialog shareDialog = new ShareDialog(AppActivity.app);
						shareDialog.show(linkContent);
					} else {
						Toast.makeText(AppActivity.app, "暫不支持分享", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Log.d("sy599", "error");
				}
			}
		});
	}

	/**
	 * Product id for the purchase flow; sdkPay overwrites it with productDesc before each launch.
	 */
	private static String item_sku = "android.test.purchased";
	/**
	 * Reports consume results only as toasts; nothing is sent to the script here.
	 */
	private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isSuccess()) {
				Log.d("sy599", "pay finished!");
				Toast.makeText(AppActivity.app, "支付完成!", Toast.LENGTH_SHORT).show();
			} else {
				Log.d("sy599", "consuming error " + result);
				Toast.makeText(AppActivity.app, "Error while consuming: " + result, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Runs after a purchase fails because the item is already owned. Only the first owned purchase
	 * goes to sdkPaycb, in the same form as a fresh purchase; with no owned purchases, nothing
	 * happens.
	 */
	private static IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				Log.d("sy599", "result fail:" + result);
				Toast.makeText(AppActivity.app, "Failed to query inventory: " + result, Toast.LENGTH_SHORT).show();
			} else {
				List<Purchase> countPurchase = inventory.getAllPurchases();
				if (countPurchase.size() > 0) {
					final Purchase purchase = countPurchase.get(0);
					AppActivity.app.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							if(purchase != null){
								String str = purchase.toJsonObject().toString();
								Log.d("sy599","==>"+str);
								Cocos2dxJavascriptJavaBridge.evalString("SdkUtil.sdkPaycb('" + escapeForJs(str) + "')");
							}
						}
					});
				}
			}
		}
	};

	/**
	 * On success the purchase JSON goes to SdkUtil.sdkPaycb on the GL thread; this listener does
	 * not consume it, as consumeItem does that separately.
	 */
	private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(final IabResult result, final Purchase info) {
			if (result.isFailure()) {
				Log.d("sy599", "result fail" + result.getResponse());
				// 7: item already owned
				if (result.getResponse() == 7) {
					mHelper.queryInventoryAsync(mReceivedInventoryListener);
				} else {
					String msg = null;
					// Other failures become a toast. The switch only chooses the message, and
					// unlisted codes show the raw number.
					switch (result.getResponse()) {
					case IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED:
						msg = "user cancelled";
						break;
					case 3:
						msg = "billing unavalable";
						break;
					case 5:
						msg = "developer error";
						break;
					default:
						msg = "purchase error code:" + result.getResponse();
						break;
					}
					Toast.makeText(AppActivity.app, msg, Toast.LENGTH_SHORT).show();
				}
			} else {
				Log.d("sy599", "Purchase success");
				AppActivity.app.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						if(info != null){
							String str = info.toJsonObject().toString();
							Log.d("sy599",str);
							Cocos2dxJavascriptJavaBridge.evalString("SdkUtil.sdkPaycb('" + escapeForJs(str) + "')");
						}
					}
				});
			}
		}
	};

}
