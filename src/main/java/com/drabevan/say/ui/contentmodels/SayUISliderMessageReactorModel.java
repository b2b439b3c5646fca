/*
 * Adapts a Form holding a slider question for the slider view. The constructor copies the choices
 * of the form's first ChoiceInput into two parallel lists, one of items and one of labels. The
 * getters serve labels, images and question text from that input and from the form's first
 * StringItem and ImageItem. invokeNextButton saves the chosen index as an answer packet,
 * optionally stores an action-answer survey variable, then advances the controller, and
 * setInitialIntValueFromAnswerPacket reads a stored answer back as a zero-based position. Several
 * getters need the constructor to have found both a Form and a ChoiceInput.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.interfaces.SayUISliderMessageInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.ImageItem;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.StringItem;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.survey.SurveyController;
import com.dorvovik.survey.SurveyInstance;
import com.dorvovik.util.HtmlHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SayUISliderMessageReactorModel extends SayUIReactorModel  implements SayUISliderMessageInterface, SayUIReactorInterface{
	
	public Form                          parentFormObject;
	private ChoiceInput                  choiceInput;
	/**
	 * choiceList and choiceListString stay index-aligned: entry n of the label list is the
	 * itemLabel of entry n of the item list.
	 */
	public List<MenuItem>                choiceList;
	public List<String>                  choiceListString;
	/**
	 * Stays empty until validateAnswer rejects a non-optional response, and nothing here resets it
	 * afterwards.
	 */
	private String                       validationErrorString = "";
	
	public SayUISliderMessageReactorModel(ContentObject co, ReactorSection reactorSection, SurveyController srvController)
	{
		//  set reactorSection and survey controller
		this.reactorSection = reactorSection;
		this.srvController = srvController;
		choiceList       = new ArrayList<MenuItem>();
		choiceListString = new ArrayList<String>();
		
		// only form objects carry the slider choices
		if(co instanceof Form)
		{
			this.contentObject = co;
			
			// Initialize  parentFormObject ChoiceInput and Choice List
			parentFormObject = (Form )contentObject;
			if (parentFormObject.formItems !=null)
			{
				 FormItem[] formItemArray = parentFormObject.formItems;
				 
				 for(FormItem formItem : formItemArray)
				 {
					 // Form items are resolved by id through reactorSection, and items of other
					 // types, such as text or images, are passed over here.
					 if (this.reactorSection.getObject(formItem.objectId) instanceof ChoiceInput)
					 {
						 	choiceInput = (ChoiceInput) this.reactorSection.getObject(formItem.objectId);
							for(MenuItem menuItem : choiceInput.choiceItems)
							{
								choiceList.add(menuItem);
								choiceListString.add(menuItem.itemLabel);
							}
							//  only the first choice input is used  ....breaking out of loop
							break;
					 }
				 }
			}
		}
	}
	@Override
	public String getSliderLeftLabel() {
	
		return choiceInput.getProperty("slider-label-left");
	}	
	@Override
	public String getSliderRightLabel() {
	
		return choiceInput.getProperty("slider-label-right");
	}
	@Override
	public int getNumOfChoices() {
		
		// Reports 0 when the list is null, and the constructor always creates it anyway.
		return choiceList == null?0:choiceList.size();
	}
	/**
	 * Inserts the bitmap into the device MediaStore image collection under the title "Title" and
	 * parses the returned location string into a Uri.
	 */
	public Uri getImageUri(Context context, Bitmap bitmapImage) {
		
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmapImage, "Title", null);
        return Uri.parse(path);
}
	
	@Override
	public Bitmap getQuestionImage(Context context) {
	if (parentFormObject!=null)
	{
		// Returns the bitmap of the first form item that resolves to an ImageItem, or null when
		// there is no such item or no form.
		for (int i=0; i<parentFormObject.formItems.length; i++)
		{
			FormItem formItem  = parentFormObject.formItems[i];
			ContentObject obj = reactorSection.getObject(formItem.objectId);
			if (obj instanceof ImageItem )
			{
				ImageItem image = (ImageItem)obj;
				return reactorSection.getBitmapImage(image.itemImage);
			}
		}
	}
		return null;
	}
	
	@Override
	public String getQuestionText() 
	{
		// Builds the title, a blank line, then the text of the first StringItem; for example,
		// title "Q1" and text "Rate it" give "Q1\n\nRate it". An empty title adds no separator,
		// and objectTitle must not be null.
		String textItemString = parentFormObject.objectTitle;
		if (!textItemString.equalsIgnoreCase(""))
		   textItemString+="\n\n";
		
		for (int i=0; i<parentFormObject.formItems.length; i++)
		{
			FormItem formItem  = parentFormObject.formItems[i];
			ContentObject obj = reactorSection.getObject(formItem.objectId);
			if (obj instanceof StringItem )
			{
				StringItem textItem = (StringItem)obj;
				textItemString += textItem.itemText;
				break;
			}
			
		}
			
		// The assembled string is compiled by reactorSection and then returned as plain text.
		return reactorSection.getCompiledText(textItemString).toString();
	}
	
	@Override
	public CharSequence getHtmlQuestionText() 
	{
		String textItemString = parentFormObject.objectTitle;
		if (!textItemString.equalsIgnoreCase(""))
		   textItemString+="\n\n";
		
		for (int i=0; i<parentFormObject.formItems.length; i++)
		{
			FormItem formItem  = parentFormObject.formItems[i];
			ContentObject obj = reactorSection.getObject(formItem.objectId);
			if (obj instanceof StringItem )
			{
				StringItem textItem = (StringItem)obj;
				textItemString += textItem.itemText;
				break;
			}
		}
		// Uses the same assembly as getQuestionText, but strips HTML tags outside the helper's
		// default set and returns the compiled CharSequence without calling toString.
		String plainText = HtmlHelper.removeAllHtmlExceptDefaults (textItemString);
		return reactorSection.getCompiledText(plainText);	
	}
	@Override
	public void invokePreviousButton() {
		srvController.previous(contentObject, false);

	}

	@Override
	public void invokeNextButton(Object objAnswer, String actionAnswerString) 
	{
		if(objAnswer != null) 
		{
			 // objAnswer must be an Integer, and the packet ties it to this section id and the
			 // form's object id. A null answer still calls saveAnswer, passing null.
			 AnswerPacket answerPacket = new AnswerPacket(10,reactorSection.getId(), contentObject.objectId,(Integer)objAnswer);
				srvController.saveAnswer(answerPacket);
		}
		else
			srvController.saveAnswer(null);
		
		if (actionAnswerString !=null)
		{
			// The variable suffix is the object id after its first dot, so "s1.q7" gives
			// "actionanswerq7". With no dot, indexOf gives -1 and the whole id is used.
			String substring = contentObject.objectId.substring(contentObject.objectId.indexOf(".")+1).trim();
			SurveyInstance surveyInstance = getSurveyInstance();
			surveyInstance.setVariable("actionanswer"+substring, actionAnswerString, true);
		}
		
		// Advancing comes last so that the answer and the variable are stored before the
		// controller moves on.
		srvController.next(contentObject);
	}

	@Override
	public void invokeMenuButton() {
		openSurveyOptionsMenu();
	}

	@Override
	public int setInitialIntValueFromAnswerPacket() {
		
		AnswerPacket answer = null;
		if (srvController instanceof SurveyInstance) {
			// Only a SurveyInstance controller can supply a stored answer, which is looked up by
			// the active question's main answer id.
			answer = ((SurveyInstance) srvController).getAnswer(((SurveyInstance) srvController).getActiveQuestion().getMainAnswerId());
		}
		if (answer !=null) {
				// Stored answer numbers are one-based, so answerNumber 3 becomes slider position
				// 2, and -1 means nothing was stored.
				return answer.answerNumber-1; 
		}
		return -1;
	}

	@Override
	public String setInitialValueFromAnswerPacket() {
		int answerInt = setInitialIntValueFromAnswerPacket();
		String value = null;
		// Yields the position as a string, or null when the lookup returned -1.
		if (answerInt>=0)
			value = Integer.toString(answerInt);
			return value;
	}

	@Override
	public boolean isBackButtonDisabled() {
		// The object's own disable_back_button property wins; otherwise the controller decides.
		if (contentObject.getBooleanProperty("disable_back_button", false)) {
			return true;
		}
		return srvController.isBackButtonDisabled();
	}

	@Override
	public String getModelObjectId() {
		return contentObject.objectId;
	}

	@Override
	public void setImageViewed(boolean b) {
		//nothing to do for slider message:
	}

	@Override
	public boolean showFullImage() {
		return false;
	}

	@Override
	public boolean isOptionalResponse() {
		Form formObject = (Form )contentObject;
		return formObject.getBooleanProperty("optional_response", false);
	}

	@Override
	public boolean validateAnswer() {
		// The answer itself is not examined. A non-optional response always fails and leaves its
		// message for getValidationErrorString, while an optional one always passes.
		if(!isOptionalResponse()) {// skipping is not allowed, so the slider has to be moved
			String errorMsg = getStyleString("sayui-toolbar-validate-slider", "Please move the slider to continue");
			validationErrorString = reactorSection.getCompiledText(errorMsg).toString();
			return false;
		}
		return true;
	}
	
	@Override
	public String getInstructionText() {
			// Uses the same style key and default text as the validation message.
			String errorMsg = getStyleString("sayui-toolbar-validate-slider", "Please move the slider to continue");
			return reactorSection.getCompiledText(errorMsg).toString();
	}

	@Override
	public boolean displayChoiceIconsOnly() {
		// Any value of choice_icon_height, even an empty one, turns icon-only display on; only
		// absence of the property turns it off.
		String choiceIconOnly = choiceInput.getProperty("choice_icon_height");
		if(choiceIconOnly==null)	return false;
		else return true;
	}

	@Override
	public Bitmap getSliderLeftImage() {
		// The left and right images come from the first and last choices, so the choice input
		// needs at least one choice.
		MenuItem menuItem = choiceInput.choiceItems[0];
		return reactorSection.getBitmapImage(menuItem.itemImage);
	}

	@Override
	public Bitmap getSliderRightImage() {
		MenuItem menuItem = choiceInput.choiceItems[choiceInput.choiceItems.length - 1];
		return reactorSection.getBitmapImage(menuItem.itemImage);
	}

	@Override
	public Bitmap getSliderImageForIndex(int index) {
		// index must lie between 0 and the number of choices minus one.
		MenuItem menuItem = choiceInput.choiceItems[index];
		return reactorSection.getBitmapImage(menuItem.itemImage);
	}

	@Override
	public List<MenuItem> getChoiceList() {
		return choiceList;
	}

	@Override
	public List<String> getChoiceListString() {
		return choiceListString;
	}

	@Override
	public String getValidationErrorString() {
		return validationErrorString;
	}
}
