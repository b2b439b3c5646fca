package com.drabevan.lc.framework;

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
		app = Framework.start("j25merge", "Ask for update");
		Framework.tap(app, "Ask for update");
		app.show("Start v2");
		Framework.tap(app, "Show info");
		Framework.tap(app, "New info");
		Framework.tap(app, "Show extra");
		AppHarness.waitFor(() -> false, 1000);
		assertFalse(app.screenText(), app.screenText().contains("Extra page"));
		assertTrue(app.screenText().contains("Show extra"));
	}
}
