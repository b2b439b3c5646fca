package com.drabevan.lc.answers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drabevan.lc.AppHarness;
import com.drabevan.lc.FrameworkTabs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J36: a menu shown as tabs: tapping a tab shows its target; a tab with reload-surveys=1 runs the pending survey reload. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { FrameworkTabs.Host.class, FrameworkTabs.Spec.class })
public class J36TabsTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void tappedTabShowsItsTargetAndReloadsSurveys() throws Exception {
		app = Jobs.start("tabs", "Nothing new today");
		asked(app, "__msg(reload_pending)");
		assertFalse(app.screenText().contains("Your surveys"));
		assertFalse(app.server.received().toString().contains("reload_asked"));
		app.tap("Surveys");
		Jobs.waitShown(app, "Your surveys");
		asked(app, "__msg(reload_asked)");
	}

	private static void asked(AppHarness app, String msg) {
		assertTrue(msg + " not sent", AppHarness.waitFor(() -> app.server.received().stream()
				.anyMatch(m -> msg.equals(m.get("value"))), 20000));
	}
}
