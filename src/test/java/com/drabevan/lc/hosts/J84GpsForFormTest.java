package com.drabevan.lc.hosts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** J84: __startgps plus __getlocationoffline wait for a fix good enough, save it as the gpslocation form and run the success target. */
@RunWith(RobolectricTestRunner.class)
public class J84GpsForFormTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void accurateFixIsSavedAndRunsTheSuccessTarget() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Hosts.addFusedProvider();
		app = new AppHarness("src/test/resources/hosts/gps");
		app.start();
		app.show("Record my position");
		app.tap("Record my position");
		LocationManager lm = Hosts.locationManager();
		shadowOf(lm).simulateLocation(fix(60.1699, 24.9384, 120)); // too coarse for the request
		AppHarness.idle();
		assertFalse(app.screenText().contains("Position saved"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the next update, a minute later
		shadowOf(lm).simulateLocation(fix(60.1700, 24.9385, 8));
		assertTrue("screen was:\n" + app.screenText(), AppHarness.waitFor(() -> app.screenText().contains("Position saved"), 5000));
		assertTrue(Hosts.files(app.controller.get().getDir("formdata", 0)).contains("Latitude=\"60.17\";Longitude=\"24.9385\""));
	}

	static Location fix(double lat, double lon, float accuracy) {
		Location l = new Location(LocationManager.FUSED_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}
}
