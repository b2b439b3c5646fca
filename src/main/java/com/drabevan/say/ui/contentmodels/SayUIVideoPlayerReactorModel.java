/*
 * Backs a video-player question screen. It supplies the compiled title, the replay, autostart and
 * back-button flags, and the must-watch message, and it passes navigation buttons to the survey
 * controller. validateAnswer passes only once a caller has set playerCompletedOnce to true. On
 * next, the answer is saved first. An optional action answer is then stored as a survey variable,
 * and only after that does the controller advance.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;

import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.interfaces.SayUIVideoPlayerInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.VideoPlayer;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.survey.SurveyController;
import com.dorvovik.util.HtmlHelper;

public class SayUIVideoPlayerReactorModel extends SayUIReactorModel implements SayUIVideoPlayerInterface, SayUIReactorInterface {

	/**
	 * Holds the message from the last failed validateAnswer call. It starts empty and is not
	 * cleared when a later validation passes.
	 */
	String validationErrorString = "";
	/**
	 * Gates validateAnswer and, when replay is off, also decides whether shouldPlayImageBeActive
	 * returns true.
	 */
	private boolean playerCompletedOnce = false;

	//constructor
	public SayUIVideoPlayerReactorModel(ContentObject contentObject, ReactorSection reactorSection,SurveyController srvController){
		this.reactorSection = reactorSection;
		this.srvController = srvController;
		this.contentObject = contentObject;
				
	}	

	public Context getApplicationContext() {
		return super.getCurrentApplication().getApplicationContext();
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
	public String setInitialValueFromAnswerPacket() {
		// Stays null when there is no controller or when the currently showing question has no
		// main answer.
		String returnValue = null;
		if (this.srvController != null){
			AnswerPacket answerObject = this.srvController.getCurrentlyShowingQuestion().getMainAnswer();
			if (answerObject != null){
				returnValue = answerObject.inputAnswer;
			}
		}
		return returnValue;
	}
	
	
	@Override
	public String getQuestionText() {
		String returnValue = "";
		if (contentObject instanceof VideoPlayer){
			VideoPlayer iPlayer = (VideoPlayer) contentObject;
			// The title is compiled without touching its HTML. Content that is not a VideoPlayer
			// yields an empty string here and in getHtmlQuestionText.
			returnValue   = reactorSection.getCompiledText(iPlayer.playerTitle).toString();
		}
		return returnValue ;
	}
	
	@Override
	public CharSequence getHtmlQuestionText() {
		CharSequence returnValue  = "";
		if (contentObject instanceof VideoPlayer){
			VideoPlayer iPlayer = (VideoPlayer) contentObject;
			// HTML other than the default tags is removed before compiling, unlike in
			// getQuestionText.
			String objectTitle = HtmlHelper.removeAllHtmlExceptDefaults(iPlayer.playerTitle);
			returnValue   = reactorSection.getCompiledText(objectTitle);
		}
		return returnValue ;
	}
	@Override
	public void invokeMenuButton() {
		openSurveyOptionsMenu();		
	}

	@Override
	public void invokePreviousButton() {
		srvController.previous(contentObject,false);
		
	}

	@Override
	public void invokeNextButton(Object answer, String actionAnswer) {
		// The caller must pass an AnswerPacket, since any other type throws ClassCastException at
		// this cast.
		AnswerPacket ans = (AnswerPacket) answer;
		srvController.saveAnswer(ans);
		// Store actionAnswer as separate answer		
		if (actionAnswer != null){
			// The tag is the trimmed text after the first dot. For example, "q1.video" gives
			// "video", which is stored as "actionanswervideo". An id without a dot makes indexOf
			// return -1, so the whole id is used.
			String objTag = contentObject.objectId.substring(contentObject.objectId.indexOf(".") + 1).trim();
			getSurveyInstance().setVariable("actionanswer"+objTag, actionAnswer, true);
		}
		srvController.next(contentObject);
		
	}
	
	public Object getAnswer(){
		String sectId = reactorSection.getId();
		
		// A fresh packet is built on each call, holding only the section and object ids with empty
		// input, because watching a video produces no typed value.
		AnswerPacket answerObj = new AnswerPacket(sectId, getModelObjectId(), "");
		return answerObj;
		
	}

	@Override
	public String getModelObjectId() {
		return contentObject.objectId;
	}
	
	@Override
	public boolean isBackButtonDisabled() {
		// The content-level flag wins. The controller's setting is consulted only when the flag is
		// absent or false.
		if (contentObject.getBooleanProperty("disable_back_button", false))
			return true;
		return srvController.isBackButtonDisabled();
	}

	@Override
	public boolean isAllowReplay() {
		// Replay stays off unless the content object sets this property.
		return contentObject.getBooleanProperty("compass-allow-video-replay",
				false);
	}
	
	public boolean isAutoStart(){
		boolean returnValue = false;
		
		if (contentObject instanceof VideoPlayer){
			VideoPlayer iPlayer = (VideoPlayer) contentObject;
			returnValue = iPlayer.isAutostartEnabled();
		}

		return returnValue;
	}
	
	@Override
	public boolean validateAnswer(){
		boolean validateOk = true;
		
		if(!isPlayerCompletedOnce()) {			
			validateOk = false;
			// The style string falls back to the given English default. It is then compiled by the
			// section, so variables in it are resolved.
			validationErrorString = getStyleString("sayui-toolbar-validate-must-watch-video-txt", "Please watch the video before continuing");
			validationErrorString = reactorSection.getCompiledText(validationErrorString).toString();
		}	

		return validateOk;
		
	}
	
	@Override
	public String getInstructionText(){
		
		// check settings to see what the behavior of text shall be
		String instructionText = getStyleString("sayui-toolbar-validate-must-watch-video-txt", "Please watch the video before continuing");
		// Uses the same key and default as the validation message, so the instruction and the
		// error read alike.
		instructionText = reactorSection.getCompiledText(instructionText).toString();
		
		return instructionText;
	}

	/**
	 * Returns false only after playback has completed with replay disabled. Before completion, or
	 * whenever replay is allowed, it returns true.
	 */
	public boolean shouldPlayImageBeActive(){
		boolean returnValue = false;
		if(isAllowReplay()){
			returnValue = true;
		}else if(!playerCompletedOnce){// show image
			returnValue = true;
		}
		return returnValue;
	}
	
	@Override
	public void setImageViewed(boolean isViewed) {
			
	}

	@Override
	public String getValidationErrorString() {
		return validationErrorString;
	}

	/** Getter and setter methods */
	public boolean isPlayerCompletedOnce() {
		return playerCompletedOnce;
	}

	public void setPlayerCompletedOnce(boolean playerCompletedOnce) {
		this.playerCompletedOnce = playerCompletedOnce;
	}
	
}
