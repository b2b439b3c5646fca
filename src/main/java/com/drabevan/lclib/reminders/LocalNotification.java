/*
 * Holds one reminder: its texts, survey and section ids, request code, sound and vibration
 * switches, repeat interval, and a fire date kept as epoch milliseconds plus a zone offset. The
 * JSON constructor and toJSON use the same keys, so a notification is stored and passed as an
 * intent extra as one JSON object. The fire date must be set, either by setFireDate or by both
 * date keys in the JSON, before getFireDate or toJSON is called.
 */
package com.drabevan.lclib.reminders;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotification {

	public final static String NOTIFICATION_TYPE_ALERT="alert";
	public final static String NOTIFICATION_TYPE_NOTIFICATION="notification";
	
	private String notificationType=NOTIFICATION_TYPE_NOTIFICATION;
	
	/**
	 * Zero means no code is assigned yet; alarms and shown notifications are keyed by this code.
	 */
	private int requestCode;
	private boolean isVibrate=true;
	private boolean isPlaySound=true;
	private boolean alwaysShow = false;
	private String alertBody;
	private String alertTitle;
	/**
	 * Milliseconds between repeats; zero or less schedules a single alarm.
	 */
	private long repeatInterval=0;
	private String sectionId;
	private String surveyId;
	private String notificationId;
	
	private class NotificationDate {
		long timeStamp;
		int timezoneOffset;
		
		/**
		 * The offset is taken for the current moment rather than for the calendar's own time.
		 */
		void setDate(Calendar calendar) {
			setDate(calendar.getTimeInMillis(), calendar.getTimeZone().getOffset(Calendar.getInstance().getTimeInMillis()));
		}
		
		/**
		 * Rebuilds a fixed-offset zone id from the stored offset. For 19800000 ms, hours is 5 and
		 * minutes 30, giving GMT+05:30. For -12600000 ms the division and remainder are -3 and
		 * -30, made positive by abs, giving GMT-03:30. The instant comes only from timeStamp, so
		 * the offset changes field values, not the moment.
		 */
		Calendar getDate() {
			int offset = timezoneOffset;
			  int hours = (int) Math.abs(offset / (60*60*1000));
			  int minutes = (int) Math.abs((offset % (60*60*1000)) / (60*1000));
			  String direction = (offset < 0 ? "-" : "+");
			  String generatedTimeZoneID = "GMT" + direction + (hours < 10 ? "0" : "") + hours + ":"
              + (minutes < 10 ? "0" : "") + minutes;
			  Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(generatedTimeZoneID));
			  calendar.setTimeInMillis(timeStamp);
			return calendar;
		}
		
		void setDate(long timeStamp, int timezoneOffset) {
			this.timeStamp = timeStamp;
			this.timezoneOffset = timezoneOffset;
		}
		
	}
	
	private NotificationDate fireDate;
	
	public LocalNotification() {}
	
	public LocalNotification(JSONObject jsonObject) {
		// Missing keys fall back through the opt calls. Strings become empty, which also replaces
		// the default notification type. The request code becomes zero, so the manager will assign
		// one. The switches get the same defaults as the fields.
		setRequestCode(jsonObject.optInt("requestCode"));
		setAlertTitle(jsonObject.optString("alertTitle"));
		setAlertBody(jsonObject.optString("alertBody"));
		setSectionId(jsonObject.optString("sectionId"));
		setSurveyId(jsonObject.optString("surveyId"));
		setNotificationType(jsonObject.optString("notificationType"));
		setVibrate(jsonObject.optBoolean("isVibrate", true));
		setPlaySound(jsonObject.optBoolean("isPlaySound", true));
		setAlwaysShow(jsonObject.optBoolean("alwaysShow", false));
		setRepeatInterval(jsonObject.optLong("repeatInterval", 0));
		setNotificationId(jsonObject.optString("notificationId"));
		
		// Both date keys are required; if either is missing, the exception is swallowed and
		// fireDate stays null.
		try {
		long timeStamp = jsonObject.getLong("timeStamp");
		int timezoneOffset = jsonObject.getInt("timezoneOffset");
		NotificationDate fireDate = new NotificationDate();
		fireDate.setDate(timeStamp, timezoneOffset);
		this.fireDate = fireDate;
		} catch (JSONException jex) {
			
		}

	}
	
	/**
	 * Returns null when the text does not parse as a JSON object.
	 */
	public static LocalNotification fromJSONString(String jsonString) {
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			return new LocalNotification(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns null if any put fails.
	 */
	public JSONObject toJSON() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("requestCode", requestCode);
			jsonObject.put("alertTitle", alertTitle);
			jsonObject.put("alertBody", alertBody);
			jsonObject.put("sectionId", sectionId);
			jsonObject.put("surveyId", surveyId);
			jsonObject.put("notificationType", notificationType);
			jsonObject.put("timeStamp", fireDate.timeStamp);
			jsonObject.put("timezoneOffset", fireDate.timezoneOffset);
			jsonObject.put("isVibrate", isVibrate);
			jsonObject.put("isPlaySound", isPlaySound);
			jsonObject.put("alwaysShow", alwaysShow);
			jsonObject.put("repeatInterval", repeatInterval);
			jsonObject.put("notificationId", notificationId);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return jsonObject;
	}
	
	public Calendar getFireDate() {
		return fireDate.getDate();
	}
	public void setFireDate(Calendar calendar) {
		NotificationDate fireDate = new NotificationDate();
		fireDate.setDate(calendar);
		this.fireDate = fireDate;
	}
	public String getAlertBody() {
		return alertBody;
	}
	public String getAlertTitle() {
		return alertTitle;
	}
	public boolean getAlwaysShow() {
		return alwaysShow;
	}
	public String getNotificationId() {
		return notificationId;
	}
	public String getNotificationType() {
		return notificationType;
	}
	public long getRepeatInterval() {
		return repeatInterval;
	}
	public int getRequestCode() {
		return requestCode;
	}
	public String getSectionId() {
		return sectionId;
	}
	public String getSurveyId() {
		return surveyId;
	}
	public boolean isPlaySound() {
		return isPlaySound;
	}
	public boolean isVibrate() {
		return isVibrate;
	}
	public void setAlertBody(String alertBody) {
		this.alertBody = alertBody;
	}
	public void setAlertTitle(String alertTitle) {
		this.alertTitle = alertTitle;
	}
	public void setAlwaysShow(boolean showAlways) {
		this.alwaysShow = showAlways;
	}
	public void setNotificationId(String notificationId) {
		this.notificationId = notificationId;
	}
	public void setNotificationType(String notificationType) {
		this.notificationType = notificationType;
	}
	public void setPlaySound(boolean isPlaySound) {
		this.isPlaySound = true; // playSound ALWAYS plays.
	}
	public void setRepeatInterval(long repeatInterval) {
		this.repeatInterval = repeatInterval;
	}
	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}
	public void setSectionId(String sectionId) {
		this.sectionId = sectionId;
	}
	public void setSurveyId(String surveyId) {
		this.surveyId = surveyId;
	}
	public void setVibrate(boolean isVibrate) {
		this.isVibrate = isVibrate;
	}

	
}
