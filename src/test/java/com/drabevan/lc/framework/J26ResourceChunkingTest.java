package com.drabevan.lc.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

/** Rule of J26 (with J17 setmtu): a resource larger than the MTU is fetched chunk by chunk from the progress offset and stored whole. */
@RunWith(RobolectricTestRunner.class)
public class J26ResourceChunkingTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void chunksAreRequestedInOrderAndJoined() throws Exception {
		app = Framework.start("j26chunk", "Fetch note");
		Framework.tap(app, "Fetch note");
		app.show("Resource arrived");
		byte[] expected = Files.readAllBytes(Paths.get("src/test/resources/framework/j26chunk/resources/note.txt"));
		List<Object> offsets = app.server.received().stream()
				.filter(m -> "note.txt".equals(m.get("id"))).map(m -> m.get("offset")).collect(Collectors.toList());
		assertEquals(List.of(0L, 16L, 32L), offsets);
		assertTrue(J26ResourceCacheTest.cached(RuntimeEnvironment.getApplication().getDir("rescache", 0), expected));
	}
}
