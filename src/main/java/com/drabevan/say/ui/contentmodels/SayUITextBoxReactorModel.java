/*
 * Wraps a content object for a text-box view: getText returns the TextBox's text, or an empty
 * string when the object is of any other type.
 */
package com.drabevan.say.ui.contentmodels;

import com.drabevan.say.ui.interfaces.SayUITextBoxInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.TextBox;

public class SayUITextBoxReactorModel  extends SayUIReactorModel implements SayUITextBoxInterface {
	
	public SayUITextBoxReactorModel(ContentObject co, ReactorSection reactorSection) {
		this.reactorSection = reactorSection;
		this.contentObject = co;
	}

	@Override
	public String getText() {
		if( contentObject instanceof TextBox)
			return ((TextBox) contentObject).textBoxText;
		else return "";
	}

}
