/*
 * Audio question contract. Format and current file path each have a getter and setter,
 * getNewAudioAnswerFile supplies a File for a new answer, and validateAnswer with
 * getValidationErrorString reports the input check.
 */
package com.drabevan.say.ui.interfaces;

import java.io.File;

public interface SayUIAudioInputInterface  extends SayUIQuestionInterface{
	public void setAudioFormat(String format);
	public String getAudioFormat();
	public boolean isOptionalResponse();
	public String getMaxAudioLengthText();
	public int getAudioDuration();
	public String getValidationErrorString();
	public String getCurrentAudioPath();
	public void setCurrentAudioPath(String newAudioPath);
	public File getNewAudioAnswerFile();
	public Object getAnswer(String translated_question_text,
                String question_id);
	public boolean validateAnswer();
	public void onStopRecording();
}
