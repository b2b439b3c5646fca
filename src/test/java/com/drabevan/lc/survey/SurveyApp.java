package com.drabevan.lc.survey;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.dorvovik.ReactorController;
import com.dorvovik.Re4ctorActivity;
import com.drabevan.lc.AppHarness;

import org.robolectric.Robolectric;
import com.drabevan.lc.R;

import java.util.List;
import java.util.Map;

/** AppHarness with the survey flow's steps: wait for a text, sign in, find an answer in a record. */
public class SurveyApp extends AppHarness {

	public SurveyApp(String content) throws Exception {
		super(content);
		if (System.getProperty("survey.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
	}

	/** Waits until the screen shows text; fails with the screen otherwise. */
	/** Starts the app, signs in and waits for the survey list. */
	public void startAs(String user, String surveyName) {
		start();
		show("Sign in");
		logIn(user, "secret");
		show(surveyName);
	}

	/** Exits the app and starts it again in the same process (the Application object stays). */
	void restart() {
		restart(null);
	}

	/** restart() with the intent the activity is started with (e.g. a link's data). */
	void restart(android.content.Intent intent) {
		ReactorController.reactorController.destroyApp();
		idle();
		controller = Robolectric.buildActivity(Re4ctorActivity.class, intent).setup();
		idle();
	}

	/** Waits until the app has connected to the stand-in n times. */
	void awaitConnections(int n) {
		assertTrue("connections", waitFor(() -> server.received().stream().filter(r -> "CLIENT_INFO".equals(r.get("name"))).count() >= n, 30000));
	}

	/** Waits until the app has asked the stand-in for the resource id. */
	void awaitRequest(String id) {
		assertTrue("no request for " + id, waitFor(() -> server.received().stream().anyMatch(r -> "RESOURCE_REQUEST".equals(r.get("name")) && id.equals(r.get("id"))), 20000));
	}

	void logIn(String user, String password) {
		((EditText) controller.get().findViewById(R.id.username)).setText(user);
		((EditText) controller.get().findViewById(R.id.password)).setText(password);
		controller.get().findViewById(R.id.login_btn).performClick();
		idle();
	}

	/** The answer record (nested in form answers) whose answerId is id, or an empty map. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> find(Map<String, Object> record, String id) {
		if (id.equals(record.get("answerId"))) return record;
		Object answers = record.get("answers");
		if (answers instanceof List) {
			for (Object a : (List<?>) answers) {
				Map<String, Object> f = find((Map<String, Object>) a, id);
				if (!f.isEmpty()) return f;
			}
		}
		return Map.of();
	}
}
