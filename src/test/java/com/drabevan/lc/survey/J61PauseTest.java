package com.drabevan.lc.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J61 pause: __userpause saves the entry as paused and runs the survey's paused-target. */
@RunWith(RobolectricTestRunner.class)
public class J61PauseTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void pauseSavesAPausedEntryAndRunsThePauseTarget() throws Exception {
		app = new SurveyApp("src/test/resources/survey/flow");
		app.startAs("gus", "Sleep diary");
		app.tap("Sleep diary");
		app.show("How many hours did you sleep?");
		app.type("7");
		app.tap("Pause");
		app.show("Paused, answers so far are sent");
		Map<String, Object> answer = app.server.awaitPacket("COMPASS_ANSWER", 25000);
		assertNotNull(answer);
		assertEquals("paused", SurveyApp.find(answer, "EntryType").get("text"));
		assertEquals("7", SurveyApp.find(answer, "s1006.q1.n").get("text"));
	}
}
