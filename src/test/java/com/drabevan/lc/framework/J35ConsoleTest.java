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

/** J35: __console shows the app's log (Console history) as a screen. */
@RunWith(RobolectricTestRunner.class)
public class J35ConsoleTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void consoleShowsLog() throws Exception {
		app = Framework.start("j35", "Open console");
		Framework.tap(app, "Open console");
		app.show("Connected successfully");
	}
}
