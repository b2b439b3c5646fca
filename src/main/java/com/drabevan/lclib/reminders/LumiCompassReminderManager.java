package com.drabevan.lclib.reminders;

import com.drabevan.lclib.LumiCompassLibPlugin;
import com.dorvovik.Console;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.DateInput;
import com.dorvovik.survey.CompassSurveyObject;
import com.dorvovik.survey.SurveyHandler;
import com.dorvovik.survey.SurveyInstance;
import com.dorvovik.survey.SurveyReminder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Turns the reminder elements of compass surveys into scheduled local notifications.
 *
 * A reminder is active between its start_date and end_date (DateInput's "d.M.yyyy HH:mm:ss"
 * format; a missing date leaves that side open). Each "singular" child fires once at its date.
 * Each "interval" child fires "frequency" times a day, spread evenly over the hours from "from"
 * (default 0) to "to" (default 24), the first one at "from". The reminder and each child may
 * have if/then/else: the condition is evaluated with the survey's expression evaluator, and the
 * part is scheduled when the resulting action is "show" (the default after a true condition)
 * and left out otherwise (the default after a false one is "skip").
 *
 * Every occurrence is a one-shot notification, at most MAX_REMINDERS_PER_SURVEY (the earliest)
 * per survey; activating again (e.g. after every survey list update) schedules the next ones.
 */
public class LumiCompassReminderManager {

	private static final int MAX_REMINDERS_PER_SURVEY = 64;
	private static final String TEXT_BOX_NOTIFICATION_TYPE = "tb-notification";

	/**
	 * A null or empty surveyId activates the reminders of all surveys in the survey list.
	 */
	public static void activateReminders(String surveyId, ReactorSection section, SurveyHandler surveyHandler) {
		LumiCompassLibPlugin plugin = (LumiCompassLibPlugin) section.getReactorController().getRegisteredPlugin(LumiCompassLibPlugin.class);
		if (plugin == null)
			return;
		List<CompassSurveyObject> reminderObjects = plugin.getSurveyListController().getAllSurveyReminders();

		if (surveyId == null || surveyId.equals("")) {
			// All survey reminders are replaced; text box notifications are kept.
			LocalNotificationManager localNotificationManager = LocalNotificationManager.getInstance();
			for (LocalNotification note : localNotificationManager.getScheduledLocalNotifications()) {
				if (!TEXT_BOX_NOTIFICATION_TYPE.equals(note.getNotificationType()))
					localNotificationManager.cancelLocalNotification(note);
			}
			for (CompassSurveyObject surveyObject : reminderObjects) {
				scheduleReminders(surveyObject, section, surveyHandler);
			}
		} else {
			LocalNotificationManager.getInstance().cancelLocalNotifications(surveyId, section.getId());
			for (CompassSurveyObject surveyObject : reminderObjects) {
				if (surveyId.equals(surveyObject.getSurveyId()))
					scheduleReminders(surveyObject, section, surveyHandler);
			}
		}
	}

	public static void activateReminders(CompassSurveyObject surveyObject, ReactorSection section, SurveyHandler surveyHandler) {
		LocalNotificationManager.getInstance().cancelLocalNotifications(surveyObject.getSurveyId(), section.getId());
		scheduleReminders(surveyObject, section, surveyHandler);
	}

	/**
	 * A null or empty surveyId cancels all scheduled notifications.
	 */
	public static void deactivateReminders(String surveyId, ReactorSection section) {
		LocalNotificationManager.getInstance().cancelLocalNotifications(surveyId, section.getId());
	}

	/**
	 * Handler of the "compassResolveFunction" hook. No reminder function is defined, so args are
	 * left untouched and the evaluator's own handling applies.
	 */
	public static void resolveFunction(Map<String, Object> args) {
	}

	private static void scheduleReminders(CompassSurveyObject surveyObject, ReactorSection section, SurveyHandler surveyHandler) {
		if (surveyObject.getRemindersXml() == null)
			return;
		ConditionEvaluator conditionEvaluator = new ConditionEvaluator(surveyObject, section, surveyHandler);
		long now = System.currentTimeMillis();
		List<LocalNotification> notifications = new ArrayList<LocalNotification>();

		for (SurveyReminder reminder : surveyObject.getSurveyReminders()) {
			if (!conditionEvaluator.isActive(reminder.getIf(), reminder.getThen(), reminder.getElse()))
				continue;
			Date startDate = parseDate(reminder.getStartDate());
			Date endDate = parseDate(reminder.getEndDate());
			long start = (startDate != null && startDate.getTime() > now) ? startDate.getTime() : now;
			long end = (endDate != null) ? endDate.getTime() : Long.MAX_VALUE;

			for (SurveyReminder.SingularReminder singular : reminder.getSingularReminders()) {
				if (!conditionEvaluator.isActive(singular.getIf(), singular.getThen(), singular.getElse()))
					continue;
				Date date = parseDate(singular.getDate());
				if (date != null && date.getTime() > start && date.getTime() <= end) {
					Calendar fireDate = Calendar.getInstance();
					fireDate.setTime(date);
					notifications.add(createNotification(surveyObject, section, reminder, singular.getAlwaysShow(), fireDate));
				}
			}

			for (SurveyReminder.ReminderInterval interval : reminder.getReminderIntervals()) {
				if (!conditionEvaluator.isActive(interval.getIf(), interval.getThen(), interval.getElse()))
					continue;
				for (Calendar fireDate : getIntervalFireDates(interval, start, end)) {
					notifications.add(createNotification(surveyObject, section, reminder, interval.getAlwaysShow(), fireDate));
				}
			}
		}

		Collections.sort(notifications, new Comparator<LocalNotification>() {
			public int compare(LocalNotification n1, LocalNotification n2) {
				return n1.getFireDate().compareTo(n2.getFireDate());
			}
		});
		LocalNotificationBatch batch = new LocalNotificationBatch();
		for (int i = 0; i < notifications.size() && i < MAX_REMINDERS_PER_SURVEY; i++) {
			batch.add(notifications.get(i));
		}
		Console.println("Scheduling " + Math.min(notifications.size(), MAX_REMINDERS_PER_SURVEY) + " reminders for survey " + surveyObject.getSurveyId());
		batch.schedule();
	}

	/**
	 * The first MAX_REMINDERS_PER_SURVEY times after start and not after end.
	 */
	private static List<Calendar> getIntervalFireDates(SurveyReminder.ReminderInterval interval, long start, long end) {
		List<Calendar> fireDates = new ArrayList<Calendar>();
		int timesPerDay = parseInt(interval.getFrequency(), 0);
		if (timesPerDay <= 0)
			return fireDates;
		int fromHour = parseInt(interval.getFromHour(), 0);
		int toHour = parseInt(interval.getToHour(), 24);
		int spacingMinutes = Math.max(0, toHour - fromHour) * 60 / timesPerDay;

		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(start);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		while (fireDates.size() < MAX_REMINDERS_PER_SURVEY && day.getTimeInMillis() <= end) {
			for (int i = 0; i < timesPerDay; i++) {
				Calendar fireDate = (Calendar) day.clone();
				fireDate.set(Calendar.HOUR_OF_DAY, fromHour);
				fireDate.add(Calendar.MINUTE, i * spacingMinutes);
				if (fireDate.getTimeInMillis() > start && fireDate.getTimeInMillis() <= end)
					fireDates.add(fireDate);
			}
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		return fireDates;
	}

	private static LocalNotification createNotification(CompassSurveyObject surveyObject, ReactorSection section,
			SurveyReminder reminder, boolean alwaysShow, Calendar fireDate) {
		LocalNotification localNotification = new LocalNotification();
		localNotification.setSurveyId(surveyObject.getSurveyId());
		localNotification.setSectionId(section.getId());
		localNotification.setNotificationType(reminder.getType());
		localNotification.setAlertTitle(reminder.getTitle());
		localNotification.setAlertBody(reminder.getText());
		localNotification.setVibrate(reminder.isVibrate());
		localNotification.setPlaySound(reminder.isPlaySound());
		localNotification.setAlwaysShow(alwaysShow);
		localNotification.setRepeatInterval(0);
		localNotification.setFireDate(fireDate);
		return localNotification;
	}

	private static Date parseDate(String date) {
		if (date == null || date.length() == 0)
			return null;
		return DateInput.stringToDate(date);
	}

	private static int parseInt(String value, int defaultValue) {
		if (value == null)
			return defaultValue;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			Console.println("Could not parse reminder value " + value);
			return defaultValue;
		}
	}

	/**
	 * Evaluates reminder conditions in the context of the survey: the running instance of the
	 * same survey when there is one, otherwise a temporary instance (as
	 * SurveyHandler.getTextVariable does).
	 */
	private static class ConditionEvaluator {
		private final CompassSurveyObject surveyObject;
		private final ReactorSection section;
		private final SurveyHandler surveyHandler;
		private SurveyInstance surveyInstance;

		ConditionEvaluator(CompassSurveyObject surveyObject, ReactorSection section, SurveyHandler surveyHandler) {
			this.surveyObject = surveyObject;
			this.section = section;
			this.surveyHandler = surveyHandler;
		}

		boolean isActive(String ifAttribute, String thenAttribute, String elseAttribute) {
			boolean conditionIsTrue = true;
			if (ifAttribute != null && ifAttribute.length() > 0) {
				try {
					conditionIsTrue = getSurveyInstance().evaluateCondition(ifAttribute);
				} catch (Exception e) {
					Console.println("Could not evaluate reminder condition " + ifAttribute, e);
					conditionIsTrue = false;
				}
			}
			String action;
			if (conditionIsTrue)
				action = (thenAttribute != null) ? thenAttribute : SurveyInstance.CONDITION_ACTION_SHOW;
			else
				action = (elseAttribute != null) ? elseAttribute : SurveyInstance.CONDITION_ACTION_SKIP;
			return action.startsWith(SurveyInstance.CONDITION_ACTION_SHOW);
		}

		private SurveyInstance getSurveyInstance() {
			if (surveyInstance == null) {
				SurveyInstance current = (surveyHandler != null) ? surveyHandler.getCurrentSurveyInstance() : null;
				if (current != null && current.getSurveyObject() != null
						&& surveyObject.getSurveyId().equals(current.getSurveyObject().getSurveyId()))
					surveyInstance = current;
				else
					surveyInstance = new SurveyInstance(surveyObject, section, surveyHandler);
			}
			return surveyInstance;
		}
	}
}
