package com.drabevan.lc.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dorvovik.Re4ctorActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J74 options menu: in a survey whose style enables it, the menu offers Pause and Stop; Stop asks
 * with the style's texts and, confirmed, stops the survey (entry saved as incomplete, restart-target).
 */
@RunWith(RobolectricTestRunner.class)
public class J74OptionsMenuTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void stopFromTheMenuStopsTheSurvey() throws Exception {
		app = new SurveyApp("src/test/resources/survey/flow");
		app.startAs("lee", "Evening check");
		app.tap("Evening check");
		app.show("How was your evening?");
		app.type("Calm");
		app.tap("Next");
		app.show("Anything else?");
		RoboMenu menu = openOptionsMenu(app.controller.get());
		assertEquals(List.of("Pause", "Stop"), titles(menu));
		app.controller.get().onOptionsItemSelected(menu.findMenuItem("Stop"));
		SurveyApp.idle();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Stop the check?", String.valueOf(shadowOf(confirm).getTitle()));
		assertEquals("Stop now", String.valueOf(confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText()));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SurveyApp.idle();
		app.show("Stopped, answers so far are sent");
		Map<String, Object> answer = app.server.awaitPacket("COMPASS_ANSWER", 25000);
		assertNotNull(answer);
		assertEquals("incomplete", SurveyApp.find(answer, "EntryType").get("text"));
		assertEquals("Calm", SurveyApp.find(answer, "s1011.q1.t").get("text"));
	}

	/** The options menu as Android builds it when the user opens it: create, then prepare. */
	static RoboMenu openOptionsMenu(Re4ctorActivity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	static List<String> titles(RoboMenu menu) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) titles.add(String.valueOf(menu.getItem(i).getTitle()));
		return titles;
	}
}
