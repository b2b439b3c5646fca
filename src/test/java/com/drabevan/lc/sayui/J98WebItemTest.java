package com.drabevan.lc.sayui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.drabevan.lc.AppHarness;
import com.drabevan.say.ui.controllers.SayUILandingPageViewController;
import com.drabevan.say.ui.controllers.SayUIWebViewController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J98: a web item of the survey list opens its URL with the respondent's parameters filled in. */
@RunWith(RobolectricTestRunner.class)
public class J98WebItemTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void webItemOpensItsUrlWithTheRespondentsParameter() throws Exception {
		app = new AppHarness("src/test/resources/sayui/web");
		app.start();
		SayUILandingPageViewController home = Screens.await(SayUILandingPageViewController.class);
		Screens.drawerItem(home, "Sign in").performClick();
		home.onRefresh();
		assertTrue(AppHarness.waitFor(() -> app.screenText().contains("Panel site"), 10000));
		app.tap("Panel site");

		SayUIWebViewController web = Screens.await(SayUIWebViewController.class);
		WebView view = Screens.find(web.rootView, WebView.class);
		assertEquals("https://example.org/p?who=r42-panel", shadowOf(view).getLastLoadedUrl());
	}
}
