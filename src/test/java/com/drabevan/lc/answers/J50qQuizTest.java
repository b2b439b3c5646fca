package com.drabevan.lc.answers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** J50q: the legacy quiz walks its items with next, previous and a jump on a condition, and uploads its answers at the end. */
@RunWith(RobolectricTestRunner.class)
public class J50qQuizTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void conditionsSkipAnItemAndTheEndUploadsTheAnswers() throws Exception {
		app = Jobs.start("quiz", "Do you travel?");
		app.tap("No");
		app.tap("Next");
		Jobs.waitShown(app, "Any comment?");
		assertFalse(app.screenText().contains("Where to?"));
		app.tap("Previous");
		Jobs.waitShown(app, "Do you travel?");
		app.tap("Yes");
		app.tap("Next");
		Jobs.waitShown(app, "Where to?");
		Jobs.type(app, 0, "Oslo");
		app.tap("Next");
		Jobs.waitShown(app, "Any comment?");
		Jobs.type(app, 0, "fine");
		app.tap("Next");
		Map<String, Object> quiz = Jobs.answer(app, "FORM_ANSWER", "sched1");
		assertEquals(1, Jobs.child(Jobs.child(quiz, "q1"), "q1_choice").get("itemId"));
		assertEquals("Oslo", Jobs.child(Jobs.child(quiz, "q2"), "q2_text").get("text"));
		assertEquals("fine", Jobs.child(Jobs.child(quiz, "q3"), "q3_text").get("text"));
	}
}
