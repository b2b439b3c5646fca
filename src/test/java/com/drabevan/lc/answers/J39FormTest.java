package com.drabevan.lc.answers;

import static org.junit.Assert.assertEquals;

import android.widget.DatePicker;
import android.widget.SeekBar;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** J39: a form's text, numeric, hashed, choice, slider and date items go to the server in one form answer (0x25) on __save. */
@RunWith(RobolectricTestRunner.class)
public class J39FormTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void submitSendsEachItemsAnswer() throws Exception {
		app = Jobs.start("form", "Please fill in the order");
		Jobs.type(app, 0, "Alice");
		Jobs.type(app, 1, "42");
		Jobs.type(app, 2, "pin");
		Jobs.type(app, 3, "1234");
		app.tap("Large");
		Jobs.views(app, SeekBar.class, v -> true).get(0).setProgress(2);
		Jobs.views(app, DatePicker.class, v -> true).get(0).updateDate(2027, Calendar.JANUARY, 15);
		app.tap("Submit");
		Map<String, Object> form = Jobs.answer(app, "FORM_ANSWER", "order");
		assertEquals("Alice", Jobs.child(form, "ti_name").get("text"));
		assertEquals(42, Jobs.child(form, "ni_age").get("value"));
		// sha256("s1" + "pin")
		assertEquals(Jobs.sha256("s1pin"), Jobs.child(form, "ti_code").get("text"));
		// no salt: the text alone is hashed
		assertEquals(Jobs.sha256("1234"), Jobs.child(form, "ti_pin").get("text"));
		assertEquals(2, Jobs.child(form, "ci_size").get("itemId"));
		assertEquals(3, Jobs.child(form, "ni_rooms").get("value"));
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis((Long) Jobs.child(form, "di_day").get("millis"));
		assertEquals(List.of(2027, Calendar.JANUARY, 15), List.of(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)));
	}
}
