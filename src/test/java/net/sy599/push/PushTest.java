/*
 * Checks the push reminders against Robolectric's shadow alarm and notification managers. addPush
 * must schedule one alarm to AlarmReceiver with index 0, and cancelPush must remove it. A saved
 * alarm intent is then replayed by calling onReceive directly. The receiver must post the
 * notification and schedule the next index, except at index 10 or when the stored push setting is
 * no.
 */
package net.sy599.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppTestBase;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends AppTestBase {
	private AppActivity app;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notifications;

	/**
	 * JUnit runs the base class's startServer first, so the local analytics server is up when the
	 * activity launches.
	 */
	@Before
	public void startGame() {
		app = launch();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private Intent alarmIntent() {
		// Reads the intent inside the earliest alarm's PendingIntent; with no alarm scheduled,
		// peekNextScheduledAlarm gives null and this throws.
		return shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
	}

	@Test
	public void addPushSetsOneAlarmFromNineToNineAndCancelRemovesIt() {
		long now = System.currentTimeMillis();
		PushManager.addPush(app);
		assertEquals(1, alarms.getScheduledAlarms().size());
		Date at = new Date(alarms.peekNextScheduledAlarm().getTriggerAtMs());
		// One second of slack allows for time passing between reading now and the alarm being
		// scheduled.
		assertTrue(at + " is 12 hours on", at.getTime() >= now + PushManager.halfDayMilliseconds - 1000);
		assertTrue(at + " is from 9:00 to 21:59", at.getHours() >= 9 && at.getHours() <= 21);
		Intent intent = alarmIntent();
		assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
		assertEquals(0, intent.getIntExtra("index", -1));

		PushManager.cancelPush(app);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void alarmPostsTheNotificationAndSetsTheNext() {
		PushManager.addPush(app);
		Intent intent = alarmIntent();
		// Cancelling first means the alarm read at the end can only be one the receiver set, which
		// is expected to carry index 1.
		PushManager.cancelPush(app);
		new AlarmReceiver().onReceive(app, intent);

		Notification notification = notifications.getNotification(PushManager.id);
		assertEquals(PushManager.msg, notification.tickerText.toString());
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(AppActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(1, alarmIntent().getIntExtra("index", -1));
	}

	@Test
	public void tenthAlarmSetsNoNextAndPushOffPostsNothing() {
		PushManager.addPush(app);
		Intent intent = alarmIntent().putExtra("index", 10);
		PushManager.cancelPush(app);
		new AlarmReceiver().onReceive(app, intent);
		assertEquals(1, notifications.size());
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		Cocos2dxLocalStorage.init(app, "jsb.sqlite", "data");
		Cocos2dxLocalStorage.setItem("push", "no");
		Cocos2dxLocalStorage.destory();
		// Index 0 would otherwise set a next alarm, so the empty schedule shows the push setting
		// stops the chain too.
		new AlarmReceiver().onReceive(app, intent.putExtra("index", 0));
		assertNull(notifications.getNotification(PushManager.id));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
