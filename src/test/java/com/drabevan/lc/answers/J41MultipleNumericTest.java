package com.drabevan.lc.answers;

import static org.junit.Assert.assertEquals;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** J41: a multiple numeric form sums its fields into the total, refuses Next until they meet the target and answers each field. */
@RunWith(RobolectricTestRunner.class)
public class J41MultipleNumericTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void fieldsMustSumToTheTotal() throws Exception {
		app = Jobs.start("multiple", "Rent");
		// the read-only total comes first on screen, then the fields
		Jobs.type(app, 1, "30");
		Jobs.type(app, 2, "60");
		assertEquals("90", Jobs.field(app, 0).getText().toString());
		app.tap("Next");
		assertEquals("The total needs to add up to 100", ShadowToast.getTextOfLatestToast());
		Jobs.type(app, 2, "70");
		app.tap("Next");
		Map<String, Object> quiz = Jobs.answer(app, "FORM_ANSWER", "sched_budget");
		assertEquals(30, Jobs.child(quiz, "n_food").get("value"));
		assertEquals(70, Jobs.child(quiz, "n_rent").get("value"));
	}
}
