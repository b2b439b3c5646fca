package com.dorvovik.survey;

import com.dorvovik.content.ContentObject;
import com.dorvovik.net.AnswerPacket;

/**
 * Navigation and answer contract between the SayUI models and the running survey; implemented by
 * SurveyInstance.
 */
public interface SurveyController {
	public boolean next(ContentObject object);
	public void saveAnswer(AnswerPacket ansPacket);
	public void previous(ContentObject object, boolean invalidate);
	public String setInitialValueFromAnswerPacket();
	public void invokeTarget(String invokeParam, ContentObject object);
	public boolean isBackButtonDisabled();
	public boolean isAutoAdvance();
	public String getSurveyMenuItemStateFromAnswer(String menuId, String varId, boolean ignoreLoops);
	public AnswerPacket getAnswerPacket();
	public SurveyInstance.AutoConditionBean getAutoConditionBean();
	public SurveyInstance.QuestionInstance getCurrentlyShowingQuestion();
	public SurveyInstance.AutoConditionBean removeAutoConditionBean();
}
