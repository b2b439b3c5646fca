package com.drabevan.lc.notify;

import static com.drabevan.lc.notify.ReminderWindowRulesTest.element;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.drabevan.lc.AppHarness;
import com.drabevan.lclib.LumiCompassLibPlugin;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.net.ContentObjectPacket;
import com.dorvovik.survey.CompassSurveyObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** Rules of the reminder macros: __lc_activate_reminders(sid) arms the stored reminders of that survey, __lc_deactivate_reminders(sid) cancels them. */
@RunWith(RobolectricTestRunner.class)
public class ReminderMacroRulesTest {

	private AppHarness app;

	@Before
	public void setUp() throws Exception {
		app = new AppHarness("src/test/resources/notify/activate");
		// What a survey download left: the survey list and survey 42's reminders (twice a day, 8-20).
		File lc = LumiCompassLibPlugin.createLCFolder();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(lc, "compass-surveylist.json")))) {
			out.writeUTF("{\"surveys\":[{\"id\":\"42\"}]}");
		}
		CompassSurveyObject survey = new CompassSurveyObject("s42");
		JSONObject reminder = element("reminder", "text", "Diary time")
				.put("subelements", new JSONArray().put(element("interval", "frequency", "2", "from", "8", "to", "20")));
		JSONObject surveyXml = element("survey").put("subelements", new JSONArray().put(reminder));
		survey.xmlElement = new BinaryXmlElement(element("root", "survey", "42").put("subelements", new JSONArray().put(surveyXml)));
		try (FileOutputStream out = new FileOutputStream(new File(lc, "compass-survey-42-reminders.rp"))) {
			new ContentObjectPacket(survey).writePacket(out);
		}
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void activateArmsStoredSurveyRemindersAndDeactivateCancelsThem() throws Exception {
		app.start();
		app.show("Remind me");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));

		app.tap("Remind me");
		// No end date: the earliest 64 occurrences are armed.
		assertEquals(64, alarms.getScheduledAlarms().size());

		app.tap("Stop reminding");
		assertEquals(0, alarms.getScheduledAlarms().size());
	}
}
