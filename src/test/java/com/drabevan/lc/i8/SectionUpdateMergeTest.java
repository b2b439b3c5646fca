package com.drabevan.lc.i8;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rule of J25: an update replaces objects by id, keeps the rest, applies delobj, and refreshes the menu on screen. */
@RunWith(RobolectricTestRunner.class)
public class SectionUpdateMergeTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void updateReplacesKeepsAndDeletes() throws Exception {
		app = I8.start("j25merge", "Ask for update");
		I8.tap(app, "Ask for update");
		app.show("Start v2");
		I8.tap(app, "Show info");
		I8.tap(app, "New info");
		I8.tap(app, "Show extra");
		AppHarness.waitFor(() -> false, 1000);
		assertFalse(app.screenText(), app.screenText().contains("Extra page"));
		assertTrue(app.screenText().contains("Show extra"));
	}
}
