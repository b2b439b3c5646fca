package com.drabevan.lc.notify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** Rules of localnotification trigger hours: a fire time before the start hour moves to it, one after the end hour moves to the next day's start hour, one inside stays. */
@RunWith(RobolectricTestRunner.class)
public class TriggerHourRulesTest {

	private final TimeZone zone = TimeZone.getDefault();
	private AppHarness app;

	@Before
	public void setUp() throws Exception {
		app = new AppHarness("src/test/resources/notify/hours");
	}

	@After
	public void tearDown() {
		app.stop();
		TimeZone.setDefault(zone);
	}

	@Test
	public void fireTimesAreMovedIntoTheTriggerHours() throws Exception {
		app.start();
		app.show("In one hour");
		// A zone where it is now 05:xx, so that +1 h, +16 h and +5 h fall before, after and inside 8-20.
		int offset = Math.floorMod(5 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
		ZoneId local = ZoneOffset.ofHours(offset);
		TimeZone.setDefault(TimeZone.getTimeZone(local));

		app.tap("In one hour");
		app.tap("In sixteen hours");
		app.tap("In five hours");

		List<String> times = new ArrayList<>();
		for (ScheduledAlarm a : shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			ZonedDateTime at = Instant.ofEpochMilli(a.getTriggerAtMs()).atZone(local);
			times.add("+" + ChronoUnit.DAYS.between(LocalDate.now(local), at.toLocalDate()) + " " + at.getHour());
		}
		assertEquals(List.of("+0 8", "+1 8", "+0 10"), times);
	}
}
