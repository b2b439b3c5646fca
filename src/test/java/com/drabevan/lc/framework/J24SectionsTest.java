package com.drabevan.lc.framework;

import static org.junit.Assert.assertEquals;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J24: open sections through a SectionLink and __dynsectionload (section request 0x0e), close them with __closeto and __close (0x13). */
@RunWith(RobolectricTestRunner.class)
public class J24SectionsTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void linkOpensSectionAndCloseReturns() throws Exception {
		app = Framework.start("j24", "Open five");
		Framework.tap(app, "Open five");
		app.show("Close five");
		Framework.received(app, Framework.named("SECTION_REQUEST", "id", "5"));
		Framework.tap(app, "Open six");
		Framework.received(app, Framework.named("SECTION_REQUEST", "id", "6"));
		Framework.tap(app, "Close to start");
		app.show("Open five");
		Framework.received(app, Framework.named("SECTION_CLOSE", "id", "6"));
		Framework.received(app, Framework.named("SECTION_CLOSE", "id", "5"));
		Framework.tap(app, "Open five");
		Framework.tap(app, "Close five");
		app.show("Open five");
		AppHarness.waitFor(() -> Framework.count(app, Framework.named("SECTION_CLOSE", "id", "5")) == 2, 5000);
		assertEquals(2, Framework.count(app, Framework.named("SECTION_CLOSE", "id", "5")));
	}
}
