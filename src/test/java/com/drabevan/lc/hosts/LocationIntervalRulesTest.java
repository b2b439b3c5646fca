package com.drabevan.lc.hosts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.LocationManager;
import android.location.LocationRequest;

import com.drabevan.lc.AppHarness;
import com.drabevan.lc.survey.SurveyApp;
import com.evbevia.reactor.locationservicelib.LocationService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/** Request interval rule (J85/J86): tracking polls at the configured band's interval (set on sign-in) for the distance to the nearest fence of the downloaded survey. */
@RunWith(RobolectricTestRunner.class)
public class LocationIntervalRulesTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void configuredBandSetsTheRequestInterval() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Hosts.addFusedProvider();
		// about 330 m north of the fence centre (100 m radius)
		shadowOf(Hosts.locationManager()).setLastKnownLocation(LocationManager.FUSED_PROVIDER, J84GpsForFormTest.fix(60.1730, 24.9385, 10));
		ServiceController<LocationService> android = Hosts.locationServiceHost();
		app = new SurveyApp(Hosts.geoContent("", ""));
		app.startAs("mia", "Location tracking on");
		Hosts.startedLocationService(android);
		AppHarness.idle();
		List<LocationRequest> requests = shadowOf(Hosts.locationManager()).getLocationRequests(LocationManager.FUSED_PROVIDER);
		assertEquals(requests.toString(), 7000, requests.get(requests.size() - 1).getIntervalMillis());
	}
}
