package com.drabevan.lc.answers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** __quizreset (SurveyObject.resetSurvey): the quiz starts again at its first item, and the first run's answers are gone from the upload. */
@RunWith(RobolectricTestRunner.class)
public class QuizResetTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void resetQuizRunsAgainWithoutTheOldAnswers() throws Exception {
		app = Jobs.start("quizreset", "Do you travel?");
		app.tap("Yes");
		app.tap("Next");
		Jobs.waitShown(app, "Where to?");
		Jobs.type(app, 0, "Oslo");
		app.tap("Next");
		Jobs.waitShown(app, "Any comment?");
		app.tap("Start over");
		Jobs.waitShown(app, "Do you travel?");
		app.tap("No");
		app.tap("Next");
		Jobs.waitShown(app, "Any comment?");
		Jobs.type(app, 0, "fine");
		app.tap("Next");
		Map<String, Object> quiz = Jobs.answer(app, "FORM_ANSWER", "sched1");
		assertEquals(2, Jobs.child(Jobs.child(quiz, "q1"), "q1_choice").get("itemId"));
		assertNull(Jobs.child(quiz, "q2_text"));
		assertEquals("fine", Jobs.child(Jobs.child(quiz, "q3"), "q3_text").get("text"));
	}
}
