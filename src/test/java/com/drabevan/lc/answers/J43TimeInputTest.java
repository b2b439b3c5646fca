package com.drabevan.lc.answers;

import static org.junit.Assert.assertEquals;

import android.widget.TimePicker;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** J43: a time input (20, mode 2) in a quiz form: the time set on its picker, kept to the minute interval, is the time answer uploaded. */
@RunWith(RobolectricTestRunner.class)
public class J43TimeInputTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void pickedTimeIsTheTimeAnswer() throws Exception {
		app = Jobs.start("time", "Time of arrival");
		TimePicker time = Jobs.views(app, TimePicker.class, v -> true).get(0);
		time.setCurrentHour(14);
		time.setCurrentMinute(58); // nearest quarter is the next hour's 00
		assertEquals(List.of(15, 0), List.of(time.getCurrentHour(), time.getCurrentMinute()));
		time.setCurrentHour(14);
		time.setCurrentMinute(38);
		app.tap("Next");
		Map<String, Object> quiz = Jobs.answer(app, "FORM_ANSWER", "sched_time");
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis((Long) Jobs.child(quiz, "t_arrival").get("millis"));
		assertEquals(List.of(14, 45), List.of(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
	}
}
