package com.drabevan.lc.survey;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J71 deep link: a survey link with a token opened by a signed-in user asks the server to assign the survey. */
@RunWith(RobolectricTestRunner.class)
public class J71DeepLinkTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void surveyLinkAssignsTheSurveyToTheSignedInUser() throws Exception {
		app = new SurveyApp("src/test/resources/survey/flow");
		app.startAs("alice", "Coffee habits");
		app.restart(new Intent(Intent.ACTION_VIEW, Uri.parse("lumisurvey://open/survey?sid=1002&token=t1")));
		app.show("Tea habits");
	}
}
