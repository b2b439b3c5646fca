package com.drabevan.lc.sayui;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.drabevan.lc.AppHarness;
import com.drabevan.say.ui.panel.controllers.SayUIPanelContactMenuViewController;
import com.drabevan.say.ui.panel.controllers.SayUIPanelFaqItemViewController;
import com.drabevan.say.ui.panel.controllers.SayUIPanelFaqMenuViewController;
import com.drabevan.say.ui.panel.controllers.SayUIPanelHelpMenuViewController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J102: the panel's help menu leads to the FAQ (a question and its answer) and the contact rows (a
 * mail, a question form checked by __hasans and __isvalidemail).
 */
@RunWith(RobolectricTestRunner.class)
public class J102PanelInfoScreensTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void helpFaqAndContactScreens() throws Exception {
		app = new AppHarness("src/test/resources/sayui/panelinfo");
		Activity activity = app.start();
		app.show("Help");

		app.tap("Help");
		Screens.await(SayUIPanelHelpMenuViewController.class);
		app.show("What others asked");
		app.tap("Questions and answers");
		Screens.await(SayUIPanelFaqMenuViewController.class);
		app.tap("How do I earn points?");
		Screens.await(SayUIPanelFaqItemViewController.class);
		app.show("Every survey you finish earns points.");

		app.back();
		app.back();
		Screens.await(SayUIPanelHelpMenuViewController.class);
		app.tap("Contact us");
		Screens.await(SayUIPanelContactMenuViewController.class);
		app.tap("Write to us");
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "help@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		app.tap("Ask a question");
		app.tap("Send");
		app.show("Please choose a topic");
		app.back();
		app.tap("Points");
		app.type("anna@");
		app.tap("Send");
		app.show("Please check your email address");
		app.back();
		app.type("anna@example.org");
		app.tap("Send");
		app.show("Thanks, we will answer soon");
	}
}
