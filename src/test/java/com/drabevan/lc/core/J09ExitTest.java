package com.drabevan.lc.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J09 exit: the __exit macro finishes the activity, closes the gateway socket and stops the reactor. */
@RunWith(RobolectricTestRunner.class)
public class J09ExitTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.server.stop();
	}

	@Test
	public void exitMacroShutsTheAppDown() throws Exception {
		app = new AppHarness("src/test/resources/core");
		app.start();
		app.show("Exit");
		app.tap("Exit");
		assertTrue(app.controller.get().isFinishing());
		assertFalse(Re4ctorApplication.currentApp.isRe4ctorRunning());
		assertTrue(AppHarness.waitFor(() -> !ReactorController.reactorController.isConnectedOrConnecting(), 5000));
	}
}
