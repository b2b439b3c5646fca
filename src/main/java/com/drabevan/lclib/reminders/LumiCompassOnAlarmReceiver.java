package com.drabevan.lclib.reminders;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drabevan.lclib.LumiCompassLibNotificationList;
import com.dorvovik.Console;

import org.json.JSONException;

/**
 * Receives the reminder alarms set by LocalNotificationHelper.setAlarm. The reminder is filed in
 * the notification center and shown as a notification, unless the app is in the foreground and
 * the reminder is not to be shown always (LumiCompassLibPlugin's activityOnResume then shows a
 * reminder of type "reminder" in a dialog).
 */
public class LumiCompassOnAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String notificationJSON = intent.getStringExtra(LocalNotificationManager.EXTRA_NOTIFICATION_JSON);
		if (notificationJSON == null)
			return;
		LocalNotification notification = LocalNotification.fromJSONString(notificationJSON);
		if (notification == null)
			return;
		Console.println("Alarm received for notification with request code " + notification.getRequestCode());

		try {
			LumiCompassLibNotificationList.getInstance().storeLocalNotificationData(notification);
		} catch (JSONException e) {
			Console.println("Could not store local notification in notification list", e);
		}

		// The extras LumiCompassLibPlugin reads in activityOnResume.
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launchIntent != null) {
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			launchIntent.putExtra(LocalNotificationManager.EXTRA_SHOW_REMINDER_FLAG, true);
			launchIntent.putExtra(LocalNotificationManager.EXTRA_NOTIFICATION_JSON, notificationJSON);

			if (!notification.getAlwaysShow() && isAppInForeground()) {
				// In the foreground only a reminder is brought up, as a dialog; other types are
				// just filed in the notification center.
				if ("reminder".equals(notification.getNotificationType())) {
					context.startActivity(launchIntent);
				}
			} else {
				LocalNotificationHelper.showNotification(notification, context, launchIntent);
			}
		}

		// A one-shot alarm is done: it is dropped from the stored reminders.
		if (notification.getRepeatInterval() == 0) {
			LocalNotificationManager localNotificationManager = LocalNotificationManager.getInstance();
			for (LocalNotification scheduled : localNotificationManager.getScheduledLocalNotifications()) {
				if (scheduled.getRequestCode() == notification.getRequestCode()) {
					localNotificationManager.cancelLocalNotification(scheduled);
				}
			}
		}
	}

	private static boolean isAppInForeground() {
		ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(processInfo);
		return processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}
}
