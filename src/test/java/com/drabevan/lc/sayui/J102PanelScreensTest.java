package com.drabevan.lc.sayui;

import static org.junit.Assert.assertTrue;

import com.dorvovik.ReactorController;
import com.drabevan.lc.AppHarness;
import com.drabevan.say.ui.SayUIPanelPlugin;
import com.drabevan.say.ui.panel.controllers.SayUIPanelRewardViewController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J102: the panel screens; the rewards screen shows the points the server sends for it. */
@RunWith(RobolectricTestRunner.class)
public class J102PanelScreensTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void rewardsScreenShowsThePointsFromTheServer() throws Exception {
		app = new AppHarness("src/test/resources/sayui/panel");
		app.start();
		assertTrue(AppHarness.waitFor(() -> app.screenText().contains("My rewards"), 20000));
		app.tap("Refresh rewards");
		SayUIPanelPlugin panel = (SayUIPanelPlugin) ReactorController.reactorController.getRegisteredPlugin(SayUIPanelPlugin.class);
		assertTrue(AppHarness.waitFor(() -> panel.getData("rewards").length() > 0, 10000));
		app.tap("My rewards");
		Screens.await(SayUIPanelRewardViewController.class);
		assertTrue("screen was:\n" + app.screenText(), AppHarness.waitFor(() -> app.screenText().contains("1250"), 10000));
	}
}
