package com.drabevan.lc.framework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** J10: __resetapp deletes the cached resources and the saved ticket. */
@RunWith(RobolectricTestRunner.class)
public class J10ResetAppTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void resetWipesCacheAndTicket() throws Exception {
		app = Framework.start("j10", "Reset app");
		File cache = RuntimeEnvironment.getApplication().getDir("rescache", 0);
		File props = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Re4ctorProperties");
		assertTrue(AppHarness.waitFor(() -> cache.list().length > 0, 5000));
		assertTrue(new String(Files.readAllBytes(props.toPath()), StandardCharsets.ISO_8859_1).contains("REACTOR_TICKET_ID"));
		Framework.tap(app, "Reset app");
		app.show("Reset done");
		assertEquals(0, cache.list().length);
		assertFalse(new String(Files.readAllBytes(props.toPath()), StandardCharsets.ISO_8859_1).contains("REACTOR_TICKET_ID"));
	}
}
