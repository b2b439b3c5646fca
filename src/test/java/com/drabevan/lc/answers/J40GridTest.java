package com.drabevan.lc.answers;

import static org.junit.Assert.assertEquals;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** J40: a numeric grid question (form type grid): each typed cell is answered as form.row.column (0x0b) by __answer. */
@RunWith(RobolectricTestRunner.class)
public class J40GridTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void typedCellsAreAnswered() throws Exception {
		app = Jobs.start("grid", "Weekend");
		Jobs.type(app, 0, "3");
		Jobs.type(app, 1, "1");
		Jobs.type(app, 2, "2");
		Jobs.type(app, 3, "0");
		app.tap("Send");
		Map<String, Object> grid = Jobs.answer(app, "FORM_ANSWER", "cups");
		assertEquals(3, Jobs.child(grid, "cups.1.a1").get("value"));
		assertEquals(1, Jobs.child(grid, "cups.1.a2").get("value"));
		assertEquals(2, Jobs.child(grid, "cups.2.a1").get("value"));
		assertEquals(0, Jobs.child(grid, "cups.2.a2").get("value"));
	}
}
