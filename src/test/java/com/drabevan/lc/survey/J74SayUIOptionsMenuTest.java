package com.drabevan.lc.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dorvovik.ReactorController;
import com.drabevan.say.ui.SayUIRe4ctorViewController;
import com.drabevan.say.ui.controllers.SayUIViewController;
import com.drabevan.say.ui.interfaces.SayUIQuestionInterface;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J74 on SayUI question screens: their survey menu offers Pause and Stop; Stop, confirmed, stops
 * the survey (entry saved as incomplete, restart-target). No view of this app calls the screens'
 * menu entry (SayUIQuestionInterface.invokeMenuButton), so the test calls it where a button would.
 */
@RunWith(RobolectricTestRunner.class)
public class J74SayUIOptionsMenuTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void stopFromTheSurveyMenuStopsTheSurvey() throws Exception {
		app = new SurveyApp("src/test/resources/survey/flow");
		app.startAs("sam", "Night check");
		app.tap("Night check");
		app.show("How was your night?");
		app.type("Calm");
		screen().rootView.findViewById(com.drabevan.say.ui.R.id.fab).performClick();
		SurveyApp.idle();
		app.show("Anything else?");
		((SayUIQuestionInterface) screen().getModel()).invokeMenuButton();
		SurveyApp.idle();
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("[Pause, Stop]", java.util.Arrays.toString(shadowOf(menu).getItems()));
		shadowOf(menu).clickOnItem(1);
		SurveyApp.idle();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Stop the check?", String.valueOf(shadowOf(confirm).getTitle()));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SurveyApp.idle();
		Map<String, Object> answer = app.server.awaitPacket("COMPASS_ANSWER", 20000);
		assertNotNull(answer);
		assertEquals("incomplete", SurveyApp.find(answer, "EntryType").get("text"));
		assertEquals("Calm", SurveyApp.find(answer, "q1").get("text"));
	}

	private static SayUIViewController screen() {
		return ((SayUIRe4ctorViewController) ReactorController.reactorController.getCurrentUI()).viewController;
	}
}
