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

/** J91: getfitbitdata() fetches a reading with the stored token; the reading is saved with the survey's answer for upload. */
@RunWith(RobolectricTestRunner.class)
public class J91FitbitDataTest {

	private AppHarness app;
	private FitbitStandIn fitbit;

	@After
	public void tearDown() {
		app.stop();
		fitbit.stop();
	}

	@Test
	public void fitbitReadingIsSavedWithTheSurveyAnswer() throws Exception {
		fitbit = new FitbitStandIn("127.0.0.2", new File("src/test/resources/hosts/fitbit-data"));
		app = new AppHarness(Hosts.contentWith("src/test/resources/hosts/fitbit-data", "FITBIT_API", fitbit.baseUrl()));
		app.start();
		app.show("Start activity survey");
		app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("lumisurvey://response#access_token=tok-123&expires_in=2592000"))).pause().resume();
		app.tap("Start activity survey");
		assertTrue(AppHarness.waitFor(() -> app.screenText().contains("Welcome to the activity survey"), 5000));
		Hosts.tapNext(app);
		assertTrue(AppHarness.waitFor(() -> app.screenText().contains("Your activity is read from Fitbit"), 5000));
		assertTrue(AppHarness.waitFor(() -> fitbit.requests().contains("GET /1/user/-/activities/date/today.json tok-123"), 5000));
		AppHarness.waitFor(() -> false, 2100); // the Next button ignores a second tap within 2 s
		Hosts.tapNext(app);
		assertTrue(AppHarness.waitFor(() -> Hosts.savedAnswers(app).contains("activity"), 5000));
		String answers = Hosts.savedAnswers(app);
		assertTrue(answers, answers.contains("\"steps\":8642"));
	}
}
