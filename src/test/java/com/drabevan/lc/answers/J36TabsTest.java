package com.drabevan.lc.answers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TabHost;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** J36: a menu shown as tabs: tapping a tab shows its target; a tab with reload-surveys=1 runs the pending survey reload. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { J36TabsTest.FrameworkTabHost.class, J36TabsTest.FrameworkTabSpec.class })
public class J36TabsTest {

	/**
	 * Robolectric's own TabHost and TabSpec shadows fake the tabs (its getTabWidget looks android.R.id.tabs
	 * up in the activity, so a tab host not yet on screen has none; text tabs never reach the tab widget).
	 * These empty shadows take their place, so the framework's TabHost runs as on a device.
	 */
	@Implements(TabHost.class)
	public static class FrameworkTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class FrameworkTabSpec {
	}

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
