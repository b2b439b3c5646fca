package com.drabevan.lc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.dorvovik.Re4ctorActivity;
import com.drabevan.stub.Re4ctorStubServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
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

	public AppHarness(String content) throws Exception {
		File data = Files.createTempDirectory("stub-data").toFile();
		server = new Re4ctorStubServer("127.0.0.2", 0, 0, new File(content), data);
		server.start();
	}

	public Re4ctorActivity start() {
		// Android creates the manifest's providers at process start; Robolectric leaves that to the host.
		Robolectric.setupContentProvider(InitializationProvider.class, "com.drabevan.lc.androidx-startup");
		LumiCompassApplication.lumiCompassConfig.setEntranceURL(server.entranceUrl());
		LumiCompassApplication.lumiCompassConfig.setGatewayURL(server.gatewayUrl());
		controller = Robolectric.buildActivity(Re4ctorActivity.class).setup();
		return controller.get();
	}

	public void stop() {
		server.stop();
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
