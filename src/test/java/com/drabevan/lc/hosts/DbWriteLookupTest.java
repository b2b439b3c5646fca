package com.drabevan.lc.hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvovik.survey.SurveyInstance;
import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lookup rule (J88): db_write reports the server's result flag in <db>_result, and the written row is found by a later lookup. */
@RunWith(RobolectricTestRunner.class)
public class DbWriteLookupTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void writtenRowIsFoundByTheNextLookup() throws Exception {
		app = new AppHarness("src/test/resources/hosts/lookup-write");
		app.start();
		app.show("Start stock survey");
		app.tap("Start stock survey");
		assertTrue("screen was:\n" + app.screenText(), AppHarness.waitFor(() -> app.screenText().contains("Stock updated"), 8000));
		SurveyInstance survey = Hosts.survey();
		assertEquals("1", survey.getVariable("shop_result", null));
		assertEquals("Ruler", survey.getVariable("name", null));
		assertEquals("1", survey.getVariable("r_name", null));
	}
}
