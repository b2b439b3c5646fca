package com.drabevan.lc.answers;

import static org.junit.Assert.assertTrue;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J42: a table object (30) shows its header and rows; its command opens a scoreboard, whose score rows split into columns. */
@RunWith(RobolectricTestRunner.class)
public class J42TableTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void tableAndScoreboardShowTheirRows() throws Exception {
		app = Jobs.start("table", "Show scores");
		app.tap("Show scores");
		Jobs.waitShown(app, "Player\nPoints\nAnn\n12\nBob\n7");
		assertTrue(app.screenText(), !app.screenText().contains("Show scores"));
		app.tap("Board");
		Jobs.waitShown(app, "1\nAnn Lee\n420");
	}
}
