package com.drabevan.lc.framework;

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
		app = Framework.start("j25", "Ask for update");
		Framework.tap(app, "Ask for update");
		Framework.received(app, Framework.named("PROPERTY", "value", "__msg(update)"));
		app.show("Added by server");
		app.show("Ask for update");
	}
}
