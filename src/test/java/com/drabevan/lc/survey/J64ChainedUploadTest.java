package com.drabevan.lc.survey;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J64 from an upload's end target: an upload that target starts (of a survey saved earlier) is confirmed and runs its own end target. */
@RunWith(RobolectricTestRunner.class)
public class J64ChainedUploadTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void uploadStartedByAnUploadsEndTargetIsConfirmed() throws Exception {
		app = new SurveyApp("src/test/resources/survey/flow");
		app.startAs("ned", "Milk habits");
		app.tap("Milk habits");
		app.show("How many glasses of milk a day?");
		app.type("2");
		app.tap("Next");
		app.show("Milk answers saved");
		Thread.sleep(1600); // a survey opened within 1.5 s of the last one is taken for a double tap
		app.tap("Go on to cocoa");
		app.show("How many cups of cocoa a day?");
		app.type("1");
		app.tap("Next");
		app.show("All answers are uploaded");
		assertEquals(2, app.server.received().stream().filter(r -> "COMPASS_ANSWER".equals(r.get("name"))).count());
	}
}
