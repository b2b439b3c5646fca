package com.drabevan.lc.answers;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dorvovik.ReactorController;
import com.dorvovik.Re4ctorActivity;
import com.drabevan.lc.AppHarness;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Helpers for the answer job tests: content under src/test/resources/answers/, screens, decoded answers. */
final class Jobs {

	private Jobs() {
	}

	/** Starts the app against the stand-in serving src/test/resources/answers/area and waits for text. */
	static AppHarness start(String area, String text) throws Exception {
		AppHarness app = new AppHarness("src/test/resources/answers/" + area);
		app.start();
		waitShown(app, text);
		return app;
	}

	/** Waits until the text is shown and the screen has settled (the same text on two checks in a row). */
	static void waitShown(AppHarness app, String text) {
		String[] last = { "" };
		assertTrue("\"" + text + "\" not shown; screen was:\n" + app.screenText(),
				AppHarness.waitFor(() -> {
					String now = app.screenText();
					boolean settled = now.contains(text) && now.equals(last[0]);
					last[0] = now;
					return settled;
				}, 20000));
	}

	/** Exits the app and starts it again in the same process, as after a restart. */
	static void restart(AppHarness app, String text) {
		ReactorController.reactorController.destroyApp();
		AppHarness.idle();
		app.controller = Robolectric.buildActivity(Re4ctorActivity.class).setup();
		waitShown(app, text);
	}

	/**
	 * The answer received with this answerId and packet name, waiting up to 25 s: now and then the
	 * client's socket writer sends a queued answer only on its next 10 s round.
	 */
	static Map<String, Object> answer(AppHarness app, String name, String answerId) {
		long end = System.currentTimeMillis() + 25000;
		do {
			for (Map<String, Object> m : app.server.received()) {
				if (name.equals(m.get("name")) && answerId.equals(m.get("answerId"))) return m;
			}
			AppHarness.waitFor(() -> false, 100);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("no " + name + " " + answerId + " in " + app.server.received());
	}

	/** The nested answer with this answerId, searched depth first. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> child(Map<String, Object> form, String answerId) {
		for (Object o : (List<Object>) form.getOrDefault("answers", List.of())) {
			Map<String, Object> a = (Map<String, Object>) o;
			if (answerId.equals(a.get("answerId"))) return a;
			Map<String, Object> deeper = child(a, answerId);
			if (deeper != null) return deeper;
		}
		return null;
	}

	/** All views on screen that match. */
	static <T extends View> List<T> views(AppHarness app, Class<T> type, Predicate<T> test) {
		List<T> found = new ArrayList<>();
		collect(app.controller.get().getWindow().getDecorView(), type, test, found);
		return found;
	}

	static EditText field(AppHarness app, int index) {
		List<EditText> fields = views(app, EditText.class, e -> true);
		assertTrue("no field " + index + " on:\n" + app.screenText(), fields.size() > index);
		return fields.get(index);
	}

	/** Types into the index-th text field on screen. */
	static void type(AppHarness app, int index, String text) {
		EditText f = field(app, index);
		f.requestFocus();
		f.setText(text);
		AppHarness.idle();
	}

	static String sha256(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static <T extends View> void collect(View v, Class<T> type, Predicate<T> test, List<T> found) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (type.isInstance(v) && test.test(type.cast(v))) found.add(type.cast(v));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, test, found);
		}
	}
}
