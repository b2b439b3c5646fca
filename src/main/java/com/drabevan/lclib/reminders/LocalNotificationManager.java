/*
 * Keeps the app-wide list of scheduled reminders in memory, mirrors it to storage through
 * LocalNotificationHelper after every change, and sets or cancels the matching system alarms. The
 * single instance is built when the class loads, so Re4ctorApplication.currentApp must already
 * exist then. Request codes come from a counter that only grows within a process, so a cancelled
 * code is not reused until the next start recomputes it from what is stored. showReminder is a
 * separate in-app path that shows a dialog instead of a system notification.
 */
package com.drabevan.lclib.reminders;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;

import com.drabevan.lclib.R;
import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class LocalNotificationManager {
	
	private static LocalNotificationManager INSTANCE = new LocalNotificationManager();
	public static final String EXTRA_NOTIFICATION_JSON = "com.drabevan.lc.reminders.NotificationJSON";
	public static final String EXTRA_SHOW_REMINDER_FLAG = "com.drabevan.lc.reminders.ShowReminderFlag";

	private Context managerContext;

	private List<LocalNotification> scheduledLocalNotifications;
	
	private int nextRequestCode;
	
	private AlertDialog alertDialog = null;
	
	private LocalNotificationManager() {
		Console.println("LocalNotificationManager: Executing singleton constructor!");
		this.managerContext = Re4ctorApplication.currentApp.getApplicationContext();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel lumiChannel = new NotificationChannel(LocalNotificationHelper.LOCAL_NOTIFICATION_CHANNEL_ID, "Local Notification", NotificationManager.IMPORTANCE_HIGH);
			lumiChannel.setDescription("Local notifications are used as reminders in surveys.");
			((NotificationManager)this.managerContext.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(lumiChannel);
		}

		this.loadLocalNotifications();
		// The counter starts one above the highest stored code, with a minimum of 1 so zero stays
		// the unassigned marker: stored codes 3 and 7 give 8, and an empty list gives 1.
		this.nextRequestCode = 1;
		for (LocalNotification localNotification : scheduledLocalNotifications) {
			if (localNotification.getRequestCode() >= this.nextRequestCode)
				this.nextRequestCode = localNotification.getRequestCode()+1;
		}
	}

	public void scheduleLocalNotification(LocalNotification localNotification) {
		// Only a zero code is replaced; a caller-chosen code is kept even if another reminder
		// already uses it.
		if (localNotification.getRequestCode() == 0)
			localNotification.setRequestCode(nextRequestCode++);
		scheduledLocalNotifications.add(localNotification);
		// The list is stored before the alarm is set, so the stored state already includes the
		// reminder once its alarm exists.
		storeLocalNotifications();
		LocalNotificationHelper.setAlarm(this.managerContext, localNotification);
	}

	void scheduleBatch(LocalNotificationBatch batch) {
		for(LocalNotification localNotification : batch) {
			if (localNotification.getRequestCode() == 0)
				localNotification.setRequestCode(nextRequestCode++);
			scheduledLocalNotifications.add(localNotification);
		}
		storeLocalNotifications();
		for(LocalNotification localNotification : batch) {
			LocalNotificationHelper.setAlarm(this.managerContext, localNotification);
		}
	}

	public void cancelLocalNotification(LocalNotification localNotification) {
		Iterator<LocalNotification> iterator = scheduledLocalNotifications.iterator();
		while (iterator.hasNext()) {
			LocalNotification note = iterator.next();
			// Matches by object identity, so only an instance held in the list, such as one
			// returned by getScheduledLocalNotifications, is found; an equal copy rebuilt from
			// JSON is not.
			if (note == localNotification) {
				LocalNotificationHelper.cancelAlarm(this.managerContext,note.getRequestCode());
				iterator.remove();
			}
		}
		storeLocalNotifications();
	}
	
	public void cancelAllLocalNotifications() {
		Iterator<LocalNotification> iterator = scheduledLocalNotifications.iterator();
		while (iterator.hasNext()) {
			LocalNotification note = iterator.next();
			LocalNotificationHelper.cancelAlarm(this.managerContext,note.getRequestCode());
			iterator.remove();
		}
		storeLocalNotifications();
	}
	
	public void cancelLocalNotifications(String surveyId, String sectionId) {
		Iterator<LocalNotification> iterator = scheduledLocalNotifications.iterator();
		while (iterator.hasNext()) {
			LocalNotification note = iterator.next();
			// A null or empty survey id cancels every reminder; otherwise the survey id must match
			// exactly.
			if (surveyId == null || surveyId.equals("") || note.getSurveyId().equals(surveyId)) {
				LocalNotificationHelper.cancelAlarm(this.managerContext,note.getRequestCode());
				iterator.remove();
			}
		}
		storeLocalNotifications();
	}
	
	public void cancelLocalNotificationWithId(String notificationId) {
		Iterator<LocalNotification> iterator = scheduledLocalNotifications.iterator();
		while (iterator.hasNext()) {
			LocalNotification note = iterator.next();
			// A null argument matches nothing, because equals never returns true for null.
			if (note.getNotificationId() != null && note.getNotificationId().equals(notificationId)) {
				LocalNotificationHelper.cancelAlarm(this.managerContext,note.getRequestCode());
				iterator.remove();
			}
		}
		storeLocalNotifications();
	}
	
	public boolean isLocalNotificationScheduled(String notificationId) {
		Iterator<LocalNotification> iterator = scheduledLocalNotifications.iterator();
		while (iterator.hasNext()) {
			LocalNotification note = iterator.next();
			if (note.getNotificationId() != null && note.getNotificationId().equals(notificationId)) {
				return true;
			}
		}
		return false;
	}
	
	public List<LocalNotification> getScheduledLocalNotifications() {
		// Returns a new list holding the same objects, so callers can iterate it while the manager
		// changes its own list.
		return new LinkedList<LocalNotification>(scheduledLocalNotifications);
	}
	
	private void storeLocalNotifications() {
		LocalNotificationHelper.storeLocalNotifications(scheduledLocalNotifications);
	}
	
	private void loadLocalNotifications() {
		this.scheduledLocalNotifications = LocalNotificationHelper.loadLocalNotifications();
	}
	
	public void showReminder(LocalNotification reminder, Activity currentActivity) {
		Console.println("showReminder!");
		// Dismisses a dialog from an earlier call first; any failure there, for example when its
		// activity is already gone, is ignored.
		if (alertDialog != null) {
			try { alertDialog.dismiss(); } catch (Exception e) { }
		}
		alertDialog = new AlertDialog.Builder(currentActivity).create();
		alertDialog.setTitle(reminder.getAlertTitle());
		alertDialog.setMessage(reminder.getAlertBody());
		alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
		// Unlike showNotification, this path honours the vibrate switch; the sound switch is
		// always true because setPlaySound ignores its argument.
		if (reminder.isVibrate()) {
			Vibrator v = (Vibrator) currentActivity.getSystemService(Context.VIBRATOR_SERVICE);
			 // Vibrate for 500 milliseconds
			if (v != null) { v.vibrate(500); }
		}
		if (reminder.isPlaySound()) {
			MediaPlayer mp = MediaPlayer.create(currentActivity, R.raw.simple_1_ogg);
			if (mp != null) { mp.start(); }
		}
	}
	
	public static LocalNotificationManager getInstance() {
		return INSTANCE;
	}
}
