package com.drabevan.lc.hosts;

import android.view.View;

import com.dorvovik.ReactorController;
import com.dorvovik.survey.SurveyInstance;
import com.drabevan.lc.AppHarness;
import com.drabevan.lclib.LumiCompassLibPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** Test helpers for the host stand-in tests (issue 12). */
final class Hosts {

	private Hosts() {
	}

	/** The running Compass survey. */
	static SurveyInstance survey() {
		return ((LumiCompassLibPlugin) ReactorController.reactorController.getRegisteredPlugin(LumiCompassLibPlugin.class))
				.getSurveyHandler().getCurrentSurveyInstance();
	}

	/** A copy of a content folder with one placeholder replaced in its section files (for ports known at run time). */
	static String contentWith(String content, String placeholder, String value) throws Exception {
		Path from = Path.of(content), to = Files.createTempDirectory("content");
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path t = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f)) Files.createDirectories(t);
				else if (f.toString().endsWith(".txt")) Files.writeString(t, Files.readString(f).replace(placeholder, value));
				else Files.copy(f, t);
			}
		}
		return to.toString();
	}

	/** Taps the survey screen's Next button. */
	static void tapNext(AppHarness app) {
		View next = shown(app.controller.get().getWindow().getDecorView(), com.drabevan.say.ui.R.id.fab);
		if (next == null) throw new AssertionError("no Next button on:\n" + app.screenText());
		next.performClick();
		AppHarness.idle();
	}

	/** The survey answers the app saved for upload (app_surveydata), bytes read as Latin-1 text. */
	static String savedAnswers(AppHarness app) {
		return files(app.controller.get().getDir("surveydata", 0));
	}

	/** Every file under a folder, bytes read as Latin-1 text. */
	static String files(File dir) {
		StringBuilder sb = new StringBuilder();
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			for (Path f : (Iterable<Path>) files::iterator) {
				if (Files.isRegularFile(f)) sb.append(new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1));
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	private static View shown(View v, int id) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v.getId() == id) return v;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = g.getChildCount() - 1; i >= 0; i--) {
				View f = shown(g.getChildAt(i), id);
				if (f != null) return f;
			}
		}
		return null;
	}

	static android.location.LocationManager locationManager() {
		return (android.location.LocationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
	}

	/** The device's fused location provider (a phone has one; Robolectric starts with gps, network, passive). */
	static void addFusedProvider() {
		org.robolectric.Shadows.shadowOf(locationManager()).setProviderEnabled(android.location.LocationManager.FUSED_PROVIDER, true);
	}
}
