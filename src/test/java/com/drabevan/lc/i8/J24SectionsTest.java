package com.drabevan.lc.i8;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J24: open a section through a SectionLink (section request 0x0e) and close it with __close (0x13). */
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
		I8.see(app, "Close five");
		I8.received(app, I8.named("SECTION_REQUEST", "id", "5"));
		I8.tap(app, "Close five");
		I8.see(app, "Open five");
		I8.received(app, I8.named("SECTION_CLOSE", "id", "5"));
	}
}
