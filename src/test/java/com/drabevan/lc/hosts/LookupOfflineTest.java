package com.drabevan.lc.hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvovik.ReactorController;
import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lookup rule (J88): offline, a lookup is marked offline (flag 2) and no message goes out. */
@RunWith(RobolectricTestRunner.class)
public class LookupOfflineTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void offlineLookupIsMarkedWithoutARequest() throws Exception {
		app = new AppHarness("src/test/resources/hosts/lookup-offline");
		app.start();
		app.show("Start scan survey");
		app.server.stop();
		assertTrue(AppHarness.waitFor(() -> !ReactorController.reactorController.isConnected(), 5000));
		app.tap("Start scan survey");
		assertTrue("screen was:\n" + app.screenText(), AppHarness.waitFor(() -> app.screenText().contains("Looked up"), 5000));
		assertEquals("2", Hosts.survey().getVariable("r_name", null));
		assertEquals(0, app.server.received().stream().filter(m -> "message".equals(m.get("property"))).count());
	}
}
