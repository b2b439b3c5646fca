package com.drabevan.lc.sayui;

import com.dorvovik.ReactorController;
import com.dorvovik.ui.UserInterface;
import com.drabevan.lc.AppHarness;
import com.drabevan.say.ui.R;
import com.drabevan.say.ui.SayUIRe4ctorViewController;
import com.drabevan.say.ui.controllers.SayUIViewController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Test helpers for the SayUI jobs: the screen on top, its Next button, the stand-in's decoded answers. */
final class Screens {

	private Screens() {
	}

	/** The SayUI screen the factory built for the content on top, or null. */
	static SayUIViewController current() {
		UserInterface ui = ReactorController.reactorController.getCurrentUI();
		return ui instanceof SayUIRe4ctorViewController ? ((SayUIRe4ctorViewController) ui).viewController : null;
	}

	private static SayUIViewController lastTapped;

	/** Waits until the factory's screen on top is of this class; returns it. */
	static <T extends SayUIViewController> T await(Class<T> type) {
		return await(type, null);
	}

	/** Waits until a screen of this class other than previous is on top; returns it. */
	static <T extends SayUIViewController> T await(Class<T> type, SayUIViewController previous) {
		if (!AppHarness.waitFor(() -> type.isInstance(current()) && current() != previous, 10000)) {
			throw new AssertionError("expected " + type.getSimpleName() + ", on top: " + current());
		}
		return type.cast(current());
	}

	/** Taps the question's Next button as a user would (a user's second tap on it comes after its 2 s guard). */
	static void next(SayUIViewController screen) {
		if (screen == lastTapped) {
			try {
				Thread.sleep(2100);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		lastTapped = screen;
		screen.rootView.findViewById(R.id.fab).performClick();
		AppHarness.idle();
	}

	/**
	 * The drawer row of the home screen that shows this label. The drawer slides in frame by frame,
	 * which nothing draws here, so the row is taken from its list where the user would tap it.
	 */
	static android.view.View drawerItem(SayUIViewController home, String label) {
		home.rootView.findViewById(R.id.menuButton).performClick();
		android.widget.ListView list = home.rootView.findViewById(R.id.menuList);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (label.equals(((org.json.JSONObject) list.getAdapter().getItem(i)).optString("itemTitle"))) return list.getChildAt(i);
		}
		throw new AssertionError("no drawer item " + label);
	}

	/** The first view of this class under v. */
	static <T> T find(android.view.View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				T f = find(((android.view.ViewGroup) v).getChildAt(i), type);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** The texts of the parts of a decoded form answer, in order. */
	@SuppressWarnings("unchecked")
	static String texts(Map<String, Object> form) {
		List<Object> r = new java.util.ArrayList<>();
		for (Object m : (List<Object>) form.get("answers")) r.add(((Map<String, Object>) m).get("text"));
		return r.toString();
	}

	/** The answers inside the first decoded form answer (a survey's uploaded one, or a plain one), by answer id. */
	@SuppressWarnings("unchecked")
	static Map<String, Map<String, Object>> answers(AppHarness app) throws InterruptedException {
		Map<String, Object> form = null;
		long end = System.currentTimeMillis() + 15000;
		while (form == null && System.currentTimeMillis() < end) {
			AppHarness.waitFor(() -> true, 50);
			form = app.server.awaitPacket("COMPASS_ANSWER", 50);
			if (form == null) form = app.server.awaitPacket("FORM_ANSWER", 1);
		}
		if (form == null) throw new AssertionError("no answer reached the stand-in: " + app.server.received());
		return byId(form);
	}

	/** The answers of the decoded form answer with this answer id, by answer id. */
	@SuppressWarnings("unchecked")
	static Map<String, Map<String, Object>> answers(AppHarness app, String formId) {
		Object[] form = new Object[1];
		if (!AppHarness.waitFor(() -> (form[0] = app.server.received().stream()
				.filter(m -> formId.equals(m.get("answerId"))).findFirst().orElse(null)) != null, 15000)) {
			throw new AssertionError("no answer " + formId + " reached the stand-in: " + app.server.received());
		}
		return byId((Map<String, Object>) form[0]);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Map<String, Object>> byId(Map<String, Object> form) {
		Map<String, Map<String, Object>> r = new HashMap<>();
		for (Object a : (List<Object>) form.get("answers")) {
			Map<String, Object> m = (Map<String, Object>) a;
			r.put((String) m.get("answerId"), m);
		}
		return r;
	}
}
