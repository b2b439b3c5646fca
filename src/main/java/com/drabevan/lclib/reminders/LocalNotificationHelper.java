/*
 * Static helpers shared by the manager, the boot receiver and the alarm path. Icon settings and
 * the full reminder list live as string properties in the reminder settings file. Every read or
 * write builds a new StorageManager and reloads that file, so only the two static icon fields are
 * cached in memory. setAlarm and cancelAlarm address the same broadcast to
 * LumiCompassOnAlarmReceiver by request code, and showNotification turns a fired reminder into a
 * system notification.
 */
package com.drabevan.lclib.reminders;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import androidx.core.app.NotificationCompat;

import com.dorvovik.Console;
import com.dorvovik.StorageManager;
import com.dorvovik.content.StyleClass;
import com.dorvovik.util.HtmlHelper;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LocalNotificationHelper {
	
	public final static String LOCAL_NOTIFICATION_CHANNEL_ID = "LocalNotification";

	public final static String REMINDER_SETTINGS_FILE = "reminder_settings";
	public final static String PROPERTY_ICON_RESOURCE_ID = "icon_resource_id"; // String value of an Integer
	public final static String PROPERTY_ICON_COLOR = "icon_color"; // String value of an Integer
	public final static String PROPERTY_PERSISTENT_REMINDERS = "persistent_reminders"; // JSONArray of LocalNotification objects.

	/**
	 * While this is -1, showNotification reads the icon from storage.
	 */
	private static int appIconResourceId = -1; // Default value -1 means not yet retrieved from persistent storage.
	/**
	 * While this is -1, showNotification leaves the builder's color unset. Only
	 * setNotificationIcon(int, String) assigns it; getNotificationIconColor reads storage instead.
	 */
	private static int notificationIconColor = -1;

	/**
	 * The parsed color is stored as a decimal string, which getNotificationIconColor parses back.
	 */
	public static void setNotificationIcon(int resourceId, String color) {
		LocalNotificationHelper.notificationIconColor = StyleClass.parseColor(color, null);
		LocalNotificationHelper.setPersistentProperty(LocalNotificationHelper.PROPERTY_ICON_COLOR, String.valueOf(LocalNotificationHelper.notificationIconColor));
		setNotificationIcon(resourceId);
	}

	public static void setNotificationIcon(int resourceId) {
		LocalNotificationHelper.appIconResourceId = resourceId;
		LocalNotificationHelper.setPersistentProperty(LocalNotificationHelper.PROPERTY_ICON_RESOURCE_ID, String.valueOf(resourceId));
	}
	
	/**
	 * Returns the stored decimal string without parsing it.
	 */
	public static String getNotificationIcon() {
		return LocalNotificationHelper.getPersistentProperty(LocalNotificationHelper.PROPERTY_ICON_RESOURCE_ID);
	}

	/**
	 * Falls back to -1 when nothing is stored or the text is not an integer; elsewhere, -1 also
	 * means no color.
	 */
	public static int getNotificationIconColor() {
		String id = LocalNotificationHelper.getPersistentProperty(LocalNotificationHelper.PROPERTY_ICON_COLOR);
		if(id != null) {
			try {
				return Integer.valueOf(id);
			}catch(NumberFormatException e) {
				Console.println("Could not parse color for notification icon "+id, e);
			}
		}
		return -1;
	}
	
	static void setAlarm(Context context, LocalNotification notification) {
		int requestCode = notification.getRequestCode();
		if (requestCode == 0) { // Return if request code is not set for this alarm.
			return;
		}
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, LumiCompassOnAlarmReceiver.class);
		intent.putExtra(LocalNotificationManager.EXTRA_NOTIFICATION_JSON, notification.toJSON().toString());
		// The request code is what distinguishes this PendingIntent. cancelAlarm rebuilds an
		// intent to the same receiver with the same code, which matches because intent extras are
		// not compared.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode,
                intent, PendingIntent.FLAG_IMMUTABLE);
		// A positive interval gives a repeating alarm that starts at the fire time. Otherwise a
		// one-off alarm may be delivered anywhere in the 60000 ms window after the fire time,
		// since setWindow takes a start and a window length.
		if (notification.getRepeatInterval() > 0) {
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					notification.getFireDate().getTimeInMillis(),
					notification.getRepeatInterval(),
					pendingIntent);
		} else {
			alarmManager.setWindow(AlarmManager.RTC_WAKEUP,
					notification.getFireDate().getTimeInMillis(),
					60 * 1000,
					pendingIntent);
		}
		Console.println("Alarm scheduled at "+notification.getFireDate().getTime()+" with request code: "+requestCode);
	}
	
	static void cancelAlarm(Context context, int requestCode) {
		Console.println("Trying to cancel alarm with request code "+requestCode);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, LumiCompassOnAlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode,
                intent, PendingIntent.FLAG_IMMUTABLE);
		alarmManager.cancel(pendingIntent);
	}
	
	static void showNotification(LocalNotification notification, Context context, Intent intent) {
		System.out.println("alertbody "+notification.getAlertBody());
        // The extra rides on the intent that a tap on the notification will launch.
        intent.putExtra("notification_target", "notification_center");

		// Check for icon resource. This must be set for notifications to work at all.
		int iconResourceId = LocalNotificationHelper.appIconResourceId;
		if(iconResourceId == -1) { // Icon value has never been set or retrieved.

			String iconResourceAsString = LocalNotificationHelper.getPersistentProperty(LocalNotificationHelper.PROPERTY_ICON_RESOURCE_ID);
			if(iconResourceAsString != null) // Value set?
				try {
					// The chained assignment caches the parsed id in the static field, so later
					// calls skip storage. The default used on failure or absence is not cached, so
					// those cases read storage again next time.
					iconResourceId = appIconResourceId = Integer.valueOf(iconResourceAsString); //Try to parse it.
				} catch(Exception ex) {
					Console.println("Could not parse icon resource id "+iconResourceAsString);
					iconResourceId = android.R.drawable.ic_menu_info_details; //If parse fails, use default
				}
			else
				iconResourceId = android.R.drawable.ic_menu_info_details;
		}

		ApplicationInfo applicationInfo = context.getApplicationInfo();
		CharSequence appName = applicationInfo.loadLabel(context.getPackageManager());
		// The collapsed view shows the app label as its title and the body with HTML converted to
		// plain text.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, LOCAL_NOTIFICATION_CHANNEL_ID)
										.setSmallIcon(iconResourceId)
										.setContentTitle(appName.toString())
										.setContentText(HtmlHelper.fromHtml(notification.getAlertBody(), true).toString())
											.setPriority(NotificationCompat.PRIORITY_HIGH);

		if(LocalNotificationHelper.notificationIconColor != -1) {
			builder.setColor(LocalNotificationHelper.notificationIconColor);
		}

		NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
		if(notification.getNotificationType().equals("tb-notification")) { // If notification type is 'tb-notification' show original title
			notificationStyle.setBigContentTitle(notification.getAlertTitle());
		} else { // Otherwise show the app name as title
			notificationStyle.setBigContentTitle(appName.toString());
		}
		notificationStyle.bigText(HtmlHelper.fromHtml(notification.getAlertBody(), true).toString());
		builder.setStyle(notificationStyle);
		Notification n = builder.build();

		// System default sound, vibration and lights are added; the reminder's own vibrate and
		// sound switches are not consulted here.
		n.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		// Each content intent uses the notification's request code; with FLAG_ONE_SHOT a tap can be used once.
		n.contentIntent = PendingIntent.getActivity(context, notification.getRequestCode(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// The request code also serves as the notification id, so a later notification with the
		// same code replaces the one shown.
		n.tickerText = notification.getAlertBody();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notification.getRequestCode(), n);
	}
	
	/**
	 * Overwrites the stored list with the whole given list; an empty list stores an empty array.
	 */
	static void storeLocalNotifications(List<LocalNotification> localNotifications) {
		JSONArray jsonArray = new JSONArray();
		for (LocalNotification localNotification : localNotifications) {
			jsonArray.put(localNotification.toJSON());
		}
		LocalNotificationHelper.setPersistentProperty(LocalNotificationHelper.PROPERTY_PERSISTENT_REMINDERS, jsonArray.toString());
	}
	
	/**
	 * Returns a mutable LinkedList. The list is empty if the property cannot be parsed or the
	 * parse throws NullPointerException. Entries that are not JSON objects are skipped one by one.
	 */
	static List<LocalNotification> loadLocalNotifications() {
		List<LocalNotification> localNotifications = new LinkedList<LocalNotification>();
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(LocalNotificationHelper.getPersistentProperty(LocalNotificationHelper.PROPERTY_PERSISTENT_REMINDERS));
		} catch (JSONException e) {
			e.printStackTrace();
			return localNotifications;
		} catch (NullPointerException npex) {
			return localNotifications;
		}
		for (int i=0; i<jsonArray.length(); i++) {
			try {
				localNotifications.add(new LocalNotification(jsonArray.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return localNotifications;
	}

    /**
     * A failed load is only logged; the property is still set.
     */
    private static void setPersistentProperty(String key, String value) {
        StorageManager storageManager = new StorageManager(REMINDER_SETTINGS_FILE);
        try {
			storageManager.loadPersistentProperties();
		} catch (IOException e) {
			Console.println("ERROR: No reminder settings file created yet.");
		}
        storageManager.setPersistentProperty(key, value, true);
    }
    
    private static String getPersistentProperty(String key) {
        StorageManager storageManager = new StorageManager(REMINDER_SETTINGS_FILE);
        try {
			storageManager.loadPersistentProperties();
		} catch (IOException e) {
			Console.println("ERROR: No reminder settings file created yet.");
		}
        return storageManager.getPersistentProperty(key);
    }
    
}
