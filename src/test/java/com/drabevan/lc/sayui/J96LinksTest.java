package com.drabevan.lc.sayui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J96: platform requests open the browser, the mail app and the dialler, or run a reactor:invoke target. */
@RunWith(RobolectricTestRunner.class)
public class J96LinksTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void eachLinkKindReachesItsHandler() throws Exception {
		app = new AppHarness("src/test/resources/sayui/links");
		Activity activity = app.start();
		app.show("Website");

		app.tap("Website");
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://example.org/help?lang=en", web.getDataString());

		app.tap("Mail us");
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "help@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Question", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		app.tap("Call us");
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+4420123456", call.getDataString());

		app.tap("Read about");
		assertTrue(AppHarness.waitFor(() -> app.screenText().contains("Made with the stand-in"), 5000));
	}
}
