package com.drabevan.lc.notify;

import static org.junit.Assert.assertEquals;

import android.app.Notification;

import com.drabevan.lclib.LumiCompassFirebaseMessagingService;
import com.drabevan.lclib.LumiCompassLibNotificationList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J78 push display: a data message for this install becomes a system notification and a notification-center row. */
@RunWith(RobolectricTestRunner.class)
public class J78PushDisplayTest {

	@Test
	public void pushForThisInstallIsShownAndFiled() throws Exception {
		LumiCompassFirebaseMessagingService service = Push.service();
		service.onNewToken("fcm-token-1");

		service.onMessageReceived(Push.message(Push.storedUuid(), null, "A <b>new</b> survey is open"));

		Notification shown = Push.notifications().getNotification(0);
		assertEquals("A new survey is open", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("RemoteNotification", shown.getChannelId());
		JSONObject row = LumiCompassLibNotificationList.getInstance().getNotificationList().getJSONObject(0);
		assertEquals("push_notification", row.getString("type"));
		assertEquals("A <b>new</b> survey is open", row.getString("text"));
	}
}
