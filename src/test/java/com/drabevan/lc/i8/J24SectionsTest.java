package com.drabevan.lc.i8;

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
		app = I8.start("j24", "Open five");
		I8.tap(app, "Open five");
		app.show("Close five");
		I8.received(app, I8.named("SECTION_REQUEST", "id", "5"));
		I8.tap(app, "Open six");
		I8.received(app, I8.named("SECTION_REQUEST", "id", "6"));
		I8.tap(app, "Close to start");
		app.show("Open five");
		I8.received(app, I8.named("SECTION_CLOSE", "id", "6"));
		I8.received(app, I8.named("SECTION_CLOSE", "id", "5"));
		I8.tap(app, "Open five");
		I8.tap(app, "Close five");
		app.show("Open five");
		AppHarness.waitFor(() -> I8.count(app, I8.named("SECTION_CLOSE", "id", "5")) == 2, 5000);
		assertEquals(2, I8.count(app, I8.named("SECTION_CLOSE", "id", "5")));
	}
}
