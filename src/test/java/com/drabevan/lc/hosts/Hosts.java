package com.drabevan.lc.hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.dorvovik.ReactorController;
import com.dorvovik.survey.SurveyInstance;
import com.drabevan.lc.AppHarness;
import com.drabevan.lclib.LumiCompassLibPlugin;
import com.evbevia.reactor.locationservicelib.LocationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** Test helpers for the host stand-in tests. */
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

	/** Android's side of LocationService: the instance the system creates when it is started, bound to whoever binds it. */
	static ServiceController<LocationService> locationServiceHost() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		ServiceController<LocationService> android = Robolectric.buildService(LocationService.class, new Intent(app, LocationService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), android.get().onBind(null));
		return android;
	}

	/** Waits until the app starts LocationService, then creates it as Android would; it runs in the foreground. */
	static LocationService startedLocationService(ServiceController<LocationService> android) {
		Intent[] start = new Intent[1];
		assertTrue("LocationService not started", AppHarness.waitFor(() -> (start[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null, 30000));
		assertEquals(LocationService.class.getName(), start[0].getComponent().getClassName());
		LocationService service = android.create().startCommand(0, 1).get();
		assertTrue(shadowOf(service).getLastForegroundNotification() != null);
		return service;
	}

	/** A copy of J85's content (hosts/geo: sign-in downloads survey 951) with one text replaced, and the fence database the server publishes. */
	static String geoContent(String text, String replacement) throws Exception {
		String content = contentWith("src/test/resources/hosts/geo", text, replacement);
		writeFences(Path.of(content, "resources", "__ls(951,7)").toFile());
		return content;
	}

	/** The fence resource of survey 951 as the server publishes it: table survey951, one entry fence of 100 m. */
	static void writeFences(File file) {
		file.getParentFile().mkdirs();
		try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
			db.execSQL("CREATE TABLE survey951 (id INTEGER PRIMARY KEY, name TEXT, alias TEXT, trigger_message TEXT, latitude REAL,"
					+ " longitude REAL, radius INTEGER, trigger_event TEXT, timer_type TEXT, timer_time TEXT, max_triggers TEXT,"
					+ " entered INTEGER DEFAULT 0, diary_triggered INTEGER DEFAULT 0, timer_start TEXT DEFAULT '0', entry_time TEXT DEFAULT '0',"
					+ " triggered INTEGER DEFAULT 0, trigger_location TEXT, trigger_latitude TEXT, trigger_longitude TEXT, trigger_accuracy TEXT,"
					+ " trigger_time TEXT, times_triggered INTEGER DEFAULT 0)");
			db.execSQL("INSERT INTO survey951 (id, name, alias, trigger_message, latitude, longitude, radius, trigger_event, timer_type, timer_time, max_triggers)"
					+ " VALUES (1, 'Shop', 'shop', 'Tell us about the shop', 60.1700, 24.9385, 100, 'entry', '', '0', '')");
		}
	}
}
