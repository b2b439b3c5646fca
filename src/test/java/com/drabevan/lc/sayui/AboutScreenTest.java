package com.drabevan.lc.sayui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J101: the SayUI about screen opens from the factory on the form "about", shows the build number when the
 * application meta-data sets SHOW_BUILD, and opens its privacy link in a custom tab.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void aboutScreenShowsItsTextsAndOpensThePrivacyLink() throws Exception {
		app = new AppHarness("src/test/resources/sayui/about");
		app.start();
		app.show("About the app");
		ApplicationInfo info = shadowOf(app.controller.get().getPackageManager())
				.getInternalMutablePackageInfo(app.controller.get().getPackageName()).applicationInfo;
		if (info.metaData == null) info.metaData = new Bundle();
		info.metaData.putBoolean("SHOW_BUILD", true);
		info.metaData.putString("UI_BUILD_NUMBER", "417");
		app.tap("About the app");
		assertTrue("screen was:\n" + app.screenText(), AppHarness.waitFor(
				() -> app.screenText().contains("We ask, you answer.") && app.screenText().contains("Thank you for taking part."), 20000));
		assertTrue(app.screenText(), app.screenText().contains("BuildNr: 417"));
		app.tap("Privacy policy");
		Intent tab = shadowOf(app.controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tab.getAction());
		assertEquals("https://privacy.example/policy", tab.getDataString());
		assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
	}
}
