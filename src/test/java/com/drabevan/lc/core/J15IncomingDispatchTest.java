package com.drabevan.lc.core;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorvovik.ReactorController;
import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/** J15 incoming dispatch: server packets are acted on: a server ping is answered, a time packet sets the clock skew. */
@RunWith(RobolectricTestRunner.class)
public class J15IncomingDispatchTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void serverPingIsAnsweredAndTimePacketSetsServerTime() throws Exception {
		app = new AppHarness("stubs/content");
		app.start();
		app.show("Give feedback");
		app.server.push(Core.packet(29, 0, new byte[0]));
		assertNotNull("server ping not answered", app.server.awaitPacket("NULL", 5000));
		long hour = 3600_000L, now = System.currentTimeMillis();
		ByteArrayOutputStream time = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(time);
		d.writeLong(now + hour);
		d.writeLong(now);
		app.server.push(Core.packet(47, 16, time.toByteArray()));
		assertTrue("server time not taken", AppHarness.waitFor(() -> Math.abs(
				ReactorController.reactorController.getServerCurrentTime() - System.currentTimeMillis() - hour) < 10000, 5000));
	}
}
