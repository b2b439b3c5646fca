package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;

import com.drabevan.say.ui.interfaces.SayUIAudioInputInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.AudioInput;
import com.dorvovik.content.ContentObject;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.MediaAnswerPacket;
import com.dorvovik.survey.SurveyController;
import com.dorvovik.util.HtmlHelper;

import java.io.File;

/**
 * Presentation model for an audio-recording question; the recorded file path in
 * audioAnswerFilePath is what validation and the answer packet rely on.
 */
public class SayUIAudioInputReactorModel extends SayUIReactorModel implements SayUIAudioInputInterface, SayUIReactorInterface {

    /**
     * Static, so setAudioFormat changes the format for every instance, not just this question.
     */
    private static String audioFormat = "audio/3gpp";

    // Default audio duration limit is 2 minutes
    private static int DEFAULT_AUDIO_DURATION_LIMIT = 2 * 60;
    String validationErrorString = "";
    String audioAnswerFilePath = null;

    public SayUIAudioInputReactorModel( ContentObject contentObject, ReactorSection reactorSection, SurveyController srvController){
        this.reactorSection = reactorSection;
        this.srvController = srvController;
        this.contentObject = contentObject;
    }

    @Override
    public String getQuestionText(){
        if (contentObject instanceof AudioInput) {
            AudioInput thisItem = (AudioInput) contentObject;
            return (reactorSection.getCompiledText(thisItem.inputLabel)).toString();
        }
        return "";
    }

    public CharSequence getHtmlQuestionText(){
        if (contentObject instanceof AudioInput) {
            AudioInput thisItem = (AudioInput) contentObject;
            String questionPhrase;
            questionPhrase = HtmlHelper.removeAllHtmlExceptDefaults(thisItem.inputLabel);
            CharSequence returnVal = reactorSection.getCompiledText(questionPhrase);

            return returnVal;
        }
        return "";
    }

	@Override
	public String getMaxAudioLengthText() {

		String maxAudioLengthText = getStyleValue("sayui-max-audio-duration-txt");

		if(maxAudioLengthText != null){
			// "$length" is replaced by the limit in seconds, such as 120 by default.
			return maxAudioLengthText.replace("$length", String.valueOf(getAudioDuration()));
		}

		return "";
	}

    public void invokeMenuButton(){
        openSurveyOptionsMenu();
    }

    public void invokePreviousButton(){
        srvController.previous(this.contentObject, false);
    }

    public void invokeNextButton(Object audioAnswer, String action){

        // The caller must pass the AnswerPacket built by getAnswer; any other type fails this
        // cast.
        AnswerPacket ansPkt = (AnswerPacket) audioAnswer;
        srvController.saveAnswer(ansPkt);
        if(action != null) {
        	String actionNum = contentObject.objectId.substring(contentObject.objectId
			.indexOf(".") + 1).trim();
        	getSurveyInstance().setVariable("actionanswer"+actionNum, action, true);
		}
        srvController.next(this.contentObject);
    }

    public String setInitialValueFromAnswerPacket(){

    	if(srvController != null){
    		// Reads the main answer of the question the controller is currently showing, and
    		// records its file path so a previously recorded audio counts as answered.
    		AnswerPacket ansPkt = this.srvController.getCurrentlyShowingQuestion().getMainAnswer();

    		if(ansPkt != null){
    			return setInitialValueFromAnswerPacket(ansPkt);
    		}

    	}
    	return "";
    }

    public String setInitialValueFromAnswerPacket(AnswerPacket ansPkt){

        if(ansPkt instanceof MediaAnswerPacket){
        	audioAnswerFilePath = ((MediaAnswerPacket)ansPkt).getFilePath();
            return audioAnswerFilePath;
        }

        return "";
    }

    @Override
    public int getAudioDuration() {
    	// The limit is in seconds; 2 * 60 gives a default of 120 seconds.
    	return contentObject.getPropertyInt("audio_max_duration", DEFAULT_AUDIO_DURATION_LIMIT);
    }

	@Override
	public String getModelObjectId() {
		return contentObject.objectId;
	}

	@Override
	public Bitmap getQuestionImage(Context ctx) {
		// Audio does not support image as yet
		return null;
	}

	@Override
	public boolean isBackButtonDisabled() {
		boolean isDisabled = contentObject.getBooleanProperty(
				"disable_back_button", false);

		if (isDisabled) {
			return true;
		}

		return srvController.isBackButtonDisabled();
	}

	@Override
	public boolean isOptionalResponse() {
		return contentObject.getBooleanProperty("optional_response", false);
	}

	@Override
	public Object getAnswer(String audioFilePath, String optionId) {
		this.audioAnswerFilePath = audioFilePath;
		// 36 is the audio answer type passed to MediaAnswerPacket; the path is also kept so
		// validateAnswer passes.
		AnswerPacket ansPkt = new MediaAnswerPacket(
				36, reactorSection.getId(),
				contentObject.getObjectId(), audioFilePath, optionId);

		return ansPkt;
	}

	@Override
	public boolean validateAnswer() {

		if (audioAnswerFilePath == null) {
			validationErrorString = getStyleString("sayui-toolbar-validate-add-audio",
					"Please record an audio");
			validationErrorString = reactorSection.getCompiledText(
					validationErrorString).toString();
			return false;
		}

		return true;
	}

	@Override
	public String getValidationErrorString() {
		return validationErrorString;
	}

	@Override
	public void setCurrentAudioPath(String audioPath) {
		audioAnswerFilePath = audioPath;
	}

	@Override
	public boolean showFullImage() {
		// Not support yet
		return false;
	}

	@Override
	public void setImageViewed(boolean isImageViewed) {
		// Not supported for AudioInput
	}

	@Override
	public File getNewAudioAnswerFile() {
		return reactorSection.getReactorController().getAnswerStorage().getNewAudioAnswerFile(contentObject.getObjectId());
	}

	@Override
	public void onStopRecording() {
		reactorSection.invokeTarget(AudioInput.TARGET_MACRO_STOP);
	}

	@Override
	public void setAudioFormat(String audioFormat) {
		SayUIAudioInputReactorModel.audioFormat = audioFormat;
	}

	@Override
	public String getAudioFormat() {
		return audioFormat;
	}

	@Override
	public String getCurrentAudioPath() {
		return audioAnswerFilePath;
	}

}
