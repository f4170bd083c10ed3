/*
 * Handles a scheduled alarm by posting a notification and scheduling the next alarm. It first
 * reads a "push" value from Cocos2dx local storage and stops if the value is "no". Otherwise it
 * builds a notification from the intent extras that opens the given package's launch activity. It
 * sets the content view's internal icon by reflection. While index is below 10, it asks
 * AlarmSender for the next alarm. Any exception shows a toast naming the last step reached.
 */
package net.sy599.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dorbebex.hero.R;

import java.lang.reflect.Field;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	String step="get data start\uff01";
    	try{
    		
    		Cocos2dxLocalStorage.init(context, "jsb.sqlite", "data");
    		// Concatenating with "" turns a null result into the string "null", so a missing value
    		// doesn't throw at equals.
    		String val = "" + Cocos2dxLocalStorage.getItem("push");
    		Cocos2dxLocalStorage.destory();
    		if(val.equals("no"))
    		  return;
    		
    		int id=intent.getIntExtra("id", 0);
        	String title=intent.getStringExtra("title");
        	String msg=intent.getStringExtra("msg");
        	String appPackage=intent.getStringExtra("appPackage");
        	int index=intent.getIntExtra("index", 0);
        	
    		step="get all data\uff01"+msg;
    		
        	NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        	Notification notify = new Notification(R.drawable.cast_ic_notification_1, msg, System.currentTimeMillis());
        	notify.defaults = Notification.DEFAULT_SOUND;
        	//设置图标
        	notify.icon=R.drawable.push_icon;
        	//点击处理事件
        	Intent getIntent = context.getPackageManager()
                    .getLaunchIntentForPackage(
                    		appPackage);
        	// getLaunchIntentForPackage returns null for an unknown package, so this line would
        	// throw and only the toast appears.
        	getIntent.putExtra("startupFlag", "notification");
        	PendingIntent pi = PendingIntent.getActivity(context, 0, getIntent, 0);
        	notify.setLatestEventInfo(context, title, msg, pi);
        	
        	// The framework's internal icon id is found by reflection. If that lookup throws,
        	// control jumps to the toast and no further alarm is scheduled.
        	Field iconField = Class.forName("com.android.internal.R$id").getField("icon");

        	iconField.setAccessible(true);
        	int iconId = iconField.getInt(null);
        	if (notify.contentView != null) {
        	     notify.contentView.setImageViewResource(iconId, R.drawable.icon);
        	}
        	
        	step="start tongzhi\uff01";
        	nm.notify(id, notify);
        	
        	// Each alarm schedules the next with index+1, so the chain stops after the alarm
        	// carrying index 10. Later alarms use PushManager's fixed id and message, not this
        	// intent's extras.
        	if(index<10){
        		index=index+1;
        		Long time=PushManager.getTargetTime(index);
        		AlarmSender.getInstance().send(context, PushManager.id, time,context.getResources().getString(R.string.app_name),PushManager.msg,index);
        	}
    	}catch(Exception e){
    		 Toast.makeText(context, step, Toast.LENGTH_SHORT).show();
    	}

    }
	

}
