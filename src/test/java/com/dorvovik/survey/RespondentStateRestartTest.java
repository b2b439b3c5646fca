package com.dorvovik.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvovik.ReactorController;
import com.dorvovik.Re4ctorActivity;
import com.drabevan.lc.AppHarness;
import com.drabevan.lclib.LumiCompassLibPlugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The respondent state its SurveyHandler keeps is read back by the next one after an app restart. */
@RunWith(RobolectricTestRunner.class)
public class RespondentStateRestartTest {

	private AppHarness app;

	private static RespondentState state() {
		LumiCompassLibPlugin plugin = (LumiCompassLibPlugin) ReactorController.reactorController
				.getRegisteredPlugin(LumiCompassLibPlugin.class);
		return plugin.getSurveyHandler().getRespondentState();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void stateSurvivesARestart() throws Exception {
		app = new AppHarness("stubs/content");
		app.start();
		RespondentState before = state();
		long start = System.currentTimeMillis();
		before.addSurveyCompleted(start, "41");
		before.setLatestEntryType("41", "completed");
		String seed = before.getRandomSeed();
		before.saveRespondentState();

		ReactorController.reactorController.destroyApp();
		AppHarness.idle();
		app.controller = Robolectric.buildActivity(Re4ctorActivity.class).setup();

		RespondentState after = state();
		assertFalse(before == after);
		assertTrue(after.isSurveyEntryComplete("41", String.valueOf(start)));
		assertEquals("completed", after.getLatestEntryTypeForSurvey("41"));
		assertEquals(1, after.getEntriesToday("41"));
		assertEquals(seed, after.getRandomSeed());
		Long.valueOf(after.getRandomSeed());
	}
}
