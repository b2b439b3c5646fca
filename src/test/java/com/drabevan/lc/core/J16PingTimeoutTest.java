package com.drabevan.lc.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.drabevan.lc.AppHarness;
import com.drabevan.lc.LumiCompassApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * J16 ping and time-outs: a quiet link is pinged; a packet still being read gets the longer read
 * time-out; a link that stays silent past the ping time-out is dropped and reconnected.
 */
@RunWith(RobolectricTestRunner.class)
public class J16PingTimeoutTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void quietLinkIsPingedAndSilentLinkIsReconnected() throws Exception {
		LumiCompassApplication.lumiCompassConfig.setPingDelay(1000);
		LumiCompassApplication.lumiCompassConfig.setPingFrequency(500);
		LumiCompassApplication.lumiCompassConfig.setPingTimeout(3000);
		app = new AppHarness("stubs/content");
		app.start();
		assertNotNull("no ping", app.server.awaitPacket("PING", 20000));
		// Answered pings keep the link: no reconnect over twice the time-out.
		AppHarness.waitFor(() -> false, 6000);
		assertFalse(Core.has(app.server, "CLIENT_INFO", 2));
		// A packet whose payload stalls halfway: the packet read time-out (300 s) applies, not the ping time-out.
		app.server.setSilent(true);
		byte[] stalled = Core.packet(0, 100, new byte[100]);
		app.server.push(Arrays.copyOf(stalled, 16));
		AppHarness.waitFor(() -> false, 5000);
		assertFalse("reconnected while a packet was being read", Core.has(app.server, "CLIENT_INFO", 2));
		app.server.push(Arrays.copyOfRange(stalled, 16, stalled.length));
		// Now nothing more comes in: past the ping time-out the app drops the link and connects again.
		assertTrue("no reconnect after the ping time-out", AppHarness.waitFor(() -> Core.has(app.server, "CLIENT_INFO", 2), 15000));
	}
}
