package com.drabevan.lc.survey;

import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J60 condition actions: a postcondition's setvar action sets the variable a later precondition reads. */
@RunWith(RobolectricTestRunner.class)
public class J60ConditionActionTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void postconditionSetvarSkipsTheSecondQuestion() throws Exception {
		app = new SurveyApp("src/test/resources/survey/flow");
		app.startAs("ida", "Bread habits");
		app.tap("Bread habits");
		app.show("First question of 1008");
		app.type("1");
		app.tap("Next");
		app.show("Third question of 1008");
		assertFalse(app.screenText().contains("Second question of 1008"));
	}
}
