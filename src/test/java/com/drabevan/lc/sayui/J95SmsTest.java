package com.drabevan.lc.sayui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.SmsManager;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

/** J95: an SMS object sends its text through SmsManager; the "sent" report runs its success target. */
@RunWith(RobolectricTestRunner.class)
public class J95SmsTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void smsIsSentAndTheSentReportRunsTheSuccessTarget() throws Exception {
		app = new AppHarness("src/test/resources/sayui/links");
		Activity activity = app.start();
		app.show("Text us");
		app.tap("Text us");

		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+4479111234", sms.getDestinationAddress());
		assertEquals("Please call me back", sms.getText());
		// The radio reports the send as the system does: the sent PendingIntent's broadcast with RESULT_OK.
		activity.sendOrderedBroadcast(shadowOf(sms.getSentIntent()).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
		assertTrue(AppHarness.waitFor(() -> app.screenText().contains("Your message was sent"), 5000));
	}
}
