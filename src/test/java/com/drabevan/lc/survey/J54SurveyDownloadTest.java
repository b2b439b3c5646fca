package com.drabevan.lc.survey;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J54 survey download: the survey's section resources are checked with the server and the ones it names downloaded. */
@RunWith(RobolectricTestRunner.class)
public class J54SurveyDownloadTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void resourcesTheServerNamesAreDownloadedBeforeTheSurveyOpens() throws Exception {
		app = new SurveyApp("src/test/resources/survey/flow");
		app.startAs("erin", "Media survey");
		app.awaitRequest("__ls(1005,logo)");
		assertTrue(app.server.received().stream().anyMatch(r -> "compass-survey-resources-check".equals(r.get("binaryType"))));
		app.tap("Media survey");
		app.show("Did you see the logo?");
	}
}
