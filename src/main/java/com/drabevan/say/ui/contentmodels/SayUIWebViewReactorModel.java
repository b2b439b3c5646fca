/*
 * Backs a TextBox or Form screen shown in a web view. It builds the plain and HTML titles from the
 * content object and sends navigation to the survey controller without saving any answer. It also
 * resolves command ids to their targets. The HTML title prefers a "top-title" property over the
 * object title, and both titles drop one pair of surrounding single quotes.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;

import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.interfaces.SayUIWebViewInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.TextBox;
import com.dorvovik.survey.SurveyController;
import com.dorvovik.util.HtmlHelper;

public class SayUIWebViewReactorModel extends SayUIReactorModel implements SayUIWebViewInterface, SayUIReactorInterface {
	//constructor
	public SayUIWebViewReactorModel(ContentObject contentObject, ReactorSection reactorSection,SurveyController srvController){
		this.reactorSection = reactorSection;
		this.srvController = srvController;
		this.contentObject = contentObject;
	}

	@Override
	public String getQuestionText() {
		String objectTitle = "";

		if (contentObject instanceof TextBox){
			objectTitle  = ((TextBox)contentObject).objectTitle;
		}

		if (contentObject instanceof Form){
			objectTitle  = ((Form)contentObject).objectTitle;
		}
		// A missing or empty title returns an empty string, which includes content that is neither
		// a TextBox nor a Form.
		if (objectTitle == null || "".equals(objectTitle)) return "";
		// For example, "'Welcome'" becomes "Welcome". Only the outermost pair of quotes is
		// removed.
		if (objectTitle.startsWith("'") && objectTitle.endsWith("'")){
			objectTitle = objectTitle.substring(1, objectTitle.length()-1);
		}
		return objectTitle;
	}	
	
	@Override
	public CharSequence getHtmlQuestionText() {
		String objectTitle = "";
		// The property overrides the object title whenever it is present, even if it is empty.
		if (contentObject.getProperty("top-title") != null){
			objectTitle  = contentObject.getProperty("top-title");
		}else{
			if (contentObject instanceof TextBox){
				objectTitle  = ((TextBox)contentObject).objectTitle;
			}

			if (contentObject instanceof Form){
				objectTitle  = ((Form)contentObject).objectTitle;
			}
		}
		
		 
		if (objectTitle == null || "".equals(objectTitle)) return "";
		if (objectTitle.startsWith("'") && objectTitle.endsWith("'")){
			objectTitle = objectTitle.substring(1, objectTitle.length()-1);
		}
		
		// HTML other than the default tags is stripped after the quotes are removed, then compiled
		// by the section; the plain getQuestionText skips both steps.
		objectTitle  = HtmlHelper.removeAllHtmlExceptDefaults(objectTitle );
		
		return reactorSection.getCompiledText(objectTitle);		
	}

	@Override
	public void invokePreviousButton() {
		srvController.previous(contentObject,false);
	}

	@Override
	public void invokeNextButton(Object obj, String buttonResultText ) {
		// Nothing is saved, and both arguments are ignored.
		srvController.next(contentObject);
	}
	
	
	@Override
	public void invokeMenuButton() {
		openSurveyOptionsMenu();
		
	}
	
	@Override
	public boolean isBackButtonDisabled() {
		// Without a controller, the back button stays enabled.
		if (srvController != null){
			return srvController.isBackButtonDisabled();
		}
		return false;
		
	}
	
	@Override
	public String setInitialValueFromAnswerPacket() {
		return "";
		
		
	}
	

	@Override
	public Bitmap getQuestionImage(Context context) {
		return null;
	}

	@Override
	public String getModelObjectId() {		
		return contentObject.objectId;
	}
	@Override
	public void setImageViewed(boolean isImageViewed) {
		
}
	@Override
	public boolean showFullImage() {
		return false;
	}
	
	/**
	 * Searches the parallel arrays linearly, where commandIds[i] maps to commandTargets[i], and
	 * returns the first match. For example, ids {"a","b"} with targets {"x","y"} resolve "b" to
	 * "y". It returns null when nothing matches or when the content is not a DisplayableObject.
	 */
	public String findCommandTarget(String destId){
		String returnValue = null;
		if (contentObject instanceof DisplayableObject){
			DisplayableObject tb = (DisplayableObject) contentObject;
			// linear search for the command id
			for (int i = 0 ; i < tb.commandIds.length; i++){
				if (tb.commandIds[i].equals(destId)){
					return tb.commandTargets[i];
				}
			}
		}
		return returnValue;
	}
	
}
