package com.drabevan.lc.answers;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.widget.RadioButton;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.List;
import java.util.Map;

/** J40: grid questions: a numeric grid answers each typed cell as form.row.column (0x0b); a choice grid (42) answers each row's column. */
@RunWith(RobolectricTestRunner.class)
public class J40GridTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void gridCellsAreAnswered() throws Exception {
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
		Jobs.waitShown(app, "Service");
		List<RadioButton> cells = Jobs.views(app, RadioButton.class, r -> true);
		cells.get(1).performClick();
		cells.get(2).performClick();
		app.tap("Send");
		Map<String, Object> rate = Jobs.answer(app, "FORM_ANSWER", "rate");
		assertEquals("c2", Jobs.child(rate, "rate.r1").get("text"));
		assertEquals("c1", Jobs.child(rate, "rate.r2").get("text"));
		// A grid of three columns heads them with vertical text; drawing it must not throw where, as on
		// Android 9+ for the app's target SDK 33, the platform rejects clip operations such as REPLACE.
		Jobs.waitShown(app, "Evening");
		ReflectionHelpers.callStaticMethod(Canvas.class, "setCompatibilityVersion", ClassParameter.from(int.class, 33));
		app.savePng(new File("target/screens/j40-grid-three-columns.png"));
	}
}
