package com.drabevan.lc.notify;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drabevan.lc.AppHarness;
import com.drabevan.lclib.LumiCompassFirebaseMessagingService;
import com.drabevan.lclib.LumiCompassLibNotificationList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J81 notification center: a received push is listed in the center, opens as a message and is then read. */
@RunWith(RobolectricTestRunner.class)
public class J81NotificationCenterTest {

	private AppHarness app;

	@Before
	public void setUp() throws Exception {
		app = new AppHarness("src/test/resources/notify/j81");
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void pushIsListedOpenedAndMarkedRead() throws Exception {
		app.start();
		app.show("Notifications");
		LumiCompassFirebaseMessagingService service = Push.service();
		service.onNewToken("fcm-token-1");
		service.onMessageReceived(Push.message(Push.storedUuid(), null, "Your reward has arrived"));

		app.tap("Notifications");
		assertTrue(app.screenText(), AppHarness.waitFor(() -> app.screenText().contains("Your reward has arrived"), 10000));
		assertTrue("notification_center".equals(Push.screenId()));
		assertFalse(LumiCompassLibNotificationList.getInstance().getNotificationList().getJSONObject(0).optBoolean("is_read"));

		app.tap("Your reward has arrived");
		assertTrue(AppHarness.waitFor(() -> "notification_view".equals(Push.screenId()), 10000));
		assertTrue(app.screenText().contains("Your reward has arrived"));
		assertTrue(LumiCompassLibNotificationList.getInstance().getNotificationList().getJSONObject(0).getBoolean("is_read"));
	}
}
