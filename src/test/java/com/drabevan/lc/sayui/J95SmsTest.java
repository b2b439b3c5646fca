package com.drabevan.lc.sayui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.SmsManager;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

/** J95: an SMS object sends its text through SmsManager; each SMS's "sent" report runs only its own targets. */
@RunWith(RobolectricTestRunner.class)
public class J95SmsTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void eachSmsReportRunsOnlyItsOwnTarget() throws Exception {
		app = new AppHarness("src/test/resources/sayui/links");
		Activity activity = app.start();
		app.show("Text us");
		app.tap("Text us");
		ShadowSmsManager.TextSmsParams first = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+4479111234", first.getDestinationAddress());
		assertEquals("Please call me back", first.getText());
		app.tap("Text the depot");
		ShadowSmsManager.TextSmsParams second = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("Pallet 7 is ready", second.getText());

		// The radio reports each send as the system does: its sent PendingIntent's broadcast with a result code.
		report(activity, first, Activity.RESULT_OK);
		app.show("Your message was sent");
		assertFalse(app.screenText().contains("The depot note went out"));
		report(activity, second, SmsManager.RESULT_ERROR_NO_SERVICE);
		app.show("The depot note did not go out");
	}

	private static void report(Activity activity, ShadowSmsManager.TextSmsParams sms, int resultCode) {
		activity.sendOrderedBroadcast(shadowOf(sms.getSentIntent()).getSavedIntent(), null, null, null, resultCode, null, null);
		AppHarness.idle();
	}
}
