/*
 * Static helpers that resolve theme text, colours and images for the survey UI from a
 * ReactorSection. getTextFromId scans a Form's items for an id, ignoring case, and takes the
 * item's label or else the linked object's title or text according to its class. getColorFromId
 * and getResourceImageFromId hand a style lookup to the section, the colour lookup with a built-in
 * fallback value.
 */
package com.drabevan.say.ui.contentmodels;

import android.graphics.drawable.Drawable;

import com.dorvovik.ReactorSection;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.StringItem;
import com.dorvovik.content.TextBox;
import com.dorvovik.content.TextInput;

public class SayUIThemeReactorModel{
    
    public static String getTextFromId(String textId, ContentObject question, ReactorSection reactorSection){
        // Defaults to compiled output.
        return getTextFromId(textId, question, reactorSection, true);        
    } 

    public static String getTextFromId(String textId, ContentObject question, ReactorSection reactorSection, boolean compiled){
        String returnString = "";
        // A question that is not a Form contributes "", which is still compiled when compiled is
        // true.
        if (question instanceof Form) {
            Form thisItem = (Form) question;
            for(int i=0; i<thisItem.formItems.length; i++){
                FormItem thisFormItem =thisItem.formItems[i]; 
                // If a matching item yields no text, the loop keeps scanning, so a later item with
                // the same id (ignoring case) can still supply it.
                if(thisFormItem.objectId.equalsIgnoreCase(textId)){
                    ContentObject formItemContentObject = reactorSection.getObject(thisFormItem.objectId);
                    // A non-empty item label takes precedence over the linked object's own title
                    // or text.
                    if(thisFormItem.itemLabel!=null && !thisFormItem.itemLabel.equals("")){
                        returnString= thisFormItem.itemLabel;
                        break;
                    }else if(formItemContentObject!=null){
                        // ChoiceInput and TextInput give objectTitle, TextBox gives textBoxText
                        // and StringItem gives itemText; other classes give nothing.
                        if(formItemContentObject instanceof ChoiceInput){
                            ChoiceInput choiceInput= (ChoiceInput) formItemContentObject;
                            returnString= choiceInput.objectTitle;
                            break;
                        }else if(formItemContentObject instanceof TextBox){
                            TextBox textBox= (TextBox) formItemContentObject;
                            returnString= textBox.textBoxText;
                            break;
                        }else if(formItemContentObject instanceof TextInput){
                            TextInput textInput= (TextInput) formItemContentObject;
                            returnString= textInput.objectTitle;
                            break;
                        }else if(formItemContentObject instanceof StringItem){
                            StringItem textInput= (StringItem) formItemContentObject;
                            returnString= textInput.itemText;
                            break;
                        }
                    }
                }
            }
        }
        
        // With compiled false, the raw label or title is returned without passing through
        // getCompiledText.
        if(compiled){
            return reactorSection.getCompiledText(returnString).toString() ;
        }else{
            return returnString;
        }
    }

    public static int getColorFromId(String colorId, ReactorSection reactorSection){
        // Ids outside C1–C12 keep the default of 0.
        int colorValue = 0;
        if(colorId.equals("C1")){
            colorValue =1348038;
        }else if(colorId.equals("C2")){
            colorValue =7306637;
        }else if(colorId.equals("C3")){
            colorValue =10069169;
        }else if(colorId.equals("C4")){
            colorValue =0;
        }else if(colorId.equals("C5")){
            colorValue =16777215;
        }else if(colorId.equals("C6")){
            colorValue =14542317;
        }else if(colorId.equals("C7")){
            colorValue =0;
        }else if(colorId.equals("C8")){
            colorValue =10069169;
        }else if(colorId.equals("C9")){
            colorValue =0;
        }else if(colorId.equals("C10")){
            colorValue =16777215;
        }else if(colorId.equals("C11")){
            colorValue =15658734;
        }else if(colorId.equals("C12")){
            colorValue =16762625;
        }
        // The chosen constant is passed with the id and the "sayuicolorscheme" group to
        // getStyleColor, whose result is returned as-is.
        return reactorSection.getStyleColor(colorId, "sayuicolorscheme", colorValue);
    }
    
    public static Drawable getResourceImageFromId(String resourceImageId, ReactorSection reactorSection){
        // The image id is first mapped to a resource name through the "sayuithemeimages" style
        // group, and that name is then loaded as a Drawable.
        String ResourceImageId = reactorSection.getStyleValue(resourceImageId, "sayuithemeimages");
        return reactorSection.getDrawable(ResourceImageId);
    }
}
