package com.drabevan.lc.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/** J26: __resreq downloads a resource into the cache and runs its target; __checkmod revalidates it (not modified). */
@RunWith(RobolectricTestRunner.class)
public class J26ResourceCacheTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void resourceIsCachedAndCheckedForModification() throws Exception {
		app = Framework.start("j26", "Fetch note");
		Framework.tap(app, "Fetch note");
		app.show("Resource arrived");
		app.show("Check note");
		byte[] expected = Files.readAllBytes(Paths.get("src/test/resources/framework/j26/resources/note.txt"));
		File cache = RuntimeEnvironment.getApplication().getDir("rescache", 0);
		assertTrue(AppHarness.waitFor(() -> cached(cache, expected), 5000));
		Framework.tap(app, "Check note");
		Map<String, Object> second = Framework.received(app, m -> "RESOURCE_REQUEST".equals(m.get("name"))
				&& "note.txt".equals(m.get("id")) && (Long) m.get("ifModifiedSince") > 0);
		assertEquals(new File("src/test/resources/framework/j26/resources/note.txt").lastModified(),
				(long) (Long) second.get("ifModifiedSince"));
		assertTrue(cached(cache, expected));
	}

	static boolean cached(File dir, byte[] expected) {
		File[] files = dir.listFiles((d, n) -> n.endsWith(".res"));
		if (files == null) return false;
		for (File f : files) {
			try {
				if (java.util.Arrays.equals(expected, Files.readAllBytes(f.toPath()))) return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}
}
