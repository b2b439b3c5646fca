package com.drabevan.lc.core;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvovik.ReactorController;
import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rule of the outgoing queue (J14): in packet queue mode "none" an answer given offline is dropped, not sent later. */
@RunWith(RobolectricTestRunner.class)
public class QueueRulesTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void queueModeNoneDropsAnswersGivenOffline() throws Exception {
		app = new AppHarness("src/test/resources/core");
		app.start();
		app.show("Drop packets while offline");
		app.tap("Drop packets while offline"); // __setpacketqueuemode(none)
		app.tap("Give feedback");
		assertTrue(AppHarness.waitFor(() -> app.screenText().contains("Submit"), 15000));
		app.server.stopGateway();
		assertTrue(AppHarness.waitFor(() -> !ReactorController.reactorController.isConnected(), 5000));
		app.type("Anna");
		app.tap("Submit");
		app.server.restartGateway();
		assertTrue("no reconnect", AppHarness.waitFor(() -> Core.has(app.server, "CLIENT_INFO", 2), 25000));
		AppHarness.waitFor(() -> false, 2000);
		assertNull("answer sent although the mode drops it", app.server.awaitPacket("FORM_ANSWER", 0));
	}
}
