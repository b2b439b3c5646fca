package com.drabevan.lc.hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.dorvovik.Re4ctorActivity;
import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** J90: fitbitlogin() opens Fitbit's OAuth page; the lumisurvey:// redirect back into the app stores the token. */
@RunWith(RobolectricTestRunner.class)
public class J90FitbitLoginTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void oauthRedirectStoresTheToken() throws Exception {
		app = new AppHarness("src/test/resources/hosts/fitbit-login");
		Re4ctorActivity activity = app.start();
		app.show("Link Fitbit");
		app.tap("Link Fitbit");
		assertTrue(AppHarness.waitFor(() -> app.screenText().contains("Log in to Fitbit"), 5000));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString(), browser.getDataString().startsWith("https://www.fitbit.com/oauth2/authorize?response_type=token")
				&& browser.getDataString().contains("redirect_uri=lumisurvey%3A%2F%2Fresponse"));

		// The browser follows the redirect: the system hands the lumisurvey:// link to the app's filter.
		Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("lumisurvey://response#access_token=tok-123&user_id=U1&expires_in=2592000"))
				.addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(Re4ctorActivity.class.getName(), activity.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
		app.controller.newIntent(redirect).pause().resume();
		AppHarness.idle();
		String store = new String(Files.readAllBytes(new File(activity.getDir("FitbitStore", 0), "fitbit_store.json").toPath()));
		assertTrue(store, store.contains("\"access_token\":\"tok-123\"") && store.contains("\"expires_in\":\"2592000\""));
	}
}
