package com.drabevan.lc.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;

import com.drabevan.lc.AppHarness;
import com.drabevan.lclib.LumiCompassLibNotificationList;
import com.drabevan.lclib.reminders.LocalNotificationManager;
import com.drabevan.lclib.reminders.LumiCompassOnAlarmReceiver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** J79 local notifications: a localnotification text box the server runs sets a repeating alarm whose firing shows the reminder. */
@RunWith(RobolectricTestRunner.class)
public class J79LocalNotificationTest {

	private AppHarness app;

	@Before
	public void setUp() throws Exception {
		app = new AppHarness("src/test/resources/notify/j79");
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void serverEventSchedulesReminderThatFiresAsNotification() throws Exception {
		long started = System.currentTimeMillis();
		app.start();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		assertTrue(app.screenText(), AppHarness.waitFor(() -> alarms.peekNextScheduledAlarm() != null, 20000));
		assertTrue(app.screenText().contains("Welcome to the diary study"));

		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(86400000L, alarm.getIntervalMs());
		assertTrue(Math.abs(alarm.getTriggerAtMs() - (started + 3600000)) < 60000);
		assertEquals(LumiCompassOnAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		alarm.operation.send();
		AppHarness.idle();
		Notification shown = Push.notifications().getNotification(shadowOf(alarm.operation).getRequestCode());
		assertEquals("Time to fill in your diary", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Diary", shown.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
		JSONObject row = LumiCompassLibNotificationList.getInstance().getNotificationList().getJSONObject(0);
		assertEquals("reminder_notification", row.getString("type"));

		// a second reminder firing gets its own tap intent, carrying its own reminder
		assertTrue(AppHarness.waitFor(() -> alarms.getScheduledAlarms().size() == 2, 5000));
		ScheduledAlarm second = alarms.getScheduledAlarms().stream().filter(a -> a.operation != alarm.operation).findFirst().get();
		second.operation.send();
		AppHarness.idle();
		Notification water = Push.notifications().getNotification(shadowOf(second.operation).getRequestCode());
		String tapped = shadowOf(water.contentIntent).getSavedIntent().getStringExtra(LocalNotificationManager.EXTRA_NOTIFICATION_JSON);
		assertTrue(tapped, tapped.contains("Time for a glass of water"));
	}
}
