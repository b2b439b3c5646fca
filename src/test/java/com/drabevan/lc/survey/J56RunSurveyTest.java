package com.drabevan.lc.survey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J56 run a Compass survey: a one-time survey already completed is not run again; its pending-upload target shows. */
@RunWith(RobolectricTestRunner.class)
public class J56RunSurveyTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void completedOneTimeSurveyShowsThePendingUploadTarget() throws Exception {
		app = new SurveyApp("src/test/resources/survey/flow");
		app.startAs("hal", "Fruit habits");
		app.tap("Fruit habits");
		app.show("First question of 1007");
		app.tap("Next");
		app.show("Third question of 1007");
		app.tap("Next");
		app.show("Open again");
		Thread.sleep(1600); // the survey list ignores a second open within 1.5 s
		app.tap("Open again");
		app.show("Already answered, waiting for upload");
	}
}
