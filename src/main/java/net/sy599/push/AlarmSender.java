/*
 * Through one shared instance, schedules and cancels a wake-up alarm that broadcasts a notice's
 * id, title, message, index and package to AlarmReceiver.
 */
package net.sy599.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Sets and cancels the push alarm that broadcasts to AlarmReceiver.
 */
public class AlarmSender {
	private static final AlarmSender instance = new AlarmSender();

	public static AlarmSender getInstance() {
		return instance;
	}

	public void send(Context context, int id, Long time, String title, String msg, int index) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("id", id);
		intent.putExtra("title", title);
		intent.putExtra("msg", msg);
		intent.putExtra("appPackage", context.getPackageName());
		intent.putExtra("index", index);
		// The time is wall-clock milliseconds since the epoch; a null Long throws on unboxing.
		alarmManager(context).set(AlarmManager.RTC_WAKEUP, time, pendingIntent(context, id, intent));
	}

	public void cancel(Context context, int id) {
		alarmManager(context).cancel(pendingIntent(context, id, new Intent(context, AlarmReceiver.class)));
	}

	private static AlarmManager alarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	private static PendingIntent pendingIntent(Context context, int id, Intent intent) {
		// The id is the request code, so a new alarm with the same id replaces the earlier one's
		// extras, and cancel finds it without extras because extras are not compared.
		return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
