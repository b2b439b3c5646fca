package com.drabevan.lc;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.dorvovik.ReactorController;
import com.dorvovik.Re4ctorActivity;
import com.drabevan.stub.Re4ctorStubServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as its host would, against the stand-in content server: the server runs in-process,
 * the app's config is pointed at it before the activity starts, and the main looper is run while
 * waiting for what the app shows.
 */
public class AppHarness {

	public final Re4ctorStubServer server;
	public ActivityController<Re4ctorActivity> controller;

	/** Without a server of its own: start(entrance, gateway) points the app at one that runs. */
	public AppHarness() {
		server = null;
	}

	public AppHarness(String content) throws Exception {
		File data = Files.createTempDirectory("stub-data").toFile();
		server = new Re4ctorStubServer("127.0.0.2", 0, 0, new File(content), data);
		server.start();
	}

	public Re4ctorActivity start() {
		return start(server.entranceUrl(), server.gatewayUrl());
	}

	public Re4ctorActivity start(String entrance, String gateway) {
		// Android creates the manifest's providers at process start; Robolectric leaves that to the host.
		Robolectric.setupContentProvider(InitializationProvider.class, "com.drabevan.lc.androidx-startup");
		LumiCompassApplication.lumiCompassConfig.setEntranceURL(entrance);
		LumiCompassApplication.lumiCompassConfig.setGatewayURL(gateway);
		controller = Robolectric.buildActivity(Re4ctorActivity.class).setup();
		return controller.get();
	}

	/** Exits the app the way __exit does, so that no thread of this run outlives it, then stops the server. */
	public void stop() {
		if (controller != null && ReactorController.reactorController != null) {
			ReactorController.reactorController.destroyApp();
			idle();
		}
		if (server != null) {
			server.stop();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; false when the time runs out. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** The visible text of the activity's window, one line per text view. */
	public String screenText() {
		StringBuilder sb = new StringBuilder();
		collectText(controller.get().getWindow().getDecorView(), sb);
		return sb.toString();
	}

	/** Waits up to 20 s for this text on the screen; fails, printing the screen, if it does not come. */
	public void show(String text) {
		if (!waitFor(() -> screenText().contains(text), 20000)) throw new AssertionError("\"" + text + "\" not on screen:\n" + screenText());
	}

	/** Taps the view that shows this text, hint or content description (or its nearest clickable parent); a tapped text field takes the next type(). */
	public void tap(String text) {
		View root = controller.get().getWindow().getDecorView();
		View view = findByText(root, text, false);
		if (view == null) {
			view = findByText(root, text, true);
		}
		if (view == null) {
			throw new AssertionError("no view shows \"" + text + "\" on:\n" + screenText());
		}
		if (view instanceof EditText) {
			view.requestFocus();
		}
		while (!view.isClickable() && view.getParent() instanceof View) {
			if (view.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) view.getParent();
				int position = list.getPositionForView(view);
				list.performItemClick(view, position, list.getItemIdAtPosition(position));
				idle();
				return;
			}
			view = (View) view.getParent();
		}
		view.performClick();
		idle();
	}

	/** Types into the first text field on screen, or the focused one. */
	public void type(String text) {
		View root = controller.get().getWindow().getDecorView();
		View focused = root.findFocus();
		EditText field = focused instanceof EditText ? (EditText) focused : firstEditText(root);
		if (field == null) {
			throw new AssertionError("no text field on:\n" + screenText());
		}
		field.setText(text);
		idle();
	}

	/** The hardware back key. */
	public void back() {
		Re4ctorActivity activity = controller.get();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** Draws the window into a PNG file. */
	public void savePng(File file) throws Exception {
		View root = controller.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The first view showing this text, or with labels, this hint or content description. */
	private static View findByText(View view, String text, boolean labels) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
				|| labels && (view instanceof TextView && shows(text, ((TextView) view).getHint()) || shows(text, view.getContentDescription()))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findByText(group.getChildAt(i), text, labels);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static boolean shows(String text, CharSequence s) {
		return s != null && text.contentEquals(s);
	}

	private static EditText firstEditText(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				EditText found = firstEditText(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void collectText(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				sb.append(text).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectText(group.getChildAt(i), sb);
			}
		}
	}
}
