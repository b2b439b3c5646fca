package com.drabevan.lc.sayui;

import static org.junit.Assert.assertTrue;

import com.drabevan.lc.AppHarness;
import com.drabevan.say.ui.controllers.SayUILandingPageViewController;
import com.drabevan.say.ui.controllers.SayUITextBoxViewController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J99: the home screen; pull to refresh fetches the survey list, the drawer menu opens its items. */
@RunWith(RobolectricTestRunner.class)
public class J99HomeScreenTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void pullToRefreshListsTheServersSurveysAndTheDrawerOpensItsItems() throws Exception {
		app = new AppHarness("src/test/resources/sayui/home");
		app.start();
		SayUILandingPageViewController home = Screens.await(SayUILandingPageViewController.class);
		assertTrue(AppHarness.waitFor(() -> app.screenText().contains("Pull down to refresh"), 5000));

		// The swipe gesture ends in the layout's OnRefreshListener, which is the screen.
		home.onRefresh();
		assertTrue("screen was:\n" + app.screenText(), AppHarness.waitFor(() -> app.screenText().contains("Shopping habits"), 10000));

		Screens.drawerItem(home, "About this app").performClick();
		Screens.await(SayUITextBoxViewController.class);
		assertTrue(AppHarness.waitFor(() -> app.screenText().contains("Version one"), 5000));
	}
}
