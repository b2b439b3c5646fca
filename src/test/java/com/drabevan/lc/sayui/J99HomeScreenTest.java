package com.drabevan.lc.sayui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.drabevan.lc.AppHarness;
import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUILandingPageViewController;
import com.drabevan.say.ui.controllers.SayUITextBoxViewController;

import org.json.JSONObject;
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

		// The drawer slides in frame by frame, which nothing draws here: its list is tapped where it shows the item.
		home.rootView.findViewById(R.id.menuButton).performClick();
		ListView drawerList = home.rootView.findViewById(R.id.menuList);
		assertEquals("About this app", drawerList.getAdapter().getCount() == 1 ? ((JSONObject) drawerList.getAdapter().getItem(0)).optString("itemTitle") : null);
		drawerList.getChildAt(0).performClick();
		Screens.await(SayUITextBoxViewController.class);
		assertTrue(AppHarness.waitFor(() -> app.screenText().contains("Version one"), 5000));
	}
}
