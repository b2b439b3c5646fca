package com.drabevan.lc.sayui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.dorvovik.ReactorController;
import com.drabevan.lc.AppHarness;
import com.drabevan.say.ui.R;
import com.drabevan.say.ui.SayUIPanelPlugin;
import com.drabevan.say.ui.controllers.SayUIWebViewController;
import com.drabevan.say.ui.panel.controllers.SayUIPanelProfileMenuViewController;
import com.drabevan.say.ui.panel.controllers.SayUIPanelRewardViewController;

import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J102: the panel's data screens: the profile screen shows the profile the server sends and a profile
 * edit goes back as edit-profile-message; the rewards screen shows the server's points, and its redeem
 * button opens the perks page whose address the server sends.
 */
@RunWith(RobolectricTestRunner.class)
public class J102PanelScreensTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void profileAndRewardsShowTheServersDataEditsAndPerksGoThroughIt() throws Exception {
		app = new AppHarness("src/test/resources/sayui/panel");
		app.start();
		app.show("My rewards");
		// The data is fetched before its screen opens: a reply could beat the screen onto the stack.
		app.tap("Refresh panel data");
		SayUIPanelPlugin panel = (SayUIPanelPlugin) ReactorController.reactorController.getRegisteredPlugin(SayUIPanelPlugin.class);
		assertTrue(AppHarness.waitFor(() -> panel.getData("rewards").length() > 0 && panel.getData("profile").length() > 0, 10000));
		app.tap("My profile");
		SayUIPanelProfileMenuViewController profile = Screens.await(SayUIPanelProfileMenuViewController.class);
		assertTrue("screen was:\n" + app.screenText(), AppHarness.waitFor(() -> app.screenText().contains("anna@example.org"), 10000));
		profile.rootView.findViewById(R.id.top_title_bar_button_custom).performClick(); // edit
		AppHarness.idle();
		app.type("Anna Maria");
		profile.rootView.findViewById(R.id.top_title_bar_button_custom).performClick(); // save
		Supplier<Object> edit = () -> app.server.received().stream()
				.filter(m -> "edit-profile-message".equals(m.get("binaryType"))).findFirst().map(m -> m.get("utf")).orElse(null);
		assertTrue(app.server.received().toString(), AppHarness.waitFor(() -> edit.get() != null, 10000));
		assertEquals("{\"first_name\":\"Anna Maria\"}", edit.get());

		app.back();
		assertTrue(AppHarness.waitFor(() -> app.screenText().contains("Refresh panel data"), 10000));
		app.tap("My rewards");
		Screens.await(SayUIPanelRewardViewController.class);
		assertTrue("screen was:\n" + app.screenText(), AppHarness.waitFor(() -> app.screenText().contains("1250"), 10000));
		app.tap("Redeem points");
		WebView perks = Screens.find(Screens.await(SayUIWebViewController.class).rootView, WebView.class);
		assertEquals("https://perks.example.org/login?member=r42", shadowOf(perks).getLastLoadedUrl());
	}
}
