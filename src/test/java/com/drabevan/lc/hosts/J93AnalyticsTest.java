package com.drabevan.lc.hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvovik.Re4ctorApplication;
import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J93: screens are logged as view_shown / view_duration; __ga_deactivate stops collection; the setting is stored. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsStandIn.class, instrumentedPackages = "com.google.firebase.analytics")
public class J93AnalyticsTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void screensAreLoggedAndDeactivateStopsCollection() throws Exception {
		app = new AppHarness("src/test/resources/hosts/analytics");
		app.start();
		app.show("Stop analytics");
		assertEquals("1", Re4ctorApplication.currentApp.getStorageManager().getPersistentProperty("google-analytics"));
		assertTrue(AnalyticsStandIn.collecting);
		app.tap("About");
		assertTrue(AppHarness.waitFor(() -> app.screenText().contains("About this app"), 5000));
		assertTrue(AnalyticsStandIn.events.toString(), AnalyticsStandIn.events.contains("view_shown main"));
		assertTrue(AnalyticsStandIn.events.toString(), AnalyticsStandIn.events.contains("view_duration main"));
		assertTrue(AnalyticsStandIn.events.toString(), AnalyticsStandIn.events.contains("view_shown about"));
		app.back();
		app.tap("Stop analytics");
		assertFalse(AnalyticsStandIn.collecting);
	}
}
