package com.drabevan.lc.sayui;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.drabevan.lc.AppHarness;
import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUILoginViewController;
import com.drabevan.say.ui.controllers.SayUIProfileMenuViewController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J101 (J69): the SayUI profile of a respondent whose samples name no profile fields lists the
 * username alone. (Its own class: the app starts once per test JVM.)
 */
@RunWith(RobolectricTestRunner.class)
public class J101ProfileScreenTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void profileWithoutSampleFieldsListsTheUsername() throws Exception {
		app = new AppHarness("src/test/resources/sayui/account");
		app.start();
		SayUILoginViewController login = Screens.await(SayUILoginViewController.class);
		((EditText) login.rootView.findViewById(R.id.username)).setText("ann@example.org");
		((EditText) login.rootView.findViewById(R.id.password)).setText("ann-pass1");
		login.rootView.findViewById(R.id.login_btn).performClick();
		Screens.await(SayUIProfileMenuViewController.class);
		assertTrue(app.screenText(), AppHarness.waitFor(() -> app.screenText().matches("(?s).*Username\\s+603.*"), 10000));
	}
}
