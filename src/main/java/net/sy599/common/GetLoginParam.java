/*
 * Collects device and session details for login payloads and device reports, as static methods
 * that read system services mostly through AppActivity.app. get and getVisitor build the JSON
 * objects ChooseLogin sends; each catches lookup failures per field, so a missing MAC or device id
 * becomes an empty string, and returns null only when building the object itself fails. Most
 * string helpers start from "unknown" and keep it when a lookup fails. Network naming takes two
 * steps: getNetworkTypeName turns the active connection into a name such as WIFI or HSDPA, and
 * getNetwork folds some of those names into generation labels.
 */
package net.sy599.common;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.facebook.AccessToken;

import java.util.regex.PatternSyntaxException;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;

public class GetLoginParam {
    /**
     * Token and user id come from the Facebook AccessToken; the MAC lookup has its own catch, so
     * its failure only leaves mac empty. Any other exception logs, calls SDKHelper.sdkLogin and
     * returns null, which ChooseLogin.onFBLogin treats as not logged in.
     */
    public static JSONObject get(AccessToken accessToken) {
        JSONObject jsonExData = new JSONObject();
        try {
            jsonExData.put("token", accessToken.getToken());
            jsonExData.put("uid", accessToken.getUserId());
            String mac = "";
            try {
                WifiManager wifi = (WifiManager) AppActivity.app
                        .getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifi.getConnectionInfo();
                if (info.getMacAddress() != null) {
                    mac = info.getMacAddress();
                }
            } catch (Exception e) {
            }
            jsonExData.put("mac", mac);
        } catch (Exception e) {
            Log.d("sy599", "平台登录成功,但是解析参数失败");
            SDKHelper.sdkLogin();
            jsonExData = null;
        }
        return jsonExData;
    }
    /**
     * Visitor payload of imei and mac, each empty when the service or value is unavailable;
     * ChooseLogin then replaces an empty imei with a stored id.
     */
    public static JSONObject getVisitor() {
        JSONObject jsonExData = new JSONObject();
        try {
            String mac = "";
            try {
                WifiManager wifi = (WifiManager) AppActivity.app
                        .getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifi.getConnectionInfo();
                if (info.getMacAddress() != null) {
                    mac = info.getMacAddress();
                }
            } catch (Exception e) {
            }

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

            jsonExData.put("imei", imei);
            jsonExData.put("mac", mac);
        } catch (Exception e) {
            Log.d("sy599", "平台登录成功,但是解析参数失败");
            SDKHelper.sdkLogin();
            jsonExData = null;
        }
        return jsonExData;
    }
    /**
     * Replaces each character other than ASCII letters, digits and parentheses with one
     * underscore, so the length is kept; e.g. "SM-G950F" becomes "SM_G950F". Returns "" if the
     * pattern throws.
     */
    public static String stringFilter(String str) {
        // 清除掉所有特殊字符
        String regEx = "[^(a-zA-Z0-9)]";
        String result = "";
        try {
            result = str.replaceAll(regEx, "_");

        } catch (PatternSyntaxException e) {

        }
        return result;

    }
    /**
     * The device model, passed through stringFilter so it holds only letters, digits, parentheses
     * and underscores.
     */
    public static String devicetype(Activity context) {
        String result = "unknown";
        try {
            result = Build.MODEL;
        } catch (Exception e) {
        }
        return stringFilter(result);
    }

    public static String getIMEI(Activity context) {
        String result = "unknown";
        try {
            TelephonyManager mTelephonyMgr;
            mTelephonyMgr = (TelephonyManager) AppActivity.app
                    .getSystemService(Context.TELEPHONY_SERVICE);

            // Falls back to Settings.Secure.ANDROID_ID when no device id is reported, and to
            // "unknown" if both are null or any call throws.
            String deviceId = mTelephonyMgr.getDeviceId();
            if (deviceId == null) {
                deviceId = Settings.Secure.getString(
                        AppActivity.app.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
            result = deviceId != null ? deviceId : "unknown";
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * The connection's MAC address, or "unknown" when it is null or the lookup throws.
     */
    public static String getMAC(Activity context) {
        String result = "unknown";
        try {
            WifiManager wifi = (WifiManager) AppActivity.app
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            if (info.getMacAddress() != null) {
                result = info.getMacAddress();
            }
        } catch (Exception e) {
            result = "unknown";
        }

        return result;
    }
    /**
     * Width by height in pixels of the default display, e.g. "1080x1920"; unlike the other helpers
     * it has no catch.
     */
    public static String getResolution(Activity context) {
        String result = "unknown";

        DisplayMetrics dm = new DisplayMetrics();
        AppActivity.app.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        result = screenWidth + "x" + screenHeight;
        return result;
    }

    public static String getOSRelease(Activity context) {
        String result = "unknown";
        try {
            result = Build.VERSION.RELEASE;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Reads the SIM operator code and maps a few fixed codes to carrier names; a null code or any
     * other code gives "unknown".
     */
    public static String getOP(Activity context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // 根据SIM卡运营商编号判断运营商名称
        String simName = telephonyManager.getSimOperator();
        if (simName == null) {
            simName = "unknown";
        } else if (simName.equals("46000") || simName.equals("46002")) {
            simName = "中国移动";
        } else if (simName.equals("46001")) {
            simName = "中国联通";
        } else if (simName.equals("46003")) {
            simName = "中国电信";
        } else {
            simName = "unknown";
        }
        return simName;
    }

    /**
     * Folds the detailed name into a coarser label: GPRS and EDGE become 2G, HSDPA and UMTS become
     * 3G, and CDMA, each EvDo revision and LTE get the labels on their branches; e.g. "CDMA - EvDo
     * rev. A" matches the startsWith test.
     */
    public static String getNetwork(Activity context) {
        String networkString = GetLoginParam.getNetworkTypeName();
        // Never null in practice; names not listed (for example WIFI, HSPA) pass through
        // unchanged.
        if (networkString != null) {
            if (networkString.equals("GPRS") || networkString.equals("EDGE")) {
                networkString = "2G";
            } else if (networkString.equals("CDMA")) {
                networkString = "电信 2G";
            } else if (networkString.startsWith("CDMA - EvDo")) {
                networkString = "电信 3G";
            } else if (networkString.equals("LTE")) {
                networkString = "电信 4G";
            } else if (networkString.equals("HSDPA")
                    || networkString.equals("UMTS")) {
                networkString = "3G";
            }
        }
        return networkString;

    }
    /**
     * Gives WIFI for a Wi-Fi connection and the subtype name for a mobile one; with no app
     * activity, no ConnectivityManager, no active network or any other connection type it yields
     * "UNKNOWN" through the int overload.
     */
    private static String getNetworkTypeName() {
        if (AppActivity.app != null) {
            ConnectivityManager connectMgr = (ConnectivityManager) AppActivity.app
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectMgr != null) {
                NetworkInfo info = connectMgr.getActiveNetworkInfo();
                if (info == null) {
                    return getNetworkTypeName(TelephonyManager.NETWORK_TYPE_UNKNOWN);
                }
                switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return "WIFI";
                case ConnectivityManager.TYPE_MOBILE:
                    return getNetworkTypeName(info.getSubtype());
                default:
                    break;
                }
            }
        }
        return getNetworkTypeName(TelephonyManager.NETWORK_TYPE_UNKNOWN);
    }

    /**
     * Maps a TelephonyManager network type constant to a readable name; any value not listed,
     * including NETWORK_TYPE_UNKNOWN, stays "UNKNOWN".
     */
    public static String getNetworkTypeName(int type) {
        String typeName = "UNKNOWN";
        switch (type) {
        case TelephonyManager.NETWORK_TYPE_GPRS:
            typeName = "GPRS";
            break;
        case TelephonyManager.NETWORK_TYPE_CDMA:
            typeName = "CDMA";
            break;
        case TelephonyManager.NETWORK_TYPE_EDGE:
            typeName = "EDGE";
            break;
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
            typeName = "CDMA - EvDo rev. 0";
            break;
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
            typeName = "CDMA - EvDo rev. A";
            break;
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
            typeName = "CDMA - EvDo rev. B";
            break;
        case TelephonyManager.NETWORK_TYPE_1xRTT:
            typeName = "CDMA - 1xRTT";
            break;
        case TelephonyManager.NETWORK_TYPE_HSDPA:
            typeName = "HSDPA";
            break;
        case TelephonyManager.NETWORK_TYPE_HSPA:
            typeName = "HSPA";
            break;
        case TelephonyManager.NETWORK_TYPE_HSUPA:
            typeName = "HSUPA";
            break;
        case TelephonyManager.NETWORK_TYPE_UMTS:
            typeName = "UMTS";
            break;
        case TelephonyManager.NETWORK_TYPE_EHRPD:
            typeName = "CDMA - eHRPD";
            break;
        case TelephonyManager.NETWORK_TYPE_HSPAP:
            typeName = "HSPA+";
            break;
        case TelephonyManager.NETWORK_TYPE_IDEN:
            typeName = "iDEN";
            break;
        case TelephonyManager.NETWORK_TYPE_LTE:
            typeName = "LTE";
            break;
        }
        return typeName;
    }
}
