/*
 * Presents a Form as a FAQ entry. The first form item that resolves to a StringItem gives the
 * question, and the StringItem texts from index 1 onward give the answer. Each item is resolved by
 * objectId through the ReactorSection. The title prefers objectTitle and falls back to the
 * "top-title" property.
 */
package com.drabevan.say.ui.panel.contentmodels;

import android.content.Context;

import com.drabevan.say.ui.contentmodels.SayUIReactorModel;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelFaqItemInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.StringItem;

public class SayUIPanelFaqItemReactorModel extends SayUIReactorModel implements
		SayUIPanelFaqItemInterface, SayUIReactorInterface {

	public Form form;
	
	public SayUIPanelFaqItemReactorModel(Form form, ReactorSection reactorSection) {
		this.form = form;
		this.reactorSection = reactorSection;
		this.contentObject = form;
		
		
		
	}
	
	@Override
	public String getTitleText(Context ctx) {
		
		
		if(form instanceof DisplayableObject)
		{
			DisplayableObject dispObj = (DisplayableObject) form;
			// A null or empty objectTitle falls back to the compiled "top-title" property.
			if(dispObj.objectTitle != null && !dispObj.objectTitle.equals(""))
				return reactorSection.getCompiledText(dispObj.objectTitle).toString();
			else
				return reactorSection.getCompiledText(dispObj.getProperty("top-title")).toString();
		}
		return "";
	}
	@Override
	public String getQuestionText(Context ctx) {

		// Returns the raw, uncompiled text of the first StringItem found, skipping any other item
		// types before it; with none it returns "".
		for(int i=0; i < this.form.formItems.length; i++)
		{
			FormItem q = this.form.formItems[i];
			
			ContentObject content;
			content = reactorSection.getObject(q.objectId);
			
			if(content instanceof StringItem)
			{
				StringItem s = (StringItem)content;
				return s.itemText;
			}
		
		}
		return "";
	}
	@Override
	public String getAnswerText(Context ctx) {
		
		StringBuffer sb = new StringBuffer();
		// Index 0 is skipped whatever its type. Each StringItem text is followed by the platform
		// line separator, so texts "a" and "b" give "a", separator, "b", separator. The joined
		// text is compiled once at the end.
		for(int i=1; i < this.form.formItems.length; i++)
		{
			FormItem q = this.form.formItems[i];
			
			ContentObject content;
			content = reactorSection.getObject(q.objectId);
			
			if(content instanceof StringItem)
			{
				StringItem s = (StringItem)content;
				sb.append(s.itemText);
				sb.append(System.getProperty("line.separator"));
			}
		
		}
		
		return reactorSection.getCompiledText(sb.toString()).toString();
	}

	
	public String getModelObjectId() {
		return contentObject.objectId;
	}

	

}
