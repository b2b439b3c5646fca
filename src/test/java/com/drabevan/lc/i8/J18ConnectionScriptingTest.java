package com.drabevan.lc.i8;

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
		app = I8.start("j18", "Watch and drop");
		I8.tap(app, "Watch and drop");
		app.show("Link lost, reconnect");
		I8.tap(app, "Link lost, reconnect");
		app.show("Back online");
		I8.received(app, I8.named("CLIENT_INFO", "connection", 2));
	}
}
