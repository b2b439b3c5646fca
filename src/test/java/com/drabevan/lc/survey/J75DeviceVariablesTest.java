package com.drabevan.lc.survey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J75 identifier variables: $user_id in a menu item label shows the saved respondent id. */
@RunWith(RobolectricTestRunner.class)
public class J75DeviceVariablesTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void userIdVariableShowsTheSavedRespondent() throws Exception {
		app = new SurveyApp("src/test/resources/survey/flow");
		app.startAs("alice", "Coffee habits");
		app.show("Respondent 501");
	}
}
