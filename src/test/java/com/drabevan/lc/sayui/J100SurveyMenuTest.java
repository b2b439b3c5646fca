package com.drabevan.lc.sayui;

import static org.junit.Assert.assertFalse;

import com.drabevan.lc.AppHarness;
import com.drabevan.lc.FrameworkTabs;
import com.drabevan.say.ui.controllers.SayUISurveyMenuViewController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J100 survey menu: with an entry before it that names no item, and a hidden one, the shown row runs its own target. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { FrameworkTabs.Host.class, FrameworkTabs.Spec.class })
public class J100SurveyMenuTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void theShownRowRunsItsOwnTarget() throws Exception {
		app = new AppHarness("src/test/resources/sayui/surveymenu");
		app.start();
		app.show("Start survey");
		app.tap("Start survey");
		Screens.await(SayUISurveyMenuViewController.class);
		assertFalse(app.screenText().contains("Evening entry"));
		app.tap("Morning entry");
		app.show("Morning chosen");
	}
}
