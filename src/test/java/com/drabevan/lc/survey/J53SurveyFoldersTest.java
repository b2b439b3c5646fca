package com.drabevan.lc.survey;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.drabevan.lc.AppHarness;
import com.drabevan.say.ui.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J53 folders: a survey list with a folder shows it on the home screen; tapping it opens it (its surveys and the breadcrumb), back closes it. */
@RunWith(RobolectricTestRunner.class)
public class J53SurveyFoldersTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void folderOpensWithItsSurveysAndClosesAgain() throws Exception {
		app = new SurveyApp("src/test/resources/survey/folders");
		app.startAs("lena", "Drinks");
		app.show("Coffee habits");
		assertTrue(app.screenText(), !app.screenText().contains("Juice habits"));

		app.tap("Drinks");
		app.show("Juice habits");
		View breadcrumb = app.controller.get().findViewById(R.id.folder_navigation);
		assertTrue(app.screenText(), breadcrumb.getVisibility() == View.VISIBLE && app.screenText().contains("Drinks") && !app.screenText().contains("Coffee habits"));

		app.back();
		app.show("Coffee habits");
		assertTrue(app.screenText(), breadcrumb.getVisibility() == View.GONE && !app.screenText().contains("Juice habits"));
	}
}
