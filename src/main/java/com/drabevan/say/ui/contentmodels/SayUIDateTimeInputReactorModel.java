package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;

import com.drabevan.say.ui.interfaces.SayUIDateTimeInputInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DateInput;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.survey.SurveyController;
import com.dorvovik.util.HtmlHelper;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Model for a date and/or time question. The screen is a Form (sayui-object-type "datetime");
 * its DateInput item gives the mode and the initial date. The view passes the picked Date to
 * invokeNextButton, which stores it as a date answer.
 */
public class SayUIDateTimeInputReactorModel extends SayUIReactorModel implements SayUIDateTimeInputInterface, SayUIReactorInterface {

	private DateInput dateInput;
	private Calendar currentDateAndTime;
	private String validationErrorString = "";

	public SayUIDateTimeInputReactorModel(ContentObject contentObject, ReactorSection reactorSection, SurveyController srvController) {
		this.contentObject = contentObject;
		this.reactorSection = reactorSection;
		this.srvController = srvController;

		// The DateInput is either the content object itself or the first DateInput item of the form.
		if (contentObject instanceof DateInput) {
			dateInput = (DateInput) contentObject;
		} else if (contentObject instanceof Form) {
			for (FormItem formItem : ((Form) contentObject).formItems) {
				if (reactorSection.getObject(formItem.objectId) instanceof DateInput) {
					dateInput = (DateInput) reactorSection.getObject(formItem.objectId);
					break;
				}
			}
		}

		currentDateAndTime = DateInput.getCalendarInstance();
		if (dateInput != null) {
			currentDateAndTime.setTime(dateInput.getInitialDate());
		}
	}

	@Override
	public int getMode() {
		if (dateInput != null) {
			return dateInput.getMode();
		}
		return DateInput.DATE_TIME;
	}

	@Override
	public Calendar getCurrentDateAndTime() {
		return currentDateAndTime;
	}

	/**
	 * The style text depends on the mode; "$date" in it is replaced by the picked date.
	 */
	@Override
	public String getInstructionText(Date date) {
		String text;
		DateFormat format;
		if (getMode() == DateInput.DATE) {
			text = getStyleString(ATTRIBUTE_DATE_TXT, "Please select a date");
			format = DateFormat.getDateInstance(DateFormat.MEDIUM);
		} else if (getMode() == DateInput.TIME) {
			text = getStyleString(ATTRIBUTE_TIME_TXT, "Please select a time");
			format = DateFormat.getTimeInstance(DateFormat.SHORT);
		} else {
			text = getStyleString(ATTRIBUTE_DATE_TIME_TXT, "Please select a date and time");
			format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		}
		format.setTimeZone(currentDateAndTime.getTimeZone());
		text = reactorSection.getCompiledText(text).toString();
		return text.replace("$date", format.format(date));
	}

	@Override
	public void updateDate(int year, int month, int day) {
		currentDateAndTime.set(year, month, day);
	}

	@Override
	public void updateTime(int hour, int minute) {
		currentDateAndTime.set(Calendar.HOUR_OF_DAY, hour);
		currentDateAndTime.set(Calendar.MINUTE, minute);
	}

	@Override
	public String getValidationErrorString() {
		return validationErrorString;
	}

	/**
	 * "min-date" and "max-date" are milliseconds since the epoch, as for the legacy date input; a
	 * limit that is absent or does not parse is not enforced.
	 */
	@Override
	public boolean validateAnswer(Date date) {
		long minDate = contentObject.getPropertyLong("min-date", Long.MIN_VALUE);
		long maxDate = contentObject.getPropertyLong("max-date", Long.MAX_VALUE);
		if (date.getTime() < minDate || date.getTime() > maxDate) {
			String errorText = getStyleString(ATTRIBUTE_INVALID_DATETIME_TXT, "Please select a valid date");
			validationErrorString = reactorSection.getCompiledText(errorText).toString();
			return false;
		}
		return true;
	}

	@Override
	public boolean isOptionalResponse() {
		return contentObject.getBooleanProperty("optional_response", false);
	}

	@Override
	public String getQuestionText() {
		return reactorSection.getCompiledText(getTitle()).toString();
	}

	@Override
	public CharSequence getHtmlQuestionText() {
		return reactorSection.getCompiledText(HtmlHelper.removeAllHtmlExceptDefaults(getTitle()));
	}

	/**
	 * The form's own title, or the DateInput's title when the form has none.
	 */
	private String getTitle() {
		String title = ((DisplayableObject) contentObject).objectTitle;
		if ((title == null || title.equals("")) && dateInput != null) {
			title = dateInput.objectTitle;
		}
		return title;
	}

	@Override
	public Bitmap getQuestionImage(Context context) {
		return null;
	}

	@Override
	public boolean showFullImage() {
		return false;
	}

	@Override
	public void invokeNextButton(Object dateAnswer, String action) {
		// The view passes the picked Date; the answer is a date answer under this object's id.
		AnswerPacket ansPkt = new AnswerPacket(reactorSection.getId(), contentObject.objectId, (Date) dateAnswer);
		srvController.saveAnswer(ansPkt);
		if (action != null) {
			String actionNum = contentObject.objectId.substring(contentObject.objectId.indexOf(".") + 1).trim();
			getSurveyInstance().setVariable("actionanswer" + actionNum, action, true);
		}
		srvController.next(this.contentObject);
	}

	@Override
	public void invokePreviousButton() {
		srvController.previous(this.contentObject, false);
	}

	@Override
	public void invokeMenuButton() {
		openSurveyOptionsMenu();
	}

	/**
	 * A stored date answer replaces the initial date; returns it as text, or "" when there is none.
	 */
	@Override
	public String setInitialValueFromAnswerPacket() {
		if (srvController != null) {
			AnswerPacket ansPkt = srvController.getCurrentlyShowingQuestion().getMainAnswer();
			if (ansPkt != null && ansPkt.dateAnswer != null) {
				currentDateAndTime.setTime(ansPkt.dateAnswer);
				return DateInput.dateToString(ansPkt.dateAnswer, getMode());
			}
		}
		return "";
	}

	@Override
	public void setImageViewed(boolean imageViewed) {
		// No question image for date input
	}

	@Override
	public boolean isBackButtonDisabled() {
		if (contentObject.getBooleanProperty("disable_back_button", false)) {
			return true;
		}
		return srvController.isBackButtonDisabled();
	}

	@Override
	public String getModelObjectId() {
		return contentObject.objectId;
	}
}
