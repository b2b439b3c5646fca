package com.drabevan.lc.sayui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.drabevan.lc.AppHarness;
import com.drabevan.say.ui.helpers.WebItemHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of link routing: which URL goes to which handler, and the targets web items turn into. */
@RunWith(RobolectricTestRunner.class)
public class LinkRoutingRulesTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void urlsAndWebItemsRouteByTheirForm() throws Exception {
		app = new AppHarness("src/test/resources/sayui/links");
		Activity activity = app.start();
		app.show("Website");
		ReactorController controller = ReactorController.reactorController;

		controller.openURL("http://example.org/plain");
		assertEquals("http://example.org/plain", shadowOf(activity).getNextStartedActivity().getDataString());

		controller.openURL("mailto:help@example.org");
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("help@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertFalse("no subject without one", mail.hasExtra(Intent.EXTRA_SUBJECT));

		controller.openURL("tel:+4420123456");
		assertNull("only tel:// dials", shadowOf(activity).getNextStartedActivity());
		controller.openURL("ftp://example.org/file");
		assertNull("unknown schemes open nothing", shadowOf(activity).getNextStartedActivity());

		controller.openURL("reactor:invoke:about");
		assertTrue(AppHarness.waitFor(() -> app.screenText().contains("Made with the stand-in"), 5000));

		ReactorSection section = controller.getCurrentSection();
		assertEquals("__gotolink(https://example.org/a)",
				WebItemHelper.getWebItemTarget(section, new JSONObject().put("web_item_url", "example.org/a")));
		assertEquals("__gotolink(http://example.org/a,1,,__back)", WebItemHelper.getWebItemTarget(section,
				new JSONObject().put("web_item_url", "http://example.org/a").put("web_item_open_internal", "1")));
		assertEquals("", WebItemHelper.getWebItemTarget(section, new JSONObject().put("web_item_url", "")));
		assertEquals("a parameter the respondent has no sample for stays as it is",
				"__gotolink(https://example.org/p?x=#web_item_url_parameter2#)", WebItemHelper.getWebItemTarget(section,
						new JSONObject().put("web_item_url", "https://example.org/p?x=#web_item_url_parameter2#")));
	}
}
