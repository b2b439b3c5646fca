package com.drabevan.lc.framework;

import static org.junit.Assert.*;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;

/** J32: a screen is pushed and popped with __back; __objset, __truncate and __revalidate change the menu on screen. */
@RunWith(RobolectricTestRunner.class)
public class J32UiStackTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void pushPopAndTruncate() throws Exception {
		app = Framework.start("j32", "Open page");
		Framework.tap(app, "Open page");
		app.show("Page two, go back");
		Framework.tap(app, "Page two, go back");
		app.show("Trim menu");
		Framework.tap(app, "Rename");
		app.show("Renamed by script");
		Framework.tap(app, "Trim menu");
		assertTrue(app.screenText(), AppHarness.waitFor(() -> !app.screenText().contains("Trim menu"), 5000));
		assertTrue(app.screenText().contains("Open page"));
		assertFalse(app.screenText().contains("Rename\n"));
	}
}
