package com.drabevan.lc.survey;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.dorvovik.ReactorController;
import com.drabevan.lclib.LumiCompassLibPlugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J71 without a user: a survey link with a token makes the respondent anonymous; the first reset after the link's own clear on start keeps that, a later reset ends it. */
@RunWith(RobolectricTestRunner.class)
public class J71AnonymousLinkTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void aSecondResetEndsTheAnonymousRespondent() throws Exception {
		app = new SurveyApp("src/test/resources/survey/flow");
		app.start();
		app.show("Sign in");
		app.restart(new Intent(Intent.ACTION_VIEW, Uri.parse("lumisurvey://open/survey?sid=1002&token=t1")));
		assertTrue(SurveyApp.waitFor(() -> plugin().isAnonymous(), 20000));
		// as the entry section's start runs it with the link kept: the link's anonymous data is cleared and set again
		ReactorController.reactorController.getCurrentSection().invokeTarget("__lc_has_user_id(surveys,login)");
		SurveyApp.idle();
		assertTrue(plugin().isAnonymous());
		ReactorController.reactorController.getCurrentSection().invokeTarget("__lc_resetapp");
		SurveyApp.idle();
		assertTrue(plugin().isAnonymous());
		ReactorController.reactorController.getCurrentSection().invokeTarget("__lc_resetapp");
		SurveyApp.idle();
		assertFalse(plugin().isAnonymous());
	}

	private static LumiCompassLibPlugin plugin() {
		return (LumiCompassLibPlugin) ReactorController.reactorController.getRegisteredPlugin(LumiCompassLibPlugin.class);
	}
}
