/*
 * Receives Firebase Cloud Messaging callbacks: new tokens go to C2DMPlugin.registrationSuccess,
 * and data messages carrying a "payload" JSON string become a system notification. Before parsing,
 * handleMessage loads persistent properties into its own StorageManager and stops only when
 * c2dm.enabled is exactly NO. showNotification takes the body from aps.alert, lets c2dm.text
 * override it, and takes the title from c2dm.title or falls back to the app label.
 * getNotificationIcon, getNotificationIconColor and shouldShowNotification are defaults a subclass
 * can override.
 */
package com.dorvovik.c2dm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorvovik.Console;
import com.dorvovik.StorageManager;
import com.dorvovik.util.HtmlHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ReactorFirebaseMessagingService extends FirebaseMessagingService {
	private static final String	REMOTE_NOTIFICATION_CHANNEL_ID	= "RemoteNotification";

	@Override
	public void onNewToken(String s) {
		handleRegistration(s);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		handleMessage(remoteMessage);
	}

	public void handleMessage(RemoteMessage remoteMessage) {
		// A fresh StorageManager is loaded from this service's context instead of the app's. If
		// loading fails, the error is logged and the notification is still shown.
		StorageManager storageManager = new StorageManager();
		try {
			storageManager.loadPersistentProperties(this);
			if(storageManager.getPersistentProperty(C2DMPlugin.PROPERTY_C2DM_ENABLED) != null && storageManager.getPersistentProperty(C2DMPlugin.PROPERTY_C2DM_ENABLED).equals(C2DMPlugin.NO_VALUE))
				return;
		}
		catch (IOException e) {
			Console.println("Could not load persistent properties to check PROPERTY_C2DM_ENABLED", e);
		}

		Console.println("Handle Firebase remote notification");

		// Messages with an empty data map, or with no "payload" key, are logged and produce no
		// notification.
		if (remoteMessage.getData().size() > 0) {
			String payloadJson = remoteMessage.getData().get("payload");
			Console.println("FCM payload: "+payloadJson);
			if (payloadJson != null && shouldShowNotification(payloadJson) == true) {
				try {
					showNotification(payloadJson);
				}
				catch (JSONException e) {
					Console.println("Could not parse notification JSON", e);
				}
			}
		}
	}

	public void showNotification(String payloadJson) throws JSONException {
		JSONObject payload = new JSONObject(payloadJson);

		JSONObject	apsObj = payload.optJSONObject("aps");
		String		body = null;
		if (apsObj != null) {
			// get throws JSONException when aps has no alert; handleMessage catches it, logs it
			// and shows no notification.
			Object alert = apsObj.get("alert");
			// Yes, it can be either a JSON object or just a string....
			if (alert instanceof JSONObject) {
				body= ((JSONObject)alert).getString("body");
			}
			else if (alert instanceof String) {
				body = (String) alert;
			}
		}

		// c2dm.text wins over aps.alert: with aps.alert "A" and c2dm.text "B", the body is "B".
		JSONObject	c2dmObj	= payload.optJSONObject("c2dm");
		String		title	= null;
		if (c2dmObj != null) {
			// A null default makes a missing key give null, which triggers the app-label fallback
			// below.
			title = c2dmObj.optString("title", null);
			String bodyTmp = c2dmObj.optString("text", null);
			if (bodyTmp != null)
				body = bodyTmp;
		}
		if (title == null) {
			String	applicationName = getApplicationInfo().loadLabel(getPackageManager()).toString();
			title = applicationName;
		}

		Intent launchIntent = getPackageManager().getLaunchIntentForPackage( getPackageName() );
		if (launchIntent != null) {
			// SINGLE_TOP reuses the activity when it is already on top, and the extra marks that
			// the launch came from a notification.
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			launchIntent.putExtra("notification_target", "notification_center");
		}

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, REMOTE_NOTIFICATION_CHANNEL_ID)
		.setSmallIcon(getNotificationIcon())
		.setContentTitle(title)
		.setContentText(HtmlHelper.fromHtml(body, true).toString())
		.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		// -1 means no color, so opaque white (0xFFFFFFFF, which is also -1 as an int) cannot be
		// selected.
		int notificationColor = getNotificationIconColor();
		if (notificationColor != -1)
			notificationBuilder.setColor(notificationColor);

		NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
		bigStyle.setBigContentTitle(title);
		bigStyle.bigText(HtmlHelper.fromHtml(body, true).toString());

		notificationBuilder.setStyle(bigStyle);

		Notification notification = notificationBuilder.build();
		notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// FLAG_IMMUTABLE is required for PendingIntents from API 31, and FLAG_ONE_SHOT lets the
		// intent be sent only once.
		notification.contentIntent = PendingIntent.getActivity(this, 0, launchIntent,
		        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		notification.tickerText = body;

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Channels exist from API 26 (O); the channel is created before every notify, and creating
		// a channel that already exists does not reset the user's settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Remote Notification";
			String channelDescription = "Remote notifications are used to inform you of new activities and important information.";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel notificationChannel = new NotificationChannel(REMOTE_NOTIFICATION_CHANNEL_ID, channelName, importance);
			notificationChannel.setDescription(channelDescription);
			if (nm != null)
				nm.createNotificationChannel(notificationChannel);
		}

		if (nm != null) {
			// The id is fixed at 0, so each new notification replaces the one before it.
			nm.notify(0, notification);
			Console.println("Showing firebase remote notification");
		}
		else
			Console.println("Could not show firebase remote notification");
	}

	public void handleRegistration(String s) {
		Console.println("Firebase handleRegistration");

		// Null or empty tokens are logged and dropped without reaching the plugin.
		if (s != null && s.isEmpty() == false)
			C2DMPlugin.registrationSuccess(s);
	}


	public int getNotificationIcon() {
		return android.R.drawable.ic_menu_info_details;
	}

	public int getNotificationIconColor() {
		return -1;
	}

	public boolean shouldShowNotification(String payloadJson) {
		return true;
	}

}
