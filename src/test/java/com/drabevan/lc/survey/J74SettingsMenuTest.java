package com.drabevan.lc.survey;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * J74 options menu outside a survey: with the style's settings flag the menu offers Settings,
 * About and Sign out, and each runs the target the section names for it.
 */
@RunWith(RobolectricTestRunner.class)
public class J74SettingsMenuTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void menuItemsRunTheSectionsTargets() throws Exception {
		app = new SurveyApp("src/test/resources/survey/menu");
		app.start();
		app.show("Welcome home");
		RoboMenu menu = J74OptionsMenuTest.openOptionsMenu(app.controller.get());
		assertEquals(java.util.List.of("Settings", "About", "Sign out"), J74OptionsMenuTest.titles(menu));
		app.controller.get().onOptionsItemSelected(menu.findMenuItem("Settings"));
		app.show("Your settings");
		menu = J74OptionsMenuTest.openOptionsMenu(app.controller.get());
		app.controller.get().onOptionsItemSelected(menu.findMenuItem("Sign out"));
		app.show("You are signed out");
	}
}
