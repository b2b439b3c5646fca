package com.drabevan.lc.sayui;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.drabevan.lc.AppHarness;
import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUILoginViewController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** J101: the SayUI account screens; the login form signs the user in with what was typed. */
@RunWith(RobolectricTestRunner.class)
public class J101AccountScreensTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void loginSendsTheTypedCredentials() throws Exception {
		app = new AppHarness("src/test/resources/sayui/account");
		app.start();
		SayUILoginViewController login = Screens.await(SayUILoginViewController.class);
		((EditText) login.rootView.findViewById(R.id.username)).setText(" Alice@Example.org ");
		((EditText) login.rootView.findViewById(R.id.password)).setText("s3cret");
		login.rootView.findViewById(R.id.login_btn).performClick();

		Map<String, Map<String, Object>> a = Screens.answers(app);
		assertEquals("alice@example.org", a.get("login.userid").get("text"));
		assertEquals("s3cret", a.get("login.password").get("text"));
		assertEquals("com.drabevan.lc", a.get("login.packagename").get("text"));
	}
}
