package com.drabevan.lc.survey;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J76 reset and logout: __lc_resetapp wipes the user's survey data; signing out returns to the sign-in form. */
@RunWith(RobolectricTestRunner.class)
public class J76ResetTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void signOutForgetsTheUserAndShowsSignIn() throws Exception {
		app = new SurveyApp("src/test/resources/survey/flow");
		app.startAs("alice", "Coffee habits");
		File list = new File(RuntimeEnvironment.getApplication().getDir("lumicompass", 0), "compass-surveylist.json");
		assertTrue(list.exists());
		app.tap("Sign out");
		app.show("Sign in");
		assertFalse(list.exists());
	}
}
