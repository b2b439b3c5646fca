package com.drabevan.lc;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private AppHarness app;

	@Before
	public void setUp() throws Exception {
		app = new AppHarness("stubs/content");
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void firstStartShowsTheEntrySection() {
		app.start();
		boolean shown = AppHarness.waitFor(() -> app.screenText().contains("Give feedback"), 20000);
		assertTrue("screen was:\n" + app.screenText(), shown);
	}
}
