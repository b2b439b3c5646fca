package com.drabevan.lc.survey;

import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J66 global variables: a global set by setglobal in one run is read by global() in the next run. */
@RunWith(RobolectricTestRunner.class)
public class J66GlobalVariablesTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void globalSetInOneRunSkipsTheQuestionInTheNext() throws Exception {
		app = new SurveyApp("src/test/resources/survey/flow");
		app.startAs("kim", "Pet diary");
		app.tap("Pet diary");
		app.show("Which pet do you have?");
		app.type("cat");
		app.tap("Next");
		app.show("How is your pet today?");
		app.tap("Next");
		app.show("Open again");
		Thread.sleep(1600); // the survey list ignores a second open within 1.5 s
		app.tap("Open again");
		app.show("How is your pet today?");
		assertFalse(app.screenText().contains("Which pet do you have?"));
	}
}
