package com.drabevan.lc.i8;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J25: a section update (SectionPacket action 1) pushed by the server changes the menu on screen. */
@RunWith(RobolectricTestRunner.class)
public class J25SectionUpdateTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void serverUpdateAddsMenuItemAndKeepsOthers() throws Exception {
		app = I8.start("j25", "Ask for update");
		I8.tap(app, "Ask for update");
		I8.received(app, I8.named("PROPERTY", "value", "__msg(update)"));
		app.show("Added by server");
		app.show("Ask for update");
	}
}
