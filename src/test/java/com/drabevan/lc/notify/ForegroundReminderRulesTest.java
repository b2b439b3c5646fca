package com.drabevan.lc.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.drabevan.lc.AppHarness;
import com.drabevan.lclib.reminders.LocalNotification;
import com.drabevan.lclib.reminders.LocalNotificationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/** Rule of reminders in the foreground: a fired reminder of type "reminder" brings the app up and shows an in-app dialog instead of a notification. */
@RunWith(RobolectricTestRunner.class)
public class ForegroundReminderRulesTest {

	private AppHarness app;

	@Before
	public void setUp() throws Exception {
		app = new AppHarness("src/test/resources/notify/dialog");
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void reminderInTheForegroundOpensTheReminderDialog() throws Exception {
		app.start();
		app.show("Hello respondent");
		LocalNotification reminder = new LocalNotification();
		reminder.setNotificationType("reminder");
		reminder.setAlertTitle("Diary");
		reminder.setAlertBody("Please answer today's diary");
		reminder.setSurveyId("42");
		Calendar at = Calendar.getInstance();
		at.add(Calendar.HOUR_OF_DAY, 1);
		reminder.setFireDate(at);
		LocalNotificationManager.getInstance().scheduleLocalNotification(reminder);

		shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
		AppHarness.idle();
		assertEquals(0, Push.notifications().size());
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Android pauses the singleTop activity, hands it the new intent and resumes it.
		app.controller.pause().newIntent(started).resume();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Please answer today's diary", shadowOf(dialog).getMessage().toString());
		assertEquals(500, shadowOf((Vibrator) app.controller.get().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}
}
