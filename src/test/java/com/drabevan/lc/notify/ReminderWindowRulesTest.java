package com.drabevan.lc.notify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.drabevan.lclib.reminders.LocalNotificationManager;
import com.drabevan.lclib.reminders.LumiCompassReminderManager;
import com.dorvovik.ReactorSection;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.survey.CompassSurveyObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Rules of survey reminders: the reminder window, the interval hours and singular dates; deactivation cancels them. */
@RunWith(RobolectricTestRunner.class)
public class ReminderWindowRulesTest {

	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));

	@Test
	public void surveyRemindersFireInsideTheirWindowAndStopWhenDeactivated() throws Exception {
		ReactorSection section = new ReactorSection(null, "2");
		// Window: tomorrow 00:00 to the day after 23:59:59. Three times a day between 8 and 20, plus two
		// singular dates, one inside the window and one after it.
		JSONObject reminder = element("reminder", "start_date", date(1, "00:00:00"), "end_date", date(2, "23:59:59"), "text", "Fill in the diary")
				.put("subelements", new JSONArray()
						.put(element("interval", "frequency", "3", "from", "8", "to", "20"))
						.put(element("singular", "date", date(1, "13:30:00")))
						.put(element("singular", "date", date(5, "09:00:00"))));
		CompassSurveyObject survey = new CompassSurveyObject("s42");
		survey.xmlElement = new BinaryXmlElement(element("root", "survey", "42").put("subelements",
				new JSONArray().put(element("survey").put("subelements", new JSONArray().put(reminder)))));

		LumiCompassReminderManager.activateReminders(survey, section, null);

		List<String> times = new ArrayList<>();
		for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
			assertEquals(60000, a.getWindowLengthMs());
			times.add(format(a.getTriggerAtMs()));
		}
		assertEquals(List.of("+1 08:00", "+1 12:00", "+1 13:30", "+1 16:00", "+2 08:00", "+2 12:00", "+2 16:00"), times);

		LumiCompassReminderManager.deactivateReminders("42", section);
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertEquals(0, LocalNotificationManager.getInstance().getScheduledLocalNotifications().size());
	}

	/** A binary-XML element as JSON: {name, attributes, subelements}. */
	static JSONObject element(String name, String... attributes) throws Exception {
		JSONObject attrs = new JSONObject();
		for (int i = 0; i < attributes.length; i += 2) attrs.put(attributes[i], attributes[i + 1]);
		return new JSONObject().put("name", name).put("attributes", attrs).put("subelements", new JSONArray());
	}

	/** "d.M.yyyy HH:mm:ss", the reminders' date format, for today + days at the given time. */
	private static String date(int days, String time) {
		LocalDate d = LocalDate.now().plusDays(days);
		return d.getDayOfMonth() + "." + d.getMonthValue() + "." + d.getYear() + " " + time;
	}

	/** "+days HH:mm" relative to today. */
	private static String format(long millis) {
		LocalDateTime at = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
		return String.format(Locale.ROOT, "+%d %02d:%02d", ChronoUnit.DAYS.between(LocalDate.now(), at.toLocalDate()), at.getHour(), at.getMinute());
	}
}
