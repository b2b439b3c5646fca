package com.drabevan.lc.notify;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.drabevan.lclib.LumiCompassFirebaseMessagingService;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.c2dm.C2DMPlugin;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Test helpers of the notification tests: what Firebase would do (create the app's messaging service, hand it
 * tokens and data messages), the notification-center file an earlier run left, and what is on screen.
 */
final class Push {

	static LumiCompassFirebaseMessagingService service() {
		return Robolectric.setupService(LumiCompassFirebaseMessagingService.class);
	}

	/** A data message as the server sends it: {"payload": "{aps:{alert}, notification-uuid, extra-data}"}. */
	static RemoteMessage message(String uuid, String respondentId, String text) throws JSONException {
		JSONObject payload = new JSONObject().put("aps", new JSONObject().put("alert", text));
		if (uuid != null) payload.put("notification-uuid", uuid);
		if (respondentId != null) payload.put("extra-data", new JSONObject().put("compass-resp-id", respondentId));
		return new RemoteMessage.Builder("server@fcm.googleapis.com").addData("payload", payload.toString()).build();
	}

	/** The notification UUID the app stored with its token. */
	static String storedUuid() {
		return Re4ctorApplication.currentApp.getStorageManager().getPersistentProperty(C2DMPlugin.PROPERTY_NOTIFICATION_UUID);
	}

	/** The object id of the screen on top. */
	static String screenId() {
		return ReactorController.reactorController.getCurrentUI().getObject().getObjectId();
	}

	/** Writes the notification-center list as an earlier run of the app left it (one serialized JSON array string). */
	static void storeInbox(JSONObject... rows) throws IOException {
		File dir = Re4ctorApplication.currentApp.getDir("NotificationList", Context.MODE_PRIVATE);
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "notification_center_list.json")))) {
			out.writeObject(new JSONArray(java.util.Arrays.asList(rows)).toString());
		}
	}

	/** A notification-center row received ageMillis ago. */
	static JSONObject row(String text, long ageMillis) throws JSONException {
		return new JSONObject().put("id", text).put("text", text).put("type", "push_notification")
				.put("is_read", false).put("timestamp", System.currentTimeMillis() - ageMillis);
	}

	static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}
}
