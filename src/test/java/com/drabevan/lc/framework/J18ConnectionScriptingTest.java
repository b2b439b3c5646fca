package com.drabevan.lc.framework;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J18: __ondisconnect runs its target when the server drops the link; __tryconnect reconnects and runs its success target. */
@RunWith(RobolectricTestRunner.class)
public class J18ConnectionScriptingTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void lostTargetThenTryConnect() throws Exception {
		app = Framework.start("j18", "Watch and drop");
		Framework.tap(app, "Watch and drop");
		app.show("Link lost, reconnect");
		Framework.tap(app, "Link lost, reconnect");
		app.show("Back online");
		Framework.received(app, Framework.named("CLIENT_INFO", "connection", 2));
	}
}
