package com.drabevan.lc.answers;

import static org.junit.Assert.assertTrue;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J42: a table object (30) opened from a menu shows its header and rows. */
@RunWith(RobolectricTestRunner.class)
public class J42TableTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void tableShowsItsRows() throws Exception {
		app = Jobs.start("table", "Show scores");
		app.tap("Show scores");
		Jobs.waitShown(app, "Player\nPoints\nAnn\n12\nBob\n7");
		assertTrue(app.screenText(), !app.screenText().contains("Show scores"));
	}
}
