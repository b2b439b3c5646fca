package com.drabevan.lc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** J13 socket connect and identification: the gateway gets the identification bytes and the ClientInfo with the ticket. */
@RunWith(RobolectricTestRunner.class)
public class J13SocketConnectTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void gatewayReceivesClientInfoWithTicketAndDeviceProperties() throws Exception {
		app = new AppHarness("stubs/content");
		app.start();
		Map<String, Object> info = app.server.awaitPacket("CLIENT_INFO", 20000);
		assertNotNull("no ClientInfo", info);
		assertEquals(Boolean.TRUE, info.get("ticketKnown"));
		Map<?, ?> p = (Map<?, ?>) info.get("properties");
		assertEquals("Android", p.get("microedition.platform"));
		assertEquals("com.drabevan.lc", p.get("packagename"));
		assertEquals("true", p.get("allowPingTimeout"));
		assertTrue(p + "", p.containsKey("Lumi-Compass-Version") && p.containsKey("sw") && p.containsKey("App-Standby-Bucket"));
		// connectSuccess preloads the entry section the app has not stored yet.
		Map<String, Object> req = app.server.awaitPacket("RESOURCE_REQUEST", 10000);
		assertEquals("__compiledsection(2)", req.get("id"));
	}
}
