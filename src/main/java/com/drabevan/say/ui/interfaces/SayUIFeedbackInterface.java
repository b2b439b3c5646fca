/*
 * Feedback question contract combining a rating with free text. It declares separate optional
 * flags, text size limits, focus control for the EditText, and validateAnswer taking both values,
 * with the rating as a nullable Integer.
 */
package com.drabevan.say.ui.interfaces;

import android.widget.EditText;

public interface SayUIFeedbackInterface  extends SayUIQuestionInterface{
	public int getTextInputMinSize();
	public int getTextInputMaxSize();
	public boolean isTextInputOptional();
	public boolean isRatingOptional();
	public boolean isHideInputfield();
	public String getInstructionText();

	public void clearFocus(EditText edit_text_feedback);
	public void requestFocus(EditText edit_text_feedback);
	public boolean validateAnswer(Integer rating, String text);

	public String getValidationErrorString();
}
