package com.drabevan.lc.hosts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvovik.survey.SurveyInstance;
import com.drabevan.fitbitlib.FitbitStore;
import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Fitbit token rules (J91): isaccesstokenvalid() holds for expires_in seconds after the grant, less an hour, and only while the token checked valid. */
@RunWith(RobolectricTestRunner.class)
public class FitbitTokenRulesTest {

	private static final long HOUR = 3_600_000L, DAY = 24 * HOUR;

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void tokenExpiresAfterItsLifetimeLessAnHour() throws Exception {
		app = new AppHarness("src/test/resources/hosts/fitbit-token");
		app.start();
		app.show("Start token survey");
		app.tap("Start token survey");
		assertTrue(AppHarness.waitFor(() -> app.screenText().contains("Token check"), 5000));
		SurveyInstance survey = Hosts.survey();
		FitbitStore store = FitbitStore.getInstance();
		store.addAttribute("expires_in", "2592000"); // 30 days
		store.storeAccessTokenValidation(true);
		store.addAttribute("access_token_granted", String.valueOf(System.currentTimeMillis() - 2 * HOUR));
		assertTrue(survey.evaluateCondition("isaccesstokenvalid()"));
		store.addAttribute("access_token_granted", String.valueOf(System.currentTimeMillis() - 30 * DAY + 2 * HOUR));
		assertTrue(survey.evaluateCondition("isaccesstokenvalid()"));
		store.addAttribute("access_token_granted", String.valueOf(System.currentTimeMillis() - 30 * DAY + HOUR / 2));
		assertFalse(survey.evaluateCondition("isaccesstokenvalid()"));
		store.addAttribute("access_token_granted", String.valueOf(System.currentTimeMillis() - 2 * HOUR));
		store.storeAccessTokenValidation(false);
		assertFalse(survey.evaluateCondition("isaccesstokenvalid()"));
	}
}
