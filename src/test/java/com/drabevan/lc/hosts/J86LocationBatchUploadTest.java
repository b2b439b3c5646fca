package com.drabevan.lc.hosts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.drabevan.lc.AppHarness;
import com.drabevan.lc.survey.SurveyApp;
import com.evbevia.reactor.locationservicelib.LocationService;
import com.evbevia.reactor.locationservicelib.TrackedLocationsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Map;

/** J86: positions tracked inside a tracking period (of J85's survey 951, downloaded on sign-in) go to the server as a locationservice-locations-batch on (re)connect, and are deleted on the server's ack. */
@RunWith(RobolectricTestRunner.class)
public class J86LocationBatchUploadTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void trackedPositionsAreSentAsABatch() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Hosts.addFusedProvider();
		ServiceController<LocationService> android = Hosts.locationServiceHost();
		app = new SurveyApp(Hosts.geoContent("<surveygpstrigger/>", "<surveygpstrigger/><tracking_period start=\"00:00\" end=\"24:00\" interval=\"30000\"/>"));
		app.startAs("mia", "Location tracking on");
		Hosts.startedLocationService(android);
		AppHarness.idle();
		shadowOf(Hosts.locationManager()).simulateLocation(J84GpsForFormTest.fix(60.1800, 24.9500, 12));
		AppHarness.idle();
		assertTrue(AppHarness.waitFor(() -> trackedRows() == 1, 5000));
		app.server.dropConnections(); // the app reconnects and sends what is unsent
		assertTrue(AppHarness.waitFor(() -> batch() != null, 20000));
		String sent = (String) batch().get("text");
		assertTrue(sent, sent.contains("\"tracked_locations\":[{") && sent.contains("60.18") && sent.contains("24.95"));
		assertTrue("acknowledged batch deleted", AppHarness.waitFor(() -> trackedRows() == 0, 5000));

		// Past the stored limit the oldest batch goes, here the current one: later positions are still kept and sent.
		TrackedLocationsStore.getInstance().setStoredLocationsLimit(1);
		for (int i = 1; i <= 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
			shadowOf(Hosts.locationManager()).simulateLocation(J84GpsForFormTest.fix(60.1800 + i / 100.0, 24.9500, 12));
			AppHarness.idle();
		}
		app.server.dropConnections();
		assertTrue(AppHarness.waitFor(() -> app.server.received().stream().anyMatch(m -> String.valueOf(m.get("text")).contains("60.22")), 20000));
	}

	private static long trackedRows() {
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("locations.db").getPath(), null, 0)) {
			return DatabaseUtils.queryNumEntries(db, "tracked_locations");
		}
	}

	private Map<String, Object> batch() {
		return app.server.received().stream().filter(m -> "locationservice-locations-batch".equals(m.get("binaryType"))
				&& String.valueOf(m.get("text")).contains("tracked_locations")).findFirst().orElse(null);
	}
}
