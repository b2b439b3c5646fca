package com.drabevan.lc.hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.drabevan.lc.AppHarness;
import com.drabevan.lc.survey.SurveyApp;
import com.evbevia.reactor.locationservicelib.LocationService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** J85: the download of a geo-triggered survey with its fence database starts LocationService; a position inside the fence posts the trigger notification, which opens the app's notification center. */
@RunWith(RobolectricTestRunner.class)
public class J85GeofenceTriggerTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void enteringTheFencePostsTheSurveyNotification() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Hosts.addFusedProvider();
		ServiceController<LocationService> android = Hosts.locationServiceHost();
		// published until next year: a stop date still ahead does not keep the fences from being tracked
		String stop = "list-stop_publish=\"1.1." + (java.time.Year.now().getValue() + 1) + " 00:00:00\"";
		app = new SurveyApp(Hosts.geoContent("list-gps-triggered-survey=\"true\"", "list-gps-triggered-survey=\"true\" " + stop));
		app.startAs("mia", "Location tracking on"); // the user's list arrives, the app downloads survey 951 and its fences

		LocationService service = Hosts.startedLocationService(android);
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
}
