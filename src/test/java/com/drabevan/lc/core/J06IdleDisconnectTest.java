package com.drabevan.lc.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvovik.ReactorController;
import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J06 idle disconnect and reconnect: paused past the idle time the app drops the socket, and reconnects on resume. */
@RunWith(RobolectricTestRunner.class)
public class J06IdleDisconnectTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void pausedAppDisconnectsWhenIdleAndReconnectsOnResume() throws Exception {
		app = new AppHarness("src/test/resources/core");
		app.start();
		app.show("Disconnect when idle");
		app.tap("Disconnect when idle"); // __setidledisconnect(300)
		app.controller.pause();
		assertTrue("no idle disconnect", AppHarness.waitFor(() -> !ReactorController.reactorController.isConnectedOrConnecting(), 5000));
		Thread.sleep(500);
		assertFalse("reconnected while paused", Core.has(app.server, "CLIENT_INFO", 2));
		app.controller.resume();
		assertTrue("no reconnect on resume", AppHarness.waitFor(() -> Core.has(app.server, "CLIENT_INFO", 2), 15000));
	}
}
