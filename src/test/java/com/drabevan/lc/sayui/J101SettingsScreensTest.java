package com.drabevan.lc.sayui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.StorageManager;
import com.drabevan.lc.AppHarness;
import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIFormViewController;
import com.drabevan.say.ui.controllers.SayUILanguageViewController;
import com.drabevan.say.ui.controllers.SayUISettingsMenuViewController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * J101: the SayUI settings menu stores a checkbox row's toggle, opens the language screen, whose
 * choice is sent as the option's language code, and opens the privacy text.
 */
@RunWith(RobolectricTestRunner.class)
public class J101SettingsScreensTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void settingsToggleChooseLanguageAndShowPrivacy() throws Exception {
		app = new AppHarness("src/test/resources/sayui/settings");
		app.start();
		Screens.await(SayUISettingsMenuViewController.class);
		StorageManager storage = Re4ctorApplication.currentApp.getStorageManager();
		String was = storage.getPersistentProperty("google-analytics");
		app.tap("Share usage statistics");
		assertEquals("1".equals(was) ? "0" : "1", storage.getPersistentProperty("google-analytics"));

		app.tap("Language");
		SayUILanguageViewController language = Screens.await(SayUILanguageViewController.class);
		app.tap("Deutsch");
		language.rootView.findViewById(R.id.top_title_bar_button_custom).performClick();
		Map<String, Object> sent = app.server.awaitPacket("TEXT_ANSWER", 25000);
		assertEquals("langsettings.langselect", sent.get("answerId"));
		assertEquals("de", sent.get("text"));

		Screens.await(SayUISettingsMenuViewController.class, language);
		app.tap("Privacy");
		Screens.await(SayUIFormViewController.class);
		assertTrue(app.screenText(), app.screenText().contains("We keep your answers for two years."));
	}
}
