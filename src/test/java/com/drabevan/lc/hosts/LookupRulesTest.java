package com.drabevan.lc.hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvovik.survey.SurveyInstance;
import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lookup rules (J88): an unanswered lookup times out with flag 3; a weight-code barcode not found gets flag 4. */
@RunWith(RobolectricTestRunner.class)
public class LookupRulesTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void unansweredLookupTimesOutAndWeightCodeNotFoundIsFlagged() throws Exception {
		app = new AppHarness("src/test/resources/hosts/lookup-rules");
		app.start();
		app.show("Start scan survey");
		app.tap("Start scan survey");
		assertTrue("screen was:\n" + app.screenText(), AppHarness.waitFor(() -> app.screenText().contains("Looked up"), 10000));
		SurveyInstance survey = Hosts.survey();
		assertEquals("3", survey.getVariable("r_col", null));
		assertEquals("4", survey.getVariable("r_name", null));
		assertEquals("", survey.getVariable("name", null));
	}
}
