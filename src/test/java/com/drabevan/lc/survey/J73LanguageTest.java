package com.drabevan.lc.survey;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J73 language: picking a language and saving (__lc_saveform) sends the option's "lang" as the
 * answer to langsettings.langselect; the first choice counts as set, a different one as changed.
 */
@RunWith(RobolectricTestRunner.class)
public class J73LanguageTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void savedLanguageIsSentAndReportedSetThenChanged() throws Exception {
		app = new SurveyApp("src/test/resources/survey/lang");
		app.start();
		app.show("Deutsch");
		app.tap("Deutsch");
		app.tap("Save");
		app.show("Language set to Deutsch");
		app.tap("Change");
		app.show("English");
		app.tap("English");
		app.tap("Save");
		app.show("Language changed to English");
		assertEquals(List.of("de", "en"), langs());
	}

	/** The texts of the language answers the stand-in received, once both have arrived. */
	private List<Object> langs() {
		SurveyApp.waitFor(() -> answers().size() >= 2, 25000);
		return answers();
	}

	private List<Object> answers() {
		return app.server.received().stream()
				.filter(r -> "TEXT_ANSWER".equals(r.get("name")) && "langsettings.langselect".equals(r.get("answerId")))
				.map(r -> r.get("text")).collect(Collectors.toList());
	}
}
