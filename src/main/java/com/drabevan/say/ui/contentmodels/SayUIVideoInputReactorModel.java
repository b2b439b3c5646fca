/*
 * Adapts a video-input content object to the recording screen. The recorded file path lives in
 * videoAnswerFilePath, which getAnswer, setCurrentVideoPath or a restored MediaAnswerPacket can
 * set, and validateAnswer only checks that it is non-null. invokeNextButton expects the
 * AnswerPacket built by getAnswer, saves it and advances through srvController. Duration, quality
 * and optional-response settings come from content object properties with defaults.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;

import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.interfaces.SayUIVideoInputInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.VideoInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.MediaAnswerPacket;
import com.dorvovik.survey.SurveyController;
import com.dorvovik.util.HtmlHelper;

import java.io.File;

public class SayUIVideoInputReactorModel extends SayUIReactorModel implements SayUIVideoInputInterface, SayUIReactorInterface {


    /**
     * String values for the "video_quality_type" property; getVideoQualityType falls back to
     * "low".
     */
    public static String VIDEO_QUALITY_TYPE_HIGH = "high";
    public static String VIDEO_QUALITY_TYPE_MEDIUM = "medium";
    public static String VIDEO_QUALITY_TYPE_LOW = "low";

    /**
     * Height and width pairs per quality level, e.g. 1280 by 720 for high.
     */
    public static int VIDEO_QUALITY_HIGH_HEIGHT = 720;
    public static int VIDEO_QUALITY_HIGH_WIDTH = 1280;
    
    public static int VIDEO_QUALITY_MEDIUM_HEIGHT = 480;
    public static int VIDEO_QUALITY_MEDIUM_WIDTH =640;
    
    public static int VIDEO_QUALITY_LOW_HEIGHT = 240;
    public static int VIDEO_QUALITY_LOW_WIDTH = 320;

    /**
     * Static, so setVideoFormat changes the format for every instance in the process.
     */
    private static String videoFormat = "video/3gpp";
    
    // Default video duration limit is 2 minutes
    private static int DEFAULT_VIDEO_DURATION_LIMIT = 2 * 60; 
    String validationErrorString = "";
    /**
     * Stays null until a video path is supplied, which makes validateAnswer fail.
     */
    String videoAnswerFilePath = null;
    
    /**
     * Assigns the inherited fields directly; most other methods dereference all three, so none may
     * be null.
     */
    public SayUIVideoInputReactorModel( ContentObject contentObject, ReactorSection reactorSection, SurveyController srvController){
        this.reactorSection = reactorSection;
        this.srvController = srvController;
        this.contentObject = contentObject;
    }
	
	
    @Override
    public String getQuestionText(){
        if (contentObject instanceof VideoInput) {
            VideoInput thisItem = (VideoInput) contentObject;
            return (reactorSection.getCompiledText(thisItem.objectTitle)).toString();
        }   
        return "";
    }
    
    public CharSequence getHtmlQuestionText(){
        if (contentObject instanceof VideoInput) {
            VideoInput thisItem = (VideoInput) contentObject;
            String questionPhrase;
            questionPhrase = HtmlHelper.removeAllHtmlExceptDefaults(thisItem.objectTitle);
            CharSequence returnVal = reactorSection.getCompiledText(questionPhrase);

            return returnVal;
        }   
        return "";
    }
    
	@Override
	public String getMaxVideoLengthText() {
		
		// $length is replaced with the duration in seconds, "120" by default; a missing style
		// value gives "".
		String maxVideoLengthText = getStyleValue("sayui-max-video-duration-txt");
		
		if(maxVideoLengthText != null){
			return maxVideoLengthText.replace("$length", String.valueOf(getVideoDuration()));
		}
		
		return "";
	}
	
    public void invokeMenuButton(){
        openSurveyOptionsMenu();
    }
    
    public void invokePreviousButton(){
        srvController.previous(this.contentObject, false);
    }
    
    public void invokeNextButton(Object videoAnswer, String action){
    	
        // The argument is cast, so it must be an AnswerPacket, such as the one getAnswer returns.
        AnswerPacket ansPkt = (AnswerPacket) videoAnswer;        
        srvController.saveAnswer(ansPkt);
        if(action != null) {
        	// Unlike the text input model, no "tb" suffix is removed: "q.7" gives variable
        	// "actionanswer7".
        	String actionNum = contentObject.objectId.substring(contentObject.objectId
			.indexOf(".") + 1).trim();
        	getSurveyInstance().setVariable("actionanswer"+actionNum, action, true);
		}
        srvController.next(this.contentObject);
    }    

    public String setInitialValueFromAnswerPacket(){
    	
    	if(srvController != null){
    		// Restores the path from the main answer of the question the controller is currently
    		// showing.
    		AnswerPacket ansPkt = this.srvController.getCurrentlyShowingQuestion().getMainAnswer();
    		
    		if(ansPkt != null){
    			return setInitialValueFromAnswerPacket(ansPkt);
    		}
    				
    	}
    	return "";
    }
    
    public String setInitialValueFromAnswerPacket(AnswerPacket ansPkt){
    	
        // Only a MediaAnswerPacket carries a file path; any other packet returns "" and leaves
        // videoAnswerFilePath unchanged.
        if(ansPkt instanceof MediaAnswerPacket){   
        	videoAnswerFilePath = ((MediaAnswerPacket)ansPkt).getFilePath();
            return videoAnswerFilePath;
        }
            
        return "";
    }

    @Override
    public int getVideoDuration() {
    	// The limit is in seconds: 120 unless the content sets video_max_duration.
    	return contentObject.getPropertyInt("video_max_duration", DEFAULT_VIDEO_DURATION_LIMIT);
    }


	@Override
	public String getModelObjectId() {
		return contentObject.objectId;
	}

	@Override
	public Bitmap getQuestionImage(Context ctx) {
		// Video does not support image as yet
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
	public Object getAnswer(String videoFilePath, String optionId) {
		// The path is stored first, so a later validateAnswer passes even before the packet is
		// saved.
		this.videoAnswerFilePath = videoFilePath;
		AnswerPacket ansPkt = new MediaAnswerPacket(
				35, reactorSection.getId(),
				contentObject.getObjectId(), videoFilePath, optionId);

		return ansPkt;
	}

	@Override
	public boolean validateAnswer() {

		// Only a null path fails; whether the file exists is not checked here.
		if (videoAnswerFilePath == null) {
			validationErrorString = getStyleString("sayui-toolbar-validate-add-video",
					"Please record a video");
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
	public void setCurrentVideoPath(String videoPath) {
		videoAnswerFilePath = videoPath;
	}

	@Override
	public boolean showFullImage() {
		// Not support yet
		return false;
	}

	@Override
	public void setImageViewed(boolean isImageViewed) {
		// Not supported for VideoInput
	}

	@Override
	public File getNewVideoAnswerFile() {
		// The answer storage creates the file keyed by this object's id.
		return reactorSection.getReactorController().getAnswerStorage().getNewVideoAnswerFile(contentObject.getObjectId());
	}

	
	@Override
	public void onStopRecording() {
		// Two targets are invoked in order: "__stop" first, then
		// "video_capture_max_duration_reach".
		reactorSection.invokeTarget("__stop");
		reactorSection.invokeTarget("video_capture_max_duration_reach");
	}

	@Override
	public String getVideoQualityType() {
		return contentObject.getPropertyString("video_quality_type", VIDEO_QUALITY_TYPE_LOW);
	}


	@Override
	public void setVideoFormat(String videoFormat) {
		SayUIVideoInputReactorModel.videoFormat = videoFormat;
	}

	@Override
	public String getVideoFormat() {
		return videoFormat;
	}

	@Override
	public String getCurrentVideoPath() {
		return videoAnswerFilePath;
	}

}
