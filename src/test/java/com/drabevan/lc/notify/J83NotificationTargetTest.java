package com.drabevan.lc.notify;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.drabevan.lc.AppHarness;
import com.drabevan.lclib.LumiCompassFirebaseMessagingService;
import com.drabevan.lclib.LumiCompassLibPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J83 notification-target routing: tapping a push notification opens the notification center. */
@RunWith(RobolectricTestRunner.class)
public class J83NotificationTargetTest {

	private AppHarness app;

	@Before
	public void setUp() throws Exception {
		app = new AppHarness("src/test/resources/notify/j83");
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void tappingAPushOpensTheNotificationCenter() throws Exception {
		app.start();
		assertTrue(app.screenText(), AppHarness.waitFor(() -> app.screenText().contains("Inbox") && LumiCompassLibPlugin.getUserId() != null, 20000));
		LumiCompassFirebaseMessagingService service = Push.service();
		service.onNewToken("fcm-token-1");
		service.onMessageReceived(Push.message(Push.storedUuid(), "RESP-7", "Thanks for your answers"));

		Intent tapped = shadowOf(Push.notifications().getNotification(0).contentIntent).getSavedIntent();
		// Android pauses the singleTop activity, hands it the new intent and resumes it.
		app.controller.pause().newIntent(tapped).resume();
		assertTrue(AppHarness.waitFor(() -> "notification_center".equals(Push.screenId()), 10000));
		assertTrue(app.screenText(), app.screenText().contains("Thanks for your answers"));
	}
}
