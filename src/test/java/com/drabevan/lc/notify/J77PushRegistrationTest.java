package com.drabevan.lc.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drabevan.lc.AppHarness;
import com.drabevan.lclib.LumiCompassFirebaseMessagingService;
import com.drabevan.lclib.LumiCompassLibNotificationList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J77 remote push registration: allowing notifications sends the FCM token to the server; refusing silences pushes. */
@RunWith(RobolectricTestRunner.class)
public class J77PushRegistrationTest {

	private AppHarness app;

	@Before
	public void setUp() throws Exception {
		app = new AppHarness("src/test/resources/notify/j77");
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void allowingSendsTheTokenAndRefusingSilencesPushes() throws Exception {
		app.start();
		app.show("Allow notifications");
		LumiCompassFirebaseMessagingService service = Push.service();
		service.onNewToken("fcm-token-1");

		app.tap("Allow notifications");
		assertTrue(AppHarness.waitFor(() -> app.server.pushTokens.latest() != null, 10000));
		String[] registration = app.server.pushTokens.latest();
		assertEquals("fcm-token-1", registration[0]);
		service.onMessageReceived(Push.message(registration[1], null, "first"));

		app.tap("No notifications");
		service.onMessageReceived(Push.message(registration[1], null, "second"));
		assertEquals(1, LumiCompassLibNotificationList.getInstance().getNotificationList().length());
		assertEquals(1, Push.notifications().size());
	}
}
