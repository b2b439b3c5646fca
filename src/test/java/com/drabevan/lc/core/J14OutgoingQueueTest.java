package com.drabevan.lc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorvovik.ReactorController;
import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** J14 outgoing queue: an answer given while the gateway is down is buffered and sent once the app reconnects. */
@RunWith(RobolectricTestRunner.class)
public class J14OutgoingQueueTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void answerGivenOfflineArrivesAfterReconnect() throws Exception {
		app = new AppHarness("stubs/content");
		app.start();
		app.show("Give feedback");
		app.tap("Give feedback");
		assertTrue(AppHarness.waitFor(() -> app.screenText().contains("Submit"), 15000));
		app.server.stopGateway();
		assertTrue("link loss not seen", AppHarness.waitFor(() -> !ReactorController.reactorController.isConnected(), 5000));
		app.type("Anna");
		app.tap("Submit");
		AppHarness.waitFor(() -> false, 1000);
		app.server.restartGateway();
		Map<String, Object> answer = app.server.awaitPacket("FORM_ANSWER", 25000);
		assertNotNull("the buffered answer never arrived", answer);
		assertEquals(2, answer.get("connection"));
		assertTrue(answer.toString(), answer.toString().contains("Anna"));
	}
}
