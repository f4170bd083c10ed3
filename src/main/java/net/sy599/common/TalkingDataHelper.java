/*
 * Reports game lifecycle events to one analytics host as JSON posts: install and startup,
 * registration, login, payments, currency use, quest progress and custom events. Each payload
 * starts from getInitJsonData, which supplies the appid and a context holding the device id and
 * channel, and each method adds its own fields and picks an endpoint path. enterApp must run
 * first, because it stores the Activity that getDeviceCode reads. initRoll or loginRoll then set
 * the player id and server id that later events reuse. loginRoll also starts a repeating heartbeat
 * on a shared Timer, and each public method catches and logs its own exceptions, so bad input
 * drops only that event.
 */
package net.sy599.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import net.sy599.common.utils.NetSender;

import org.json.JSONObject;

/**
 * Static holder for analytics reporting. Every method builds a JSON payload and passes it to
 * send(), which posts it to the analytics server through NetSender. The state fields are
 * shared by all callers and are never reset, so values from the last login stay in place for later
 * events.
 */
public class TalkingDataHelper {
    /**
     * Set only by enterApp and read by getDeviceCode, so a payload built before enterApp has no
     * Activity to pass.
     */
    private static Activity _activity;
    private static String _URL = "http://log.reyun.com";
    /**
     * Goes into every payload's appid and into the first-start preference key, so changing it
     * makes the next enterApp report a fresh install.
     */
    private static String _APPID = "";
    private static String _CHANNEL = "yiwan";
    private static String _deviceCode = "";
    /**
     * Player id from the latest initRoll or loginRoll, cut to at most 64 chars; later events and
     * the heartbeat send it as "who".
     */
    private static String _who = "";
    private static String _serverid = "";
    /**
     * Last level seen from any event or levelup; only the heartbeat reads it.
     */
    private static String _level = "";

    /**
     * One Timer thread serves every heartbeat; heartbeat tasks are replaced, but the Timer itself
     * is never cancelled.
     */
    final static Timer timer = new Timer();
    /**
     * 应用启动或唤醒时调用的方法
     */
    public static void enterApp(Activity activity){
        _activity = activity;
        String _url = _URL;
        SharedPreferences userInfo = _activity.getSharedPreferences("qiji", Context.MODE_PRIVATE);
        try {
            // The flag defaults to true, so a missing key means first launch. It is written as
            // false before sending, then enterApp calls itself and takes the else branch, so a
            // first launch posts install and then startup.
            if(userInfo.getBoolean("isFirstStart"+_APPID, true)){//第一次进
                _url = _URL+"/receive/rest/install";
                SharedPreferences.Editor editor = userInfo.edit();
                editor.putBoolean("isFirstStart"+_APPID, false);
                // commit() updates the stored flag before the recursive call reads it, which keeps
                // the recursion to a single extra level.
                editor.commit();

                JSONObject jsonData = getInitJsonData();
                send(_url,jsonData);
                enterApp(_activity);
            }else{//应用启动第二次
                _url = _URL+"/receive/rest/startup";

                JSONObject jsonData = getInitJsonData();
                // getJSONObject returns the nested object itself, so the puts below change the
                // payload that is sent.
                JSONObject context = jsonData.getJSONObject("context");

                // Only the startup post carries these device details; install sends just the base
                // fields.
                context.put("resolution", GetLoginParam.getResolution(activity));
                context.put("devicetype", GetLoginParam.devicetype(activity));
                context.put("os", GetLoginParam.getOSRelease(activity));
                context.put("op", GetLoginParam.getOP(activity));
                context.put("network", GetLoginParam.getNetwork(activity));
                send(_url,jsonData);

                Log.d("sy599", "第二次进去");
            }
        } catch (Exception e) {
            Log.d("sy599", "yunce============>enterApp 出错"+e);
        }
    }

    /**
     * 初始化账号信息
     */
    public static void initRoll(String json) {
        String _url = _URL;
        try {
            _url = _URL+"/receive/rest/register";
            Log.d("sy599", json);
            JSONObject jsonObj = new JSONObject(json);

            JSONObject jsonData = getInitJsonData();
            JSONObject context = jsonData.getJSONObject("context");

            // A flatId longer than 64 chars keeps its last 64, e.g. 70 chars becomes substring(6).
            _who = jsonObj.getString("flatId");
            if(_who.length()>64){
                _who = _who.substring(_who.length()-64);
            }

            _serverid = jsonObj.getInt("serverId")+"";

            jsonData.put("who", _who);
            context.put("serverid", _serverid);
            // "1" maps to "m" and any other value to "f". A missing sex key throws after _who and
            // _serverid were already updated, so state changes but nothing is sent.
            context.put("gender", jsonObj.getString("sex").equals("1")?"m":"f");
            // Registration resets the heartbeat level to 1, although this payload carries no
            // level.
            _level = "1";
            send(_url,jsonData);
        } catch (Exception e) {
            Log.d("sy599", "talkingdata initRoll error"+e.toString());
        }
    }

    public static void loginRoll(String json) {
        String _url = _URL;
        try {
            Log.d("sy599", json);
            _url = _URL+"/receive/rest/loggedin";
            JSONObject jsonObj = new JSONObject(json);

            JSONObject jsonData = getInitJsonData();
            JSONObject context = jsonData.getJSONObject("context");

            // Same 64-char truncation as initRoll.
            _who = jsonObj.getString("flatId");
            if(_who.length()>64){
                _who = _who.substring(_who.length()-64);
            }

            _serverid = jsonObj.getInt("serverId")+"";

            jsonData.put("who", _who);
            context.put("serverid", _serverid);
            context.put("level", jsonObj.getString("level"));
            _level = jsonObj.getString("level");
            send(_url,jsonData);
            // Each login replaces the running heartbeat with a new one.
            startHeartbeat();
        } catch (Exception e) {
            Log.d("sy599", "talkingdata initRoll error"+e.toString());
        }
    }
    /**
     * 支付完成后
     */
    public static void successPay(String json){
        try {
            Log.d("sy599", json);
            JSONObject jsonObj = new JSONObject(json);
            String _url = _URL+"/receive/rest/payment";

            JSONObject jsonData = getInitJsonData();
            JSONObject context = jsonData.getJSONObject("context");

            // who comes from the last login, but serverid below is read from this payload instead
            // of _serverid.
            jsonData.put("who", _who);
            context.put("transactionid", jsonObj.getString("orderId"));
            // Payment type and currency are fixed; amounts are passed through as strings.
            context.put("paymenttype", "unknown");
            context.put("currencytype", "CNY");
            context.put("currencyamount", jsonObj.getString("amount"));
            context.put("virtualcoinamount", jsonObj.getString("yuanbao"));
            context.put("iapname", jsonObj.getString("shangpin"));
            context.put("iapamount", jsonObj.getString("shangpinNum"));
            context.put("serverid", jsonObj.getString("serverId"));
            context.put("level", jsonObj.getString("level"));
            _level = jsonObj.getString("level");
            send(_url,jsonData);
        } catch (Exception e) {
            Log.d("sy599", "talkingdata startPay error");
        }
    }
    /**
     * 消耗元宝
     */
    public static void useYuanbao(String json){
        try {
            Log.d("sy599", json);
            JSONObject jsonObj = new JSONObject(json);
            String _url = _URL+"/receive/rest/economy";

            JSONObject jsonData = getInitJsonData();
            JSONObject context = jsonData.getJSONObject("context");

            jsonData.put("who", _who);
            context.put("itemname", jsonObj.getString("reason"));
            context.put("itemamount", "1");
            // yuanbao is parsed as an int and its sign dropped, so "-30" reports 30; a non-integer
            // string throws and the event is dropped.
            context.put("itemtotalprice", Math.abs(Integer.parseInt(jsonObj.getString("yuanbao"))));
            context.put("level", jsonObj.getString("level"));
            _level = jsonObj.getString("level");
            send(_url,jsonData);
        } catch (Exception e) {
            Log.d("sy599", "talkingdata useYUANBAO error"+e.toString());
        }
    }

    public static void addYuanbao(String json){
        try {
            Log.d("sy599", json);
            String _url = _URL+"/receive/rest/event";

            JSONObject jsonObj = new JSONObject(json);
            String eventName = "addYuanbao";

            JSONObject jsonData = getInitJsonData();
            JSONObject contextInit = jsonData.getJSONObject("context");

            // The caller's whole JSON becomes the context, after copying in the device and channel
            // ids from the base context.
            jsonObj.put("deviceid", contextInit.get("deviceid"));
            jsonObj.put("channelid", contextInit.get("channelid"));
            jsonData.put("context", jsonObj);//修改context
            jsonData.put("who", _who);//修改who
            jsonData.put("what", eventName);//修改eventName
            // Put after the object is attached, yet it still reaches the payload because jsonData
            // holds the same object; it overwrites any serverid the caller sent.
            jsonObj.put("serverid", _serverid);
            send(_url,jsonData);
        } catch (Exception e) {
            Log.d("sy599", "talkingdata cpEvent error"+e.toString());
        }
    }
    /**
     * 用于升级后记录等级
     */
    public static void levelup(String level){
        try {
            // Only records the level for the next heartbeat; nothing is sent here.
            _level = level;
        } catch (Exception e) {
            Log.d("sy599", "=========>level up error");
        }
    }

    //=======================通关===========================
    public static void onBeginPass(String json){
        try {
            Log.d("sy599", json);
            JSONObject jsonObj = new JSONObject(json);
            String _url = _URL+"/receive/rest/quest";

            JSONObject jsonData = getInitJsonData();
            JSONObject context = jsonData.getJSONObject("context");

            jsonData.put("who", _who);
            context.put("serverid", _serverid);
            // The three chapter methods differ only in the queststatus letter; the quest id comes
            // from the caller's "data" key.
            context.put("questid", jsonObj.getString("data"));
            context.put("queststatus", "a");
            context.put("questtype", "chapter");
            context.put("level", jsonObj.getString("level"));
            _level = jsonObj.getString("level");
            send(_url,jsonData);
        } catch (Exception e) {
            Log.d("sy599", "talkingdata onBegin error"+e.toString());
        }
    }

    public static void onEndPass(String json){
        try {
            Log.d("sy599", json);
            JSONObject jsonObj = new JSONObject(json);
            String _url = _URL+"/receive/rest/quest";

            JSONObject jsonData = getInitJsonData();
            JSONObject context = jsonData.getJSONObject("context");

            jsonData.put("who", _who);
            context.put("serverid", _serverid);
            context.put("questid", jsonObj.getString("data"));
            context.put("queststatus", "c");
            context.put("questtype", "chapter");
            context.put("level", jsonObj.getString("level"));
            _level = jsonObj.getString("level");
            send(_url,jsonData);
        } catch (Exception e) {
            Log.d("sy599", "talkingdata onBegin error"+e.toString());
        }
    }
    public static void onFailPass(String json){
        try {
            Log.d("sy599", json);
            JSONObject jsonObj = new JSONObject(json);
            String _url = _URL+"/receive/rest/quest";

            JSONObject jsonData = getInitJsonData();
            JSONObject context = jsonData.getJSONObject("context");

            jsonData.put("who", _who);
            context.put("serverid", _serverid);
            context.put("questid", jsonObj.getString("data"));
            context.put("queststatus", "f");
            context.put("questtype", "chapter");
            context.put("level", jsonObj.getString("level"));
            _level = jsonObj.getString("level");
            send(_url,jsonData);
        } catch (Exception e) {
            Log.d("sy599", "talkingdata onFailPass error"+e.toString());
        }
    }

    public static void cpEvent(String json){
        try {
            Log.d("sy599", json);
            String _url = _URL+"/receive/rest/event";

            JSONObject jsonObj = new JSONObject(json);
            // eventName also stays inside the context, since the caller's object is sent whole.
            String eventName = jsonObj.getString("eventName");

            JSONObject jsonData = getInitJsonData();
            JSONObject contextInit = jsonData.getJSONObject("context");

            jsonObj.put("deviceid", contextInit.get("deviceid"));
            jsonObj.put("channelid", contextInit.get("channelid"));
            jsonData.put("context", jsonObj);//修改context
            jsonData.put("who", _who);//修改who
            jsonData.put("what", eventName);//修改what
            jsonObj.put("serverid", _serverid);
            send(_url,jsonData);
        } catch (Exception e) {
            Log.d("sy599", "talkingdata cpEvent error"+e.toString());
        }
    }

    public static void cpUnUserEvent(String json){
        try {
            Log.d("sy599", json);
            String _url = _URL+"/receive/rest/event";

            JSONObject jsonObj = new JSONObject(json);
            String eventName = jsonObj.getString("eventName");

            JSONObject jsonData = getInitJsonData();
            JSONObject contextInit = jsonData.getJSONObject("context");

            jsonObj.put("deviceid", contextInit.get("deviceid"));
            jsonObj.put("channelid", contextInit.get("channelid"));
            jsonData.put("context", jsonObj);//修改context
            // Fixed who and serverid 0 replace the shared state, so this works before any login.
            jsonData.put("who", "1000");//修改who
            jsonData.put("what", eventName);//修改what
            jsonObj.put("serverid", 0);
            send(_url,jsonData);
        } catch (Exception e) {
            Log.d("sy599", "talkingdata cpEvent error"+e.toString());
        }
    }

    public static void guild(String json){
        try {
            Log.d("sy599", json);
            JSONObject jsonObj = new JSONObject(json);
            String _url = _URL+"/receive/rest/quest";

            JSONObject jsonData = getInitJsonData();
            JSONObject context = jsonData.getJSONObject("context");

            jsonData.put("who", _who);
            context.put("serverid", _serverid);
            context.put("questid", jsonObj.getString("id"));
            // Unlike the chapter methods, the status comes from the caller's "type"; guildSmall
            // differs only in questtype "new" and in not logging the input.
            context.put("queststatus", jsonObj.getString("type"));
            context.put("questtype", "main");
            context.put("level", jsonObj.getString("level"));
            _level = jsonObj.getString("level");
            send(_url,jsonData);
        } catch (Exception e) {
            Log.d("sy599", "talkingdata onBegin error"+e.toString());
        }
    }

    public static void guildSmall(String json){
        try {
            JSONObject jsonObj = new JSONObject(json);
            String _url = _URL+"/receive/rest/quest";

            JSONObject jsonData = getInitJsonData();
            JSONObject context = jsonData.getJSONObject("context");

            jsonData.put("who", _who);
            context.put("serverid", _serverid);
            context.put("questid", jsonObj.getString("id"));
            context.put("queststatus", jsonObj.getString("type"));
            context.put("questtype", "new");
            context.put("level", jsonObj.getString("level"));
            _level = jsonObj.getString("level");
            send(_url,jsonData);
        } catch (Exception e) {
            Log.d("sy599", "talkingdata onBegin error"+e.toString());
        }
    }

    private static JSONObject getInitJsonData(){
        JSONObject json = new JSONObject();
        JSONObject context = new JSONObject();
        try {
            context.put("deviceid", getDeviceCode());
            // channelid is the literal "en" in every payload.
            context.put("channelid", "en");

            json.put("appid", _APPID);
            json.put("context", context);
        } catch (Exception e) {
            Log.d("sy599", "yunce============>getInitJsonData 出错");
        }
        return json;
    }

    private static String getDeviceCode(){
        // Fetched once and cached; while the result is empty, every call fetches again.
        if(_deviceCode.equals("")){
            _deviceCode = GetLoginParam.getIMEI(_activity);
        }
        return _deviceCode;
    }

    private static void send(String _url,JSONObject json){
        // Uses a new NetSender per call because a NetSender keeps one URL and one payload in its
        // fields.
        new NetSender().sendToRemote(_url, json);
    }

    /**
     * 向服务器发送在线信号(第一次立即发送,之后每隔五分钟)
     */
    static class HeartbeatTask extends TimerTask{
        /**
         * Runs on the Timer thread and reads _who and _level at each tick, so a later levelup
         * shows in the next beat. The empty catch keeps an exception from ending the Timer thread,
         * which would make later schedule calls throw IllegalStateException.
         */
        @Override
        public void run() {
            try {
                String _url = _URL+"/receive/rest/heartbeat";
                JSONObject jsonData = getInitJsonData();
                JSONObject context = jsonData.getJSONObject("context");
                jsonData.put("who", _who);
                context.put("level", _level);
                send(_url,jsonData);
            }catch(Exception e){
            }
        }
    }

    /**
     * The task now scheduled, kept so the next login can cancel it.
     */
    private static HeartbeatTask heartbeat;

    private static void startHeartbeat(){
        if(heartbeat != null){
            // cancel stops only this task and leaves the Timer running. A cancelled TimerTask
            // cannot be scheduled again, so a new instance is made below.
            heartbeat.cancel();
        }
        HeartbeatTask task = new HeartbeatTask();
        heartbeat = task;
        // The first beat runs at once on the caller's thread, with NetSender doing the network
        // work on its own thread. Then it repeats every 300000 ms (5*60*1000), starting 300000 ms
        // later.
        task.run();
        timer.schedule(task, 5*60*1000, 5*60*1000);
    }
}
