package com.drabevan.lc.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J64 segmented upload: an upload started offline is sent again when the app connects, and its receipts end it. */
@RunWith(RobolectricTestRunner.class)
public class J64UploadTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void uploadStartedOfflineIsResentOnConnect() throws Exception {
		app = new SurveyApp("src/test/resources/survey/flow");
		app.startAs("dave", "Water habits");
		app.tap("Water habits");
		app.show("How many glasses of water a day?");
		app.type("6");
		app.tap("Next");
		app.show("Saved while offline");
		app.tap("Reconnect");
		app.show("Your answers are uploaded");
		Map<String, Object> answer = app.server.awaitPacket("COMPASS_ANSWER", 1000);
		assertNotNull(answer);
		assertEquals("6", SurveyApp.find(answer, "s1004.q1.n").get("text"));
	}
}
