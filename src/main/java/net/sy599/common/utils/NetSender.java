/*
 * Posts one JSON payload to a URL on a background thread and retries on failure. sendToRemote
 * stores the request in fields and starts runnable; its reply goes to handler on the main looper,
 * which restarts runnable at most twice while the reply is "error". Each instance therefore serves
 * a single request.
 */
package net.sy599.common.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import org.json.JSONObject;

public class NetSender {
	private String _url;
	private JSONObject _json;
	private int _index = 0;

	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 失败时最多重试两次
			if (msg.getData().getString("value").equals("error") && _index<2) {
				_index++;
				new Thread(runnable).start();
			}else{
				runnable = null;
			}
		};
	};
	
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			NetTool netTool = new NetTool();
			String result = "";
			try {
				Log.d("sy599", ">>>>>"+_url+"?"+_json.toString());
				result = netTool
						.sendPostJsonRequest(_url, _json, "UTF-8");
			} catch (Exception e) {
				Log.d("sy599", e.toString());
				// Both a thrown exception and a reply of exactly "error" lead to a retry.
				result = "error";
			}
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("value", result);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	};
	public void sendToRemote(String url,JSONObject json){
		_url = url;
		_json = json;
		new Thread(runnable).start();
	}
	
}
