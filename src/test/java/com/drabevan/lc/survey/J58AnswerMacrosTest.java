package com.drabevan.lc.survey;

import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J58 answer macros: __setvar in a question's command sets the variable a later precondition reads. */
@RunWith(RobolectricTestRunner.class)
public class J58AnswerMacrosTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void variableSetByTheCommandSkipsTheSecondQuestion() throws Exception {
		app = new SurveyApp("src/test/resources/survey/flow");
		app.startAs("hal", "Fruit habits");
		app.tap("Fruit habits");
		app.show("First question of 1007");
		app.type("1");
		app.tap("Next");
		app.show("Third question of 1007");
		assertFalse(app.screenText().contains("Second question of 1007"));
	}
}
