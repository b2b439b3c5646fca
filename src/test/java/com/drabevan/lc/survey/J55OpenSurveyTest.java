package com.drabevan.lc.survey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J55 open a survey: opening its section loads the resources its resource list names (hook objectAdded). */
@RunWith(RobolectricTestRunner.class)
public class J55OpenSurveyTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void openingTheSurveyRequestsItsListedResources() throws Exception {
		app = new SurveyApp("src/test/resources/survey/flow");
		app.startAs("erin", "Media survey");
		app.tap("Media survey");
		app.show("Did you see the logo?");
		app.awaitRequest("__ls(1005,intro)");
	}
}
