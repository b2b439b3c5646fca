package com.drabevan.lc.answers;

import static org.junit.Assert.assertEquals;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** J38: multi and single choice buttons: the multi choice sends every option's state (0x2d), the single choice keeps only the last tapped (0x0a). */
@RunWith(RobolectricTestRunner.class)
public class J38ChoiceTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void tappedChoicesAreAnswered() throws Exception {
		app = Jobs.start("choice", "Coffee");
		app.tap("Tea");
		app.tap("Juice");
		app.tap("Small");
		app.tap("Large");
		app.tap("Submit");
		Map<String, Object> form = Jobs.answer(app, "FORM_ANSWER", "drinks");
		assertEquals(List.of(Map.of("itemId", 1, "selected", true), Map.of("itemId", 2, "selected", false),
				Map.of("itemId", 3, "selected", true)), Jobs.child(form, "mc_drinks").get("selections"));
		assertEquals(2, Jobs.child(form, "ci_cup").get("itemId"));
	}
}
