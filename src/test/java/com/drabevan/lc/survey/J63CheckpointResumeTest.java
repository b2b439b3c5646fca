package com.drabevan.lc.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J63 checkpoint and resume: a survey left at its second question resumes there after an app restart. */
@RunWith(RobolectricTestRunner.class)
public class J63CheckpointResumeTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void surveyResumesAtTheQuestionItWasLeftAfterARestart() throws Exception {
		app = new SurveyApp("src/test/resources/survey/flow");
		app.startAs("alice", "Coffee habits");
		app.tap("Coffee habits");
		app.show("How many cups of coffee a day?");
		app.type("4");
		app.tap("Next");
		app.show("Espresso");
		app.restart();
		app.awaitConnections(2);
		app.show("Coffee habits");
		app.tap("Coffee habits");
		app.show("Espresso");
		app.tap("Latte");
		app.tap("Next");
		Map<String, Object> answer = app.server.awaitPacket("COMPASS_ANSWER", 20000);
		assertNotNull(answer);
		assertEquals("4", SurveyApp.find(answer, "s1001.q1.n").get("text"));
		assertEquals(3, SurveyApp.find(answer, "s1001.q2.c").get("itemId"));
	}
}
