package com.drabevan.lc.sayui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.drabevan.lc.AppHarness;
import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIForgotPasswordViewController;
import com.drabevan.say.ui.controllers.SayUILoginViewController;
import com.drabevan.say.ui.controllers.SayUIProfileMenuViewController;
import com.drabevan.say.ui.controllers.SayUISetPasswordViewController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

/**
 * J101 (J69): the SayUI account screens. Forgot password sends the typed user, set password the
 * user the server named and the new password, the login form signs in with it, and the profile
 * lists the samples the server gave the respondent.
 */
@RunWith(RobolectricTestRunner.class)
public class J101AccountScreensTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void forgottenPasswordIsSetAnewAndSignsIn() throws Exception {
		app = new AppHarness("src/test/resources/sayui/account");
		app.start();
		SayUILoginViewController login = Screens.await(SayUILoginViewController.class);
		login.rootView.findViewById(R.id.forgot_pwd).performClick();
		View forgot = Screens.await(SayUIForgotPasswordViewController.class).rootView;
		((EditText) forgot.findViewById(R.id.username)).setText(" Bob@Example.org ");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the button ignores taps in its first 2 s of uptime
		forgot.findViewById(R.id.forgot_password_btn).performClick();
		assertEquals("bob@example.org", text(Screens.answers(app, "forgot_password"), "forgot_password.userid"));

		View set = Screens.await(SayUISetPasswordViewController.class).rootView;
		((EditText) set.findViewById(R.id.password)).setText("n3w-pass");
		((EditText) set.findViewById(R.id.confirmpassword)).setText("n3w-pass");
		// Clearing the password after a match takes the Set button away again.
		((EditText) set.findViewById(R.id.password)).setText("");
		assertFalse(set.findViewById(R.id.set_password_btn).isEnabled());
		((EditText) set.findViewById(R.id.password)).setText("n3w-pass");
		((EditText) set.findViewById(R.id.confirmpassword)).setText("n3w-pass");
		set.findViewById(R.id.set_password_btn).performClick();
		Map<String, Map<String, Object>> s = Screens.answers(app, "set_password");
		assertEquals("bob@example.org", text(s, "set_password.userid"));
		assertEquals("n3w-pass", text(s, "set_password.password"));

		login = Screens.await(SayUILoginViewController.class, login);
		((EditText) login.rootView.findViewById(R.id.username)).setText(" Bob@Example.org ");
		((EditText) login.rootView.findViewById(R.id.password)).setText("n3w-pass");
		login.rootView.findViewById(R.id.login_btn).performClick();
		Map<String, Map<String, Object>> a = Screens.answers(app, "login");
		assertEquals("bob@example.org", text(a, "login.userid"));
		assertEquals("n3w-pass", text(a, "login.password"));
		assertEquals("com.drabevan.lc", text(a, "login.packagename"));
		Screens.await(SayUIProfileMenuViewController.class);
		assertTrue(app.screenText(), AppHarness.waitFor(() -> app.screenText().matches("(?s).*Username\\s+602\\s+E-mail\\s+bob@example.org\\s+City\\s+Graz.*"), 10000));
	}

	private static Object text(Map<String, Map<String, Object>> answers, String id) {
		return answers.get(id).get("text");
	}
}
