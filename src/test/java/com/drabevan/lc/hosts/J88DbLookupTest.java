package com.drabevan.lc.hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvovik.survey.SurveyInstance;
import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J88: a survey's barcode_lookup goes to the server and the answer lands in the survey variables. */
@RunWith(RobolectricTestRunner.class)
public class J88DbLookupTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void barcodeLookupAnswerFillsTheSurveyVariables() throws Exception {
		app = new AppHarness("src/test/resources/hosts/lookup");
		app.start();
		app.show("Start scan survey");
		app.tap("Start scan survey");
		assertTrue("screen was:\n" + app.screenText(), AppHarness.waitFor(() -> app.screenText().contains("Looked up"), 8000));
		SurveyInstance survey = Hosts.survey();
		assertEquals("Pencil", survey.getVariable("name", null));
		assertEquals("1.20", survey.getVariable("price", null));
		assertEquals("1", survey.getVariable("r_name", null));
		// a db_read precondition: once its answer is in, the survey goes on to q2
		Hosts.tapNext(app);
		assertTrue("screen was:\n" + app.screenText(), AppHarness.waitFor(() -> app.screenText().contains("Read back"), 8000));
		assertEquals("Eraser", survey.getVariable("name", null));
	}
}
