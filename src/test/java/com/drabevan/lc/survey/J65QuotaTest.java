package com.drabevan.lc.survey;

import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J65 quotas: the quota the stand-in sends for the survey makes isoverquota skip a question. */
@RunWith(RobolectricTestRunner.class)
public class J65QuotaTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void overQuotaChoiceSkipsTheQuestionBehindIt() throws Exception {
		app = new SurveyApp("src/test/resources/survey/flow");
		app.startAs("carol", "Juice habits");
		app.tap("Juice habits");
		app.show("Which juice?");
		app.tap("Orange");
		app.tap("Next");
		app.show("Last words?");
		assertFalse(app.screenText().contains("Tell us more about orange juice"));
	}
}
