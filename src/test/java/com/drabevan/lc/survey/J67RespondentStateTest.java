package com.drabevan.lc.survey;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J67 respondent state upload: __lc_upload_respondent_state sends the state as respondent_state_packet. */
@RunWith(RobolectricTestRunner.class)
public class J67RespondentStateTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void menuItemSendsTheRespondentState() throws Exception {
		app = new SurveyApp("src/test/resources/survey/flow");
		app.startAs("alice", "Coffee habits");
		app.tap("Send my state");
		assertTrue(SurveyApp.waitFor(() -> app.server.received().stream()
				.anyMatch(r -> "respondent_state_packet".equals(r.get("binaryType"))), 10000));
	}
}
