package com.drabevan.lc.hosts;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.drabevan.lc.AppHarness;
import com.drabevan.stub.FitbitStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Fitbit error rules (J91): a 401 stores the API's errors, a 429 stores the rate-limit error; both go into Fitbit_Errors. */
@RunWith(RobolectricTestRunner.class)
public class FitbitErrorRulesTest {

	private static final String STEPS = "GET /1/user/-/activities/date/today.json ", SLEEP = "GET /1/user/-/sleep/date/today.json ",
			HEART = "GET /1/user/-/activities/heart/date/today.json ";

	private AppHarness app;
	private FitbitStandIn fitbit;

	@After
	public void tearDown() {
		app.stop();
		fitbit.stop();
	}

	@Test
	public void unauthorisedAndRateLimitedRequestsAreSavedAsErrors() throws Exception {
		fitbit = new FitbitStandIn("127.0.0.2", new File("src/test/resources/hosts/fitbit-errors"));
		app = new AppHarness(Hosts.contentWith("src/test/resources/hosts/fitbit-errors", "FITBIT_API", fitbit.baseUrl()));
		app.start();
		app.show("Start health survey");
		login("tok-old");
		app.tap("Start health survey");
		assertTrue(AppHarness.waitFor(() -> app.screenText().contains("Welcome to the health survey"), 5000));
		Hosts.tapNext(app);
		assertTrue(AppHarness.waitFor(() -> fitbit.requests().contains(STEPS + "tok-old"), 5000));
		login("tok-new");
		AppHarness.waitFor(() -> false, 2100); // the Next button ignores a second tap within 2 s
		Hosts.tapNext(app);
		assertTrue(AppHarness.waitFor(() -> fitbit.requests().contains(SLEEP + "tok-new") && fitbit.requests().contains(HEART + "tok-new"), 5000));
		AppHarness.waitFor(() -> false, 2100);
		Hosts.tapNext(app);
		assertTrue(AppHarness.waitFor(() -> Hosts.savedAnswers(app).contains("Fitbit_Errors"), 5000));
		String saved = Hosts.savedAnswers(app);
		assertTrue(saved, saved.contains("\"steps\":[{\"errorType\":\"invalid_token\""));
		assertTrue(saved, saved.matches("(?s).*\"(sleep|heart)\":\\[\\{\"message\":\"Hourly API rate limit reached.\"\\}\\].*"));
		assertTrue(saved, saved.contains("totalMinutesAsleep") || saved.contains("restingHeartRate"));
	}

	private void login(String token) {
		app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("lumisurvey://response#access_token=" + token + "&expires_in=2592000"))).pause().resume();
		AppHarness.idle();
	}
}
