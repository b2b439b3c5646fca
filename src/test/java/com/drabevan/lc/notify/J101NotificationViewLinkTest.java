package com.drabevan.lc.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.drabevan.lc.AppHarness;
import com.drabevan.say.ui.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J101 notification view: a mail link in a received message opens the mail app on that address. */
@RunWith(RobolectricTestRunner.class)
public class J101NotificationViewLinkTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void mailLinkInTheMessageOpensTheMailApp() throws Exception {
		app = new AppHarness("src/test/resources/notify/j81");
		app.start();
		app.show("Notifications");
		Push.service().onNewToken("fcm-token-1");
		Push.service().onMessageReceived(Push.message(Push.storedUuid(), null,
				"Questions? <a href=\"mailto:help@example.org\">Write to us</a>"));
		app.tap("Notifications");
		assertTrue(app.screenText(), AppHarness.waitFor(() -> app.screenText().contains("Questions? Write to us"), 10000));
		app.tap("Questions? Write to us");
		assertTrue(AppHarness.waitFor(() -> "notification_view".equals(Push.screenId()), 10000));

		TextView body = app.controller.get().findViewById(R.id.notification_body);
		Spanned text = (Spanned) body.getText();
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(body);
		Intent mail = shadowOf(app.controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:help@example.org", mail.getDataString());
	}
}
