package com.drabevan.lc.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The whole survey flow (J69, J70, J53, J54, J55, J56, J57, J62, J64): log in, list, answer, upload. */
@RunWith(RobolectricTestRunner.class)
public class SurveyFlowTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void logInAnswerASurveyAndTheStandInHoldsTheUploadedAnswer() throws Exception {
		app = new SurveyApp("src/test/resources/survey/flow");
		app.start();
		app.show("Sign in");
		app.logIn("alice", "secret");
		app.show("Coffee habits");
		app.tap("Coffee habits");
		app.show("How many cups of coffee a day?");
		app.type("3");
		app.tap("Next");
		app.show("Espresso");
		app.tap("Filter");
		app.tap("Next");
		app.show("Thank you, your answers are sent");
		Map<String, Object> answer = app.server.awaitPacket("COMPASS_ANSWER", 25000);
		assertNotNull(answer);
		assertEquals("3", SurveyApp.find(answer, "s1001.q1.n").get("text"));
		assertEquals(2, SurveyApp.find(answer, "s1001.q2.c").get("itemId"));
	}
}
