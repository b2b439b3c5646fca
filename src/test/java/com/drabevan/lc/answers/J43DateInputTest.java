package com.drabevan.lc.answers;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TimePicker;

import com.dorvovik.ui.view.CalendarView;
import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Map;

/** J43: date inputs (20) as quiz items: the calendar day tapped in the next month is the date answer uploaded; the time picker keeps to its minute interval. */
@RunWith(RobolectricTestRunner.class)
public class J43DateInputTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void tappedDayIsTheDateAnswer() throws Exception {
		app = Jobs.start("date", "Day of your visit");
		Jobs.views(app, android.widget.Button.class, b -> "  >  ".contentEquals(b.getText())).get(1).performClick();
		CalendarView cal = Jobs.views(app, CalendarView.class, v -> true).get(0);
		// Robolectric's fonts have no height, so the calendar measures a few pixels high: give it a phone's size.
		cal.layout(0, 0, 280, 210);
		cal.draw(new Canvas(Bitmap.createBitmap(280, 210, Bitmap.Config.ARGB_8888)));
		int cell = 15 - cal.getDayOfMonthStartIndex();
		float w = (cal.getWidth() - cal.getPaddingLeft() - cal.getPaddingRight()) / 7;
		float h = (cal.getHeight() - cal.getPaddingTop() - cal.getPaddingBottom()) / 7;
		float x = cal.getPaddingLeft() + (cell % 7 + 0.5f) * w, y = cal.getPaddingTop() + (cell / 7 + 1.5f) * h;
		long t = SystemClock.uptimeMillis();
		cal.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		cal.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		app.tap("Next");
		Jobs.waitShown(app, "Time of arrival");
		TimePicker time = Jobs.views(app, TimePicker.class, v -> true).get(0);
		assertEquals(9, (int) time.getCurrentHour());
		time.setCurrentMinute(38);
		assertEquals(45, (int) time.getCurrentMinute());
		app.tap("Next");
		Map<String, Object> quiz = Jobs.answer(app, "FORM_ANSWER", "sched_date");
		Calendar want = Calendar.getInstance();
		want.add(Calendar.MONTH, 1);
		want.set(want.get(Calendar.YEAR), want.get(Calendar.MONTH), 15, 0, 0, 0);
		want.set(Calendar.MILLISECOND, 0);
		assertEquals(want.getTimeInMillis(), Jobs.child(quiz, "d_visit").get("millis"));
	}
}
