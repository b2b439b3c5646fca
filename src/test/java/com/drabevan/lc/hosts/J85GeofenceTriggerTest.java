package com.drabevan.lc.hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.dorvovik.ReactorController;
import com.dorvovik.ResourceFileStore;
import com.drabevan.lc.AppHarness;
import com.evbevia.reactor.locationservicelib.LocationService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** J85: a downloaded geo-triggered survey starts LocationService; a position inside its fence posts the trigger notification, which opens the app's notification center. */
@RunWith(RobolectricTestRunner.class)
public class J85GeofenceTriggerTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void enteringTheFencePostsTheSurveyNotification() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Hosts.addFusedProvider();
		app = new AppHarness("src/test/resources/i12/geo");
		app.start();
		assertTrue(AppHarness.waitFor(() -> app.screenText().contains("Start location tracking"), 20000));
		app.tap("Start location tracking");

		LocationService service = downloadGeoSurveyAndStartService();
		AppHarness.idle();
		shadowOf(Hosts.locationManager()).simulateLocation(J84GpsForFormTest.fix(60.17005, 24.93855, 10));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(AppHarness.waitFor(() -> trigger(nm) != null, 10000));
		Intent open = shadowOf(trigger(nm).contentIntent).getSavedIntent();
		assertEquals("notification_center", open.getStringExtra("notification_target"));
		service.stopTracking();
	}

	private static Notification trigger(NotificationManager nm) {
		return shadowOf(nm).getAllNotifications().stream()
				.filter(n -> "Tell us about the shop".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))).findFirst().orElse(null);
	}

	/**
	 * What a download of the geo-triggered survey 951 does: its fence resource lands in the resource cache,
	 * the survey-list hooks run, and Android creates and binds the LocationService the plugin starts.
	 */
	static LocationService downloadGeoSurveyAndStartService() throws Exception {
		// Android's side of the service: the instance the system creates on start and binds to the plugin.
		ServiceController<LocationService> android = Robolectric.buildService(LocationService.class,
				new Intent(RuntimeEnvironment.getApplication(), LocationService.class));
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), LocationService.class), android.get().onBind(null));

		// The survey download: its fence resource lands in the resource cache, then the list hooks run.
		writeFences(ResourceFileStore.getResourceFile("__ls(951,7)"));
		JSONObject list = new JSONObject("{\"surveys\":[{\"id\":\"951\",\"last_modified\":1,\"type\":\"survey\",\"name\":\"Shop visit\",\"gps-triggered-survey\":true}]}");
		Map<String, Object> downloaded = new HashMap<>();
		downloaded.put("compass_survey_object", ReactorController.reactorController.getCurrentSection().getObject("cs1"));
		downloaded.put("survey_list", list);
		ReactorController.reactorController.getHookManager().throwHook("compassSurveyDownloaded", downloaded);
		Map<String, Object> updated = new HashMap<>();
		updated.put("survey_list", list);
		ReactorController.reactorController.getHookManager().throwHook("compassSurveysUpdated", updated);

		// Android creates the service the plugin started in the foreground.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(LocationService.class.getName(), start.getComponent().getClassName());
		LocationService service = android.create().startCommand(0, 1).get();
		assertTrue(shadowOf(service).getLastForegroundNotification() != null);
		return service;

	}

	/** The fence resource as the server publishes it: table survey<id>, one entry fence of 100 m. */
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
