package com.drabevan.lc.sayui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import com.drabevan.lc.AppHarness;
import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUILandingPageViewController;
import com.drabevan.say.ui.controllers.SayUITextBoxViewController;
import com.drabevan.say.ui.controllers.SayUIWebViewController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J47: a text box with content-web-url opens as a SayUI web view; a finished page matching the finish criteria runs on-finish. */
@RunWith(RobolectricTestRunner.class)
public class J47WebViewTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void webViewLoadsItsUrlAndFinishesOnTheCriteria() throws Exception {
		app = new AppHarness("src/test/resources/sayui/web");
		app.start();
		SayUILandingPageViewController home = Screens.await(SayUILandingPageViewController.class);
		Screens.drawerItem(home, "Help pages").performClick();

		SayUIWebViewController web = Screens.await(SayUIWebViewController.class);
		WebView view = Screens.find(web.rootView, WebView.class);
		assertEquals("https://example.org/help/start", shadowOf(view).getLastLoadedUrl());
		// The page is not fetched here; the WebView reports its pages to its client as it would.
		shadowOf(view).getWebViewClient().onPageFinished(view, "https://example.org/help/next");
		assertTrue(Screens.current() == web);
		shadowOf(view).getWebViewClient().onPageFinished(view, "https://example.org/help/finished?ok=1");
		Screens.await(SayUITextBoxViewController.class);
		assertTrue(AppHarness.waitFor(() -> app.screenText().contains("You have read the help pages"), 5000));
	}
}
