package com.drabevan.lc.survey;

import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J57 survey navigation and logic: a precondition on an earlier answer skips a question. */
@RunWith(RobolectricTestRunner.class)
public class J57NavigationTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void preconditionOnTheFirstAnswerSkipsTheSecondQuestion() throws Exception {
		app = new SurveyApp("src/test/resources/survey/flow");
		app.startAs("bob", "Tea habits");
		app.tap("Tea habits");
		app.show("How many cups of tea a day?");
		app.type("1");
		app.tap("Next");
		app.show("Anything else?");
		assertFalse(app.screenText().contains("Why so much tea?"));
	}
}
