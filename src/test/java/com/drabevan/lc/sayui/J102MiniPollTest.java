package com.drabevan.lc.sayui;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.EditText;

import com.drabevan.lc.AppHarness;
import com.drabevan.lc.R;
import com.drabevan.say.ui.controllers.SayUIChoiceInputViewController;
import com.drabevan.say.ui.panel.controllers.SayUIPanelPollGraphMenuViewController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J102 mini-polls and J42 poll graph: the survey list keeps a mini-poll off the menu;
 * __ls_open_minipolls opens it; once it is saved (completed) the same macro goes to its fallback, the
 * panel poll graph (type 28), which shows the server's bars with the saved vote added, as shares.
 */
@RunWith(RobolectricTestRunner.class)
public class J102MiniPollTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void miniPollOpensFromTheMacroAndEndsOnItsPollGraph() throws Exception {
		app = new AppHarness("src/test/resources/sayui/minipoll");
		Activity activity = app.start();
		app.show("Sign in");
		((EditText) activity.findViewById(R.id.username)).setText("lou");
		((EditText) activity.findViewById(R.id.password)).setText("secret");
		activity.findViewById(R.id.login_btn).performClick();
		app.show("Coffee habits");
		assertFalse(app.screenText().contains("Fruit poll"));

		app.tap("Today's poll");
		SayUIChoiceInputViewController poll = Screens.await(SayUIChoiceInputViewController.class);
		app.show("Which fruit do you like best?");
		app.tap("Apples");
		Screens.next(poll);
		Screens.await(SayUIPanelPollGraphMenuViewController.class);
		app.show("Apples");
		app.show("75%");
		app.show("25%");
	}
}
