package com.drabevan.lc.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drabevan.lc.AppHarness;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** J28: __httpresreq fetches a resource over HTTP into the cache and runs its target; the next fetch is conditional (304). A form's __httpsubmit answered with JSON naming no target runs its success target. */
@RunWith(RobolectricTestRunner.class)
public class J28HttpResourceTest {

	private AppHarness app;
	private HttpServer web;

	@After
	public void tearDown() {
		if (app != null) app.stop();
		if (web != null) web.stop(0);
	}

	@Test
	public void fetchOverHttpThenNotModified() throws Exception {
		// The form post's web server: 200 with a JSON body that names no target.
		web = HttpServer.create(new InetSocketAddress("127.0.0.2", 0), 0);
		web.createContext("/", ex -> {
			ex.getRequestBody().readAllBytes();
			byte[] b = "{\"status\":\"ok\"}".getBytes();
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(b);
			}
		});
		web.start();
		Path content = Framework.copy("j28");
		app = new AppHarness(content.toString());
		Path section = content.resolve("sections/2.txt");
		Files.writeString(section, Files.readString(section).replace("@HTTP@",
				app.server.entranceUrl().replace("/reactor3-entrance/", "/res"))
				.replace("@POST@", "http://127.0.0.2:" + web.getAddress().getPort() + "/note"));
		app.start();
		Framework.tap(app, "Get leaflet");
		Framework.tap(app, "Leaflet fetched");
		app.show("Checked again");
		File cached = new File(RuntimeEnvironment.getApplication().getDir("rescache", 0), "rleaflet.res");
		assertEquals("fetched over plain HTTP\n", Files.readString(cached.toPath()));
		List<Map<String, Object>> got = app.server.received().stream()
				.filter(m -> "HTTP_RESOURCE_REQUEST".equals(m.get("name"))).collect(Collectors.toList());
		assertEquals(2, got.size());
		assertNull(got.get(0).get("ifModifiedSince"));
		assertNotNull(got.get(1).get("ifModifiedSince"));
		assertTrue(String.valueOf(got.get(0).get("clientProperties")).contains("\"packagename\":\"com.drabevan.lc\""));
		Framework.tap(app, "Write a note");
		Framework.tap(app, "Send");
		app.show("Note sent");
	}
}
