package com.drabevan.lc.core;

import static org.junit.Assert.assertTrue;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J07 back key: KEYCODE_BACK runs the screen's back command, which pops back to the screen before it. */
@RunWith(RobolectricTestRunner.class)
public class J07BackKeyTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void backKeyReturnsFromTheTextboxToTheMenu() throws Exception {
		app = new AppHarness("stubs/content");
		app.start();
		app.show("Give feedback");
		app.tap("About this server");
		assertTrue(app.screenText(), AppHarness.waitFor(() -> app.screenText().contains("stand-in server"), 15000));
		app.back();
		assertTrue(app.screenText(), AppHarness.waitFor(
				() -> app.screenText().contains("Give feedback") && !app.screenText().contains("stand-in server"), 5000));
	}
}
