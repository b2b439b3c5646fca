package com.drabevan.lc.answers;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** J37: text, decimal and numeric inputs: min length and range are checked before answering, the decimal filter drops extra decimals. */
@RunWith(RobolectricTestRunner.class)
public class J37TextInputTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void constraintsAreCheckedAndTypedValuesAnswered() throws Exception {
		app = Jobs.start("textinput", "Nickname");
		Jobs.type(app, 0, "Al");
		EditText height = Jobs.field(app, 1);
		for (char c : "1.857".toCharArray()) {
			height.getText().append(c);
		}
		assertEquals("1.85", height.getText().toString());
		Jobs.type(app, 2, "12");
		app.tap("Next");
		assertEquals("Please enter at least 3 characters", ShadowToast.getTextOfLatestToast());
		Jobs.type(app, 0, "Alf");
		app.tap("Next");
		assertEquals("Please enter a value between 0 and 10", ShadowToast.getTextOfLatestToast());
		Jobs.type(app, 2, "3");
		Jobs.type(app, 3, "1234");
		app.tap("Next");
		Map<String, Object> quiz = Jobs.answer(app, "FORM_ANSWER", "sched_text");
		assertEquals("Alf", Jobs.child(quiz, "ti_nick").get("text"));
		assertEquals("1.85", Jobs.child(quiz, "ti_height").get("text"));
		assertEquals(3, Jobs.child(quiz, "ni_kids").get("value"));
		assertEquals("1234", Jobs.child(quiz, "ti_pin").get("text"));
	}
}
