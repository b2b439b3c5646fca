package com.drabevan.lc.survey;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J69 login: the login form answer carries the typed user and password; a refused login shows the refusal. */
@RunWith(RobolectricTestRunner.class)
public class J69LoginTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void wrongPasswordIsSentAndRefused() throws Exception {
		app = new SurveyApp("src/test/resources/survey/flow");
		app.start();
		app.show("Sign in");
		app.logIn("Alice ", "guess");
		app.show("Wrong user or password");
		Map<String, Object> form = app.server.awaitPacket("FORM_ANSWER", 25000);
		assertEquals("login", form.get("answerId"));
		assertEquals("alice", SurveyApp.find(form, "login.userid").get("text"));
		assertEquals("guess", SurveyApp.find(form, "login.password").get("text"));
	}
}
