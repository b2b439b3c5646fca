/*
 * Builds the Say UI view of a Re4ctor form. It compiles a title and inflates one text row for each
 * StringItem among the form's items, in form order. Each row gets the style sheet colour "C3" and
 * the form view controller's custom font.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIFormViewController;
import com.drabevan.say.ui.interfaces.SayUIFormInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.StringItem;

import java.util.Vector;

/**
 * Bridge interface to support Say UI Views
 * with pass-through data from a Re4ctor Form and its Form Items
 * 
 */
public class SayUIFormReactorModel extends SayUIReactorModel 
                                   implements SayUIFormInterface, SayUIReactorInterface
{
    public Form form;
    
    public SayUIFormReactorModel(Form form, ReactorSection reactorSection)
    {
        // Only form and section are set here, while getModelObjectId reads contentObject from the
        // base model.
        this.form = form;
        this.reactorSection = reactorSection;
    }
    
    public String getModelObjectId() {
        return contentObject.objectId;
    }

    // From SayUIFormInterface
    public String getTitleText()
    {
        String titleText = "";

        if(form instanceof DisplayableObject)
        {
            // Fall back to the top-title property when there is no object title
            DisplayableObject displayObject = (DisplayableObject)form;
            // An empty or null object title falls back to the "top-title" property. The chosen
            // text is compiled through the reactor section.
            if(displayObject.objectTitle == null || displayObject.objectTitle.equals(""))
                titleText = this.reactorSection.getCompiledText(displayObject.getProperty("top-title")).toString();
            else
                titleText = this.reactorSection.getCompiledText(displayObject.objectTitle).toString();
        }

        return titleText;
    }

    // From SayUIFormInterface
    public Vector<View> getItems(Context context, SayUIFormViewController formViewController)
    {
        Vector<View> itemViews = new Vector<View>();
        for(int i = 0; i < form.formItems.length; i++)
        {
            String itemId = form.formItems[i].objectId;
            ContentObject contentObject = reactorSection.getObject(itemId);
            
            // Items of any other type produce no row, so the returned vector can be shorter than
            // formItems or empty.
            if(contentObject instanceof StringItem) // Only string items are rendered
            {
                View stringItemRow = View.inflate(context, R.layout.say_ui_form_text_item, null);
                
                StringItem stringItem = (StringItem)contentObject;
                TextView itemTextView = (TextView)stringItemRow.findViewById(R.id.panel_privacy_screen_text);
                // Sets the raw item text without running it through getCompiledText.
                itemTextView.setText(stringItem.itemText);

                // Set color for text from Style Sheet
                itemTextView.setTextColor(getColorForIdentifier("C3"));
                formViewController.setCustomFontForView(context, itemTextView);
                itemViews.add(stringItemRow);
            }
        }
        return itemViews;
    }
}
