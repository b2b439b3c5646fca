package com.drabevan.lc.hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.LocationManager;
import android.location.LocationRequest;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Request interval rule (J85/J86): tracking polls at the configured band's interval for the distance to the nearest fence. */
@RunWith(RobolectricTestRunner.class)
public class LocationIntervalRulesTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void configuredBandSetsTheRequestInterval() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Hosts.addFusedProvider();
		// about 330 m north of the fence centre (100 m radius)
		shadowOf(Hosts.locationManager()).setLastKnownLocation(LocationManager.FUSED_PROVIDER, J84GpsForFormTest.fix(60.1730, 24.9385, 10));
		app = new AppHarness("src/test/resources/i12/geo-interval");
		app.start();
		assertTrue(AppHarness.waitFor(() -> app.screenText().contains("Start location tracking"), 20000));
		app.tap("Start location tracking");
		app.tap("Poll every 7 s within 500 m");
		Hosts.downloadGeoSurveyAndStartService();
		AppHarness.idle();
		List<LocationRequest> requests = shadowOf(Hosts.locationManager()).getLocationRequests(LocationManager.FUSED_PROVIDER);
		assertEquals(requests.toString(), 7000, requests.get(requests.size() - 1).getIntervalMillis());
	}
}
