package com.drabevan.lc.i8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** J28: __httpresreq fetches a resource over HTTP into the cache and runs its target; the next fetch is conditional (304). */
@RunWith(RobolectricTestRunner.class)
public class J28HttpResourceTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void fetchOverHttpThenNotModified() throws Exception {
		Path content = I8.copy("j28");
		app = new AppHarness(content.toString());
		Path section = content.resolve("sections/2.txt");
		Files.writeString(section, Files.readString(section).replace("@HTTP@",
				app.server.entranceUrl().replace("/reactor3-entrance/", "/res")));
		app.start();
		I8.tap(app, "Get leaflet");
		I8.tap(app, "Leaflet fetched");
		app.show("Checked again");
		File cached = new File(RuntimeEnvironment.getApplication().getDir("rescache", 0), "rleaflet.res");
		assertEquals("fetched over plain HTTP\n", Files.readString(cached.toPath()));
		List<Map<String, Object>> got = app.server.received().stream()
				.filter(m -> "HTTP_RESOURCE_REQUEST".equals(m.get("name"))).collect(Collectors.toList());
		assertEquals(2, got.size());
		assertNull(got.get(0).get("ifModifiedSince"));
		assertNotNull(got.get(1).get("ifModifiedSince"));
		assertTrue(String.valueOf(got.get(0).get("clientProperties")).contains("\"packagename\":\"com.drabevan.lc\""));
	}
}
