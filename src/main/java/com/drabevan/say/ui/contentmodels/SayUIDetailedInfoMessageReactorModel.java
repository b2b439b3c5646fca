/*
 * Adapts a Re4ctor form that shows a detailed info message for the Say UI. It resolves the form's
 * item ids through the reactor section to get the question text, the header image, a countdown
 * item and a JSON item list. It also routes the back, next and menu buttons to the survey
 * controller. The constructor must run first because it stores the controller, form and section
 * that every other method reads. The survey handler is set only when the controller is a
 * SurveyInstance, and getCountDownStringItem relies on it.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.drabevan.say.ui.interfaces.SayUIDetailedInfoMessageInterface;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge interface to support Say UI Views
 * with pass-through data from DetailedInfoMessage
 */
public class SayUIDetailedInfoMessageReactorModel extends SayUIReactorModel 
                                                  implements SayUIDetailedInfoMessageInterface, SayUIReactorInterface
{
    /**
     * Also stored as contentObject, so methods that read either field see the same form.
     */
    public Form form;

    /**
     * Stays null unless the controller passed to the constructor is a SurveyInstance, and
     * getCountDownStringItem then returns null at once.
     */
    public SurveyHandler surveyHandler;

    /**
     * Initialize a SayUIDetailedInfoMessageReactorModel for the
     * specified Re4ctor form using the supplied survey controller.
     */
    public SayUIDetailedInfoMessageReactorModel(SurveyController srvController,
                                                Form form,
                                                ReactorSection reactorSection)
    {
        this.srvController = srvController;
        this.form = form;
        this.contentObject = form;
        this.reactorSection = reactorSection;

        // A plain SurveyController has no handler, so the handler is fetched only after the type
        // check.
        if(this.srvController instanceof SurveyInstance)
            surveyHandler = ((SurveyInstance)this.srvController).getSurveyHandler();
    }

    // From SayUIDetailedInfoMessageInterface
    public Bitmap getQuestionImage(Context context)
    {
        // Returns the bitmap of the first item whose resolved id starts with the form id followed
        // by "image" and that is an ImageItem; for a form "f1" an item "f1image" qualifies. If no
        // item matches, the result is null.
        for(int i = 0; i < form.formItems.length; i++)
        {
            String itemId = form.formItems[i].objectId;
            ContentObject contentObject = reactorSection.getObject(itemId);
            
            if(contentObject.objectId.startsWith(form.objectId + "image"))
            {
                if(contentObject instanceof ImageItem)
                {
                    ImageItem imageItem = (ImageItem)contentObject;

                    return reactorSection.getBitmapImage(imageItem.itemImage);
                }
            }
        }
        return null;
    }

    // From SayUIDetailedInfoMessageInterface
    public String getQuestionText()
    {
        String questionText = "";
        // Only the first StringItem in form order supplies the text. If there is none, an empty
        // string is still passed through getCompiledText.
        for(int i = 0; i < form.formItems.length; i++)
        {
            String itemId = form.formItems[i].objectId;
            ContentObject contentObject = reactorSection.getObject(itemId);
            
            if(contentObject instanceof StringItem)
            {
                questionText += ((StringItem)contentObject).itemText;
                break;
            }
        }
        return reactorSection.getCompiledText(questionText).toString();
    }

    // From SayUIDetailedInfoMessageInterface
    public CharSequence getHtmlQuestionText()
    {
        String questionText = "";
        for(int i = 0; i < form.formItems.length; i++)
        {
            String itemId = form.formItems[i].objectId;
            ContentObject contentObject = reactorSection.getObject(itemId);
            
            if(contentObject instanceof StringItem)
            {
                questionText += ((StringItem)contentObject).itemText;
                break;
            }
        }
        // Same first-StringItem lookup as getQuestionText, but most HTML is stripped before
        // compiling, and the styled CharSequence is returned instead of a String.
        questionText = HtmlHelper.removeAllHtmlExceptDefaults(questionText);
        return reactorSection.getCompiledText(questionText);
    }

    // From SayUIDetailedInfoMessageInterface
    public void invokePreviousButton()
    {
        srvController.previous(contentObject, false);
    }

    // From SayUIDetailedInfoMessageInterface
    public void invokeNextButton(Object answerPacket, String answerAction)
    {
        // An info message has no answer of its own, so null is saved before moving on, and the
        // answer packet argument is ignored.
        srvController.saveAnswer(null);

        if (answerAction != null)
        {
            // Keeps the part of the id after the first dot, so "page.msg1" gives "msg1" and the
            // variable "actionanswermsg1". An id without a dot gives indexOf -1 and is used whole.
            String objId = contentObject.objectId.substring(contentObject.objectId.indexOf(".") + 1).trim();
            ((SurveyInstance) getSurveyInstance()).setVariable("actionanswer" + objId,
                    answerAction, true);
        }
        srvController.next(contentObject);
    }

    // From SayUIDetailedInfoMessageInterface
    public void invokeMenuButton()
    {
        openSurveyOptionsMenu();
    }

    public String setInitialValueFromAnswerPacket()
    {
        // Returns the controller's value when it is not null, and an empty string when the
        // controller or its value is null.
        if(srvController != null && srvController.setInitialValueFromAnswerPacket() != null)
            return srvController.setInitialValueFromAnswerPacket();
        return "";
    }

    @Override
    public boolean isBackButtonDisabled()
    {
        // The object's own disable_back_button property takes priority, and the controller's
        // setting is checked only when that property is false.
        if(contentObject.getBooleanProperty("disable_back_button", false))
            return true;
        return srvController.isBackButtonDisabled();
    }

    // From SayUIDetailedInfoMessageInterface
    public boolean showFullImage() {
        // check the property from the detailedInfoMessage object
        if(contentObject.getBooleanProperty("show_full_image", false))
            return true;
        return false;
    }

    // From SayUIDetailedInfoMessageInterface
    public void setImageViewed(boolean viewed)
    {
        // Same id trimming as invokeNextButton. The flag is stored as "1" or "0" in
        // "var-has-viewed-image-<id>".
        String objId = contentObject.objectId.substring(contentObject.objectId.indexOf(".") + 1).trim();
        String variableName = "var-has-viewed-image-" + objId;
        String value = "0";
        if(viewed)
            value = "1";
        ((SurveyInstance) getSurveyInstance()).setVariable(variableName, value, false);
    }

    @Override
    public String getModelObjectId() {
        return contentObject.objectId;
    }

    public StringItem getCountDownStringItem()
    {
        if(surveyHandler == null)
            return null;

        String itemId = "";

        // Returns the first StringItem whose non-zero compass_timer value equals one of the
        // handler's timeouts. Each timeout is parsed with Integer.parseInt, so a non-numeric entry
        // throws NumberFormatException.
        for(int i = 0; i < form.formItems.length; i++)
        {
            itemId = form.formItems[i].objectId;
            ContentObject contentObject = reactorSection.getObject(itemId);
            SurveyInstance surveyInstance = surveyHandler.getSurveyInstance();

            if(contentObject instanceof StringItem && contentObject.hasProperty("compass_timer"))
            {
                if(surveyHandler.getTimeouts(surveyInstance) != null)
                {
                    List<String> timeouts = surveyHandler.getTimeouts(surveyInstance);
                    for(String time : timeouts)
                    {
                        // check for the compass timer here
                        if(contentObject.getPropertyInt("compass_timer", 0) !=0 &&
                           contentObject.getPropertyInt("compass_timer", 0) == Integer.parseInt(time))
                            return (StringItem)contentObject;
                    }
                }
            }
        }

        return null;
    }

    public ReactorSection getReactorSection()
    {
        return reactorSection;
    }

    // From SayUIDetailedInfoMessageInterface
    public List<JSONObject> getItemList() {

        // Builds one JSON object per form item, in form order. Non-StringItems add an empty
        // object. StringItems add type, id, indented, label and an optional image.
        Form form = (Form)contentObject;

        List<JSONObject> itemList = new ArrayList<JSONObject>();

        // get the string items
        for(FormItem item : form.formItems)
        {
            ContentObject contentObject = reactorSection.getObject(item.getItemObjectId());
            JSONObject jsonObject = new JSONObject();

            try {

                if(contentObject instanceof StringItem)
                {
                    // skip text items
                    if(contentObject.getObjectId().contains("text"))
                        continue;

                    StringItem stringItem = (StringItem)contentObject;

                    jsonObject.put("type", stringItem.getProperty("type"));
                    jsonObject.put("id", stringItem.getProperty("id"));
                    jsonObject.put("indented", stringItem.getProperty("indented"));
                    jsonObject.put("itemLabel", stringItem.itemText);

                    // find the image item
                    ImageItem imageItem = getImageItem(form, stringItem.getObjectId() + ".image");
                    if(imageItem !=null)
                    {
                        Drawable d = reactorSection.getDrawable(imageItem.itemImage);
                        // Only a BitmapDrawable is attached. Other drawable types leave the
                        // itemImage key out.
                        if(d !=null && d instanceof BitmapDrawable)
                            jsonObject.put("itemImage", d);
                    }
                }
            } catch (JSONException e) {
                // After a JSONException the partly filled object is still added below.
                e.printStackTrace();
            }

            itemList.add(jsonObject);
        }

        return itemList;
    }

    // linear search over the form items
    private ImageItem getImageItem(Form form, String itemId) {
        for(FormItem item : form.formItems)
        {
            // The first id match decides the result. If that object is not an ImageItem, null is
            // returned without checking later items.
            if(item.getItemObjectId().equals(itemId))
            {
                ContentObject contentObject = reactorSection.getObject(item.getItemObjectId());
                return  (contentObject instanceof ImageItem) ? (ImageItem)contentObject : null;
            }
        }
        return  null;
    }
}
