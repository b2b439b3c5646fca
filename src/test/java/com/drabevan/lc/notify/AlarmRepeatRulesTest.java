package com.drabevan.lc.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.drabevan.lc.AppHarness;
import com.drabevan.lclib.reminders.LocalNotification;
import com.drabevan.lclib.reminders.LocalNotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Rules of fired reminder alarms: a one-shot reminder is dropped once fired, a repeating one stays armed. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRepeatRulesTest {

	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));

	@Test
	public void firedOneShotReminderIsDroppedRepeatingOneIsKept() throws Exception {
		LocalNotificationManager manager = LocalNotificationManager.getInstance();
		manager.scheduleLocalNotification(note("once", 0));
		manager.scheduleLocalNotification(note("daily", 24 * 3600 * 1000L));
		assertEquals(86400000L, alarms.getScheduledAlarms().get(1).getIntervalMs());

		for (ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms())) a.operation.send();
		AppHarness.idle();

		assertEquals(2, Push.notifications().size());
		List<LocalNotification> left = manager.getScheduledLocalNotifications();
		assertEquals(1, left.size());
		assertEquals("daily", left.get(0).getAlertBody());
		assertTrue(alarms.getScheduledAlarms().size() == 1 && alarms.getScheduledAlarms().get(0).getIntervalMs() == 86400000L);
	}

	private static LocalNotification note(String body, long repeat) {
		LocalNotification n = new LocalNotification();
		n.setAlwaysShow(true);
		n.setAlertBody(body);
		n.setSurveyId("42");
		n.setRepeatInterval(repeat);
		Calendar at = Calendar.getInstance();
		at.add(Calendar.HOUR_OF_DAY, 1);
		n.setFireDate(at);
		return n;
	}
}
