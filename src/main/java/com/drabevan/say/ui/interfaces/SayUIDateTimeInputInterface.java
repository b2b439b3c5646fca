/*
 * Date and time question contract. updateDate and updateTime take the date and time parts as
 * separate ints, while getInstructionText and validateAnswer take a whole Date.
 */
package com.drabevan.say.ui.interfaces;

import java.util.Calendar;
import java.util.Date;

public interface SayUIDateTimeInputInterface extends SayUIQuestionInterface {
	public int getMode();

	public Calendar getCurrentDateAndTime();
	public String getInstructionText(Date date);
	public void updateDate(int year, int month, int day);
	public void updateTime(int hour, int minute);

	public String getValidationErrorString();
	public boolean validateAnswer(Date date);
	
	public boolean isOptionalResponse();
}
