package com.drabevan.lc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.StorageManager;
import com.dorvovik.TicketManager;
import com.dorvovik.net.TicketPacket;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Rules of the ticket request (J12): the body is an id line and a password line, saved per entrance and domain. */
@RunWith(RobolectricTestRunner.class)
public class TicketRulesTest {

	private HttpServer entrance;
	private String url, path, body;
	private int status;
	private Re4ctorApplication app;

	@Before
	public void setUp() throws Exception {
		entrance = HttpServer.create(new InetSocketAddress("127.0.0.2", 0), 0);
		entrance.createContext("/", ex -> {
			path = ex.getRequestURI().getPath();
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(b);
			}
		});
		entrance.start();
		url = "http://127.0.0.2:" + entrance.getAddress().getPort() + "/e/";
		app = Re4ctorApplication.currentApp;
		app.initStorageManager();
	}

	@After
	public void tearDown() {
		entrance.stop(0);
	}

	private TicketPacket request() throws Exception {
		return new TicketManager().doTicketRequest(app, url, "socket://127.0.0.2:1", "dom");
	}

	@Test
	public void idAndPasswordLinesAreTakenAndSavedForThisEntranceAndDomain() throws Exception {
		status = 200;
		body = "4711\nsecret\nmore\n";
		TicketPacket t = request();
		assertEquals("/e/t/dom", path);
		assertEquals(4711, t.ticketId);
		assertEquals("secret", t.ticketPass);
		assertEquals("4711", Core.properties().get(url + "/dom/REACTOR_TICKET_ID"));
		assertEquals("secret", Core.properties().get(url + "/dom/REACTOR_TICKET_PASS"));
	}

	@Test
	public void refusedOrMalformedAnswersFailAndSaveNothing() throws Exception {
		for (Object[] c : new Object[][] { { 503, "9\nx\n" }, { 200, "" }, { 200, "abc\nx\n" } }) {
			status = (Integer) c[0];
			body = (String) c[1];
			try {
				request();
				fail("ticket taken from " + status + " \"" + body + "\"");
			} catch (Exception expected) {
			}
		}
		assertNull(Core.properties().get(url + "/dom/REACTOR_TICKET_ID"));
	}

	@Test
	public void unscopedTicketMovesToTheConfiguredEntranceOnly() throws Exception {
		StorageManager s = app.getStorageManager();
		s.setPersistentProperty("REACTOR_TICKET_ID", "12");
		s.setPersistentProperty("REACTOR_TICKET_PASS", "pw");
		assertNull(TicketManager.getSavedTicket(s, url, "dom"));
		String configured = app.getRe4ctorConfig().getEntranceURL();
		TicketPacket t = TicketManager.getSavedTicket(s, configured, "lumi_compass");
		assertEquals(12, t.ticketId);
		assertEquals("12", s.getPersistentProperty(configured + "/lumi_compass/REACTOR_TICKET_ID"));
		assertNull(s.getPersistentProperty("REACTOR_TICKET_ID"));
	}
}
