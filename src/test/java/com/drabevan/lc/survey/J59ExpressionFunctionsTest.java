package com.drabevan.lc.survey;

import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J59 expression functions: round(answer(...)) in a precondition decides whether a question is shown. */
@RunWith(RobolectricTestRunner.class)
public class J59ExpressionFunctionsTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void roundedAnswerSkipsTheSecondQuestion() throws Exception {
		app = new SurveyApp("src/test/resources/survey/flow");
		app.startAs("jon", "Number habits");
		app.tap("Number habits");
		app.show("First question of 1009");
		app.type("2.4");
		app.tap("Next");
		app.show("Third question of 1009");
		assertFalse(app.screenText().contains("Second question of 1009"));
	}
}
