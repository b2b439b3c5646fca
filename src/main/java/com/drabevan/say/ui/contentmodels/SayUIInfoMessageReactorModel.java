/*
 * Backs an informational form screen that collects no answer. Its text and image come from the
 * first StringItem and the first ImageItem among the form's items, each resolved through the
 * reactor section. Next saves a null answer, optionally records an action-answer variable, and
 * advances. The countdown lookup relies on a survey handler that is obtained only when the
 * controller is a SurveyInstance.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.drabevan.say.ui.interfaces.SayUIInfoMessageInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.ImageItem;
import com.dorvovik.content.StringItem;
import com.dorvovik.survey.SurveyController;
import com.dorvovik.survey.SurveyHandler;
import com.dorvovik.survey.SurveyInstance;
import com.dorvovik.util.HtmlHelper;

import java.io.ByteArrayOutputStream;

public class SayUIInfoMessageReactorModel extends SayUIReactorModel implements SayUIInfoMessageInterface, SayUIReactorInterface  {



	/**
	 * The same object is also stored as contentObject for the base-class methods.
	 */
	public Form form;
	public SurveyHandler surveyHandler;


	public SayUIInfoMessageReactorModel(SurveyController srvController, Form form, ReactorSection reactorSection ) {
		this.srvController = srvController;
		this.form = form;
		this.contentObject = form;
		this.reactorSection = reactorSection;

		// Otherwise surveyHandler stays null, and getCountDownStringItem returns null.
		if (this.srvController instanceof SurveyInstance) {
			this.surveyHandler = ((SurveyInstance) this.srvController).getSurveyHandler();
		}
	}

	/**
	 * Inserts the bitmap into the device media store under a fixed title and returns the Uri
	 * parsed from the path string it gives back.
	 */
	public Uri getImageUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
		return Uri.parse(path);
	}

	@Override
	public Bitmap getQuestionImage(Context context) {
		Bitmap bitmapImage = null;
		// The first ImageItem in form order wins, and the result is null if there is none.
		for(int i=0;i<form.formItems.length;i++){
			FormItem formItem = form.formItems[i];
			ContentObject contentObject = reactorSection.getObject(formItem.objectId);
			if(contentObject instanceof ImageItem){
				ImageItem stringItem = (ImageItem)contentObject;
				bitmapImage =  reactorSection.getBitmapImage(stringItem.itemImage);
				break;
			}
		}

		return bitmapImage;
	}

	@Override
	public String getQuestionText() {
		String text = "";
		for(int i=0;i<form.formItems.length;i++){
			FormItem formItem = form.formItems[i];
			ContentObject contentObject = reactorSection.getObject(formItem.objectId);
			if(contentObject instanceof StringItem){
				StringItem stringItem = (StringItem)contentObject;
				// String concatenation turns a null itemText into the text "null".
				text = "" + stringItem.itemText;
				break;
			}
		}

		// With no StringItem present, an empty string is compiled.
		return reactorSection.getCompiledText(text).toString();
	}

	@Override
	public CharSequence getHtmlQuestionText() {
		String text = "";
		for(int i=0;i<form.formItems.length;i++){
			FormItem formItem = form.formItems[i];
			ContentObject contentObject = reactorSection.getObject(formItem.objectId);
			if(contentObject instanceof StringItem){
				StringItem stringItem = (StringItem)contentObject;
				text = "" + stringItem.itemText;
 				break;
			}
		}
		text = HtmlHelper.removeAllHtmlExceptDefaults( text );
		return reactorSection.getCompiledText(text);
	}

	@Override
	public void invokePreviousButton() {
		srvController.previous(contentObject, false);
	}

	@Override
	public void invokeNextButton(Object answerObject, String actionAnswer) {
		// answerObject is ignored because this screen has no answer to store.
		srvController.saveAnswer(null);
		if(actionAnswer!=null){

			String varToSet = contentObject.objectId.substring(contentObject.objectId.indexOf(".")+1).trim();
			SurveyInstance survInst = getSurveyInstance();
			survInst.setVariable("actionanswer" + varToSet, actionAnswer, true);
		}

		srvController.next(contentObject);
	}

	@Override
	public void invokeMenuButton() {
		openSurveyOptionsMenu();
	}

	@Override
	public String setInitialValueFromAnswerPacket() {
		// Asks the controller twice and returns its non-null result, or an empty string when there
		// is no controller or no result.
		if(srvController != null && srvController.setInitialValueFromAnswerPacket()!= null) {
			return srvController.setInitialValueFromAnswerPacket();
		}
		return "";
	}

	@Override
	public boolean isBackButtonDisabled() {
		if (contentObject.getBooleanProperty("disable_back_button", false)) {
			return true;
		}

		return srvController.isBackButtonDisabled();
	}

	@Override
	public boolean showFullImage() {
		if (contentObject.getBooleanProperty("show_full_image", false)) {
			return true;
		}
		return false;
	}

	@Override
	public void setImageViewed(boolean viewed) {
		// For "s1.info3", sets "var-has-viewed-image-info3" to "1" or "0".
		String varToSet = contentObject.objectId.substring(contentObject.objectId.indexOf(".") + 1).trim();
		SurveyInstance survInst = getSurveyInstance();
		survInst.setVariable("var-has-viewed-image-" + varToSet, viewed ? "1" : "0", false);
	}

	@Override
	public String getModelObjectId() {
		return contentObject.objectId;
	}

	@Override
	public StringItem getCountDownStringItem() {

		// Without a handler, no timeouts can be matched.
		if(surveyHandler == null)
		{
			return null;
		}

		for(int i=0;i<form.formItems.length;i++) {
			FormItem formItem = form.formItems[i];
			ContentObject contentObject = reactorSection.getObject(formItem.objectId);
			SurveyInstance instance = surveyHandler.getSurveyInstance();
			// Returns the first StringItem whose non-zero compass_timer equals a timeout parsed as
			// an int; timer 30 with timeouts "10" and "30" matches, and a null timeout list skips
			// the item.
			if (contentObject instanceof StringItem && contentObject.hasProperty("compass_timer")) {
				if (surveyHandler.getTimeouts(instance) == null)
					continue;

				for (String s : surveyHandler.getTimeouts(instance)) {

					if (contentObject.getPropertyInt("compass_timer", 0) != 0 && contentObject.getPropertyInt("compass_timer", 0) == Integer.parseInt(s)) {
						StringItem stringItem = (StringItem) contentObject;
						return stringItem;
					}
				}


			}
		}



		return null;
	}

	@Override
	public ReactorSection getReactorSection() {
		return reactorSection;
	}


	/**
	 * Maps the three rotation constants to degrees; every other value, including normal and
	 * flipped orientations, gives 0.
	 */
	private static int exifToDegrees(int exifOrientation)
	{
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
		{
			return 90;
		}
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
		{
			return 180;
		}
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
		{
			return 270;
		}
		return 0;
	}
}
