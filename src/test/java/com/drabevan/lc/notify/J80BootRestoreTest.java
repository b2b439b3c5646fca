package com.drabevan.lc.notify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.drabevan.lclib.reminders.LocalNotification;
import com.drabevan.lclib.reminders.LocalNotificationHelper;
import com.dorvovik.StorageManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;

/** J80 boot restore: BOOT_COMPLETED re-arms the stored reminders still ahead and drops the past ones. */
@RunWith(RobolectricTestRunner.class)
public class J80BootRestoreTest {

	@Test
	public void bootReArmsFutureRemindersAndDropsPastOnes() throws Exception {
		long now = System.currentTimeMillis();
		// What the process before the reboot left in its reminder settings.
		StorageManager settings = new StorageManager(LocalNotificationHelper.REMINDER_SETTINGS_FILE);
		settings.setPersistentProperty(LocalNotificationHelper.PROPERTY_PERSISTENT_REMINDERS,
				new JSONArray().put(stored(5, now - 3600000).toJSON()).put(stored(6, now + 3600000).toJSON()).toString(), true);

		Context context = RuntimeEnvironment.getApplication();
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(android.os.Looper.getMainLooper()).idle();

		List<ScheduledAlarm> alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		assertEquals(1, alarms.size());
		assertEquals(now + 3600000, alarms.get(0).getTriggerAtMs());
		assertEquals(6, shadowOf(alarms.get(0).operation).getRequestCode());
		StorageManager after = new StorageManager(LocalNotificationHelper.REMINDER_SETTINGS_FILE);
		after.loadPersistentProperties();
		JSONArray kept = new JSONArray(after.getPersistentProperty(LocalNotificationHelper.PROPERTY_PERSISTENT_REMINDERS));
		assertEquals(1, kept.length());
		assertEquals(6, kept.getJSONObject(0).getInt("requestCode"));
	}

	private static LocalNotification stored(int requestCode, long at) {
		LocalNotification n = new LocalNotification();
		n.setRequestCode(requestCode);
		n.setAlertBody("Reminder " + requestCode);
		n.setSurveyId("42");
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(at);
		n.setFireDate(c);
		return n;
	}
}
