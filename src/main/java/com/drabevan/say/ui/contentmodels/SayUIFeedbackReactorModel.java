/*
 * Adapts a Re4ctor feedback form, meaning a numeric rating plus optional free text, for the Say
 * UI. The view reads rating and length settings from the content object's properties and calls
 * validateAnswer. validateAnswer stores the message that getValidationErrorString and
 * getInstructionText return. On next, getAnswerPacket builds a packet with sub-answers ending in
 * ".1" for the rating and ".2" for the text. setValuesFromAnswerPacket reads those same suffixes
 * back into initialDataMap under the keys "1" and "2" so an earlier answer can be shown again.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.drabevan.say.ui.interfaces.SayUIFeedbackInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.StringItem;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.survey.SurveyController;
import com.dorvovik.survey.SurveyInstance;
import com.dorvovik.util.HtmlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bridge class to provide interface between Re4ctor models and
 * SayUIFeedback interface.
 * 
 */
public class SayUIFeedbackReactorModel extends SayUIReactorModel
       implements SayUIFeedbackInterface, SayUIReactorInterface {
    /**
     * Holds the message from the most recent failed validation. A passing validation does not
     * reset it.
     */
    String validationErrorString = "";
    /**
     * Maps "1" to the stored rating and "2" to the stored text, both filled from a saved answer
     * packet.
     */
    Map<String, String> initialDataMap = new HashMap<String, String>();
    /**
     * Read once in the constructor. The question text methods need a Form content object, because
     * otherwise this is null.
     */
    FormItem[] formItems;

    /**
     * Initialize a SayUIFeedbackReactorModel for the specified
     * content object and reactor section using the supplied
     * survey controller.
     */
    public SayUIFeedbackReactorModel(ContentObject contentObject,
                                     ReactorSection reactorSection,
                                     SurveyController srvController) {
        this.contentObject = contentObject;
        this.reactorSection = reactorSection;
        this.srvController = srvController;
        formItems = getFormItems();
    }
    
    public FormItem[] getFormItems()
    {
        if(contentObject instanceof Form)
            return ((Form)contentObject).formItems;
        else
            return null;
    }

    // From SayUIFeedbackInterface
    public String getModelObjectId() {
        return contentObject.objectId;
    }

    // From SayUIFeedbackInterface
    public String getQuestionText()
    {
        String questionText = "";
        // Uses the text of the first StringItem only. If there is none, an empty string is
        // compiled.
        for(int i = 0; i < formItems.length; i++)
        {
            String itemId = formItems[i].objectId;
            ContentObject contentObject = reactorSection.getObject(itemId);
            
            if(contentObject instanceof StringItem)
            {
                questionText += ((StringItem)contentObject).itemText;
                break;
            }
        }

        return reactorSection.getCompiledText(questionText).toString();
    }

    // From SayUIFeedbackInterface
    public CharSequence getHtmlQuestionText()
    {
        String questionText = "";
        for(int i = 0; i < formItems.length; i++)
        {
            String itemId = formItems[i].objectId;
            ContentObject contentObject = reactorSection.getObject(itemId);
            
            if(contentObject instanceof StringItem)
            {
                questionText += ((StringItem)contentObject).itemText;
                break;
            }
        }
        // Strips most HTML before compiling and returns the styled CharSequence rather than a
        // String.
        questionText = HtmlHelper.removeAllHtmlExceptDefaults(questionText);
        return reactorSection.getCompiledText(questionText);
    }

    // From SayUIFeedbackInterface
    public void invokePreviousButton()
    {
        srvController.previous(contentObject, false);
    }

    // From SayUIFeedbackInterface
    public void invokeNextButton(Object answerPacket, String answerAction)
    {
        // A null packet is not saved, and navigation still goes ahead.
        if (answerPacket != null)
        {
            AnswerPacket realAnswerPacket = (AnswerPacket) answerPacket;
            srvController.saveAnswer(realAnswerPacket);
        }

        if (answerAction != null)
        {
            // Uses the part of the id after the first dot, so "q.fb" stores "actionanswerfb".
            String objId = contentObject.objectId.substring(contentObject.objectId.indexOf(".") + 1).trim();
            ((SurveyInstance) getSurveyInstance()).setVariable("actionanswer" + objId,
                    answerAction, true);
        }
        srvController.next(contentObject);
    }

    // From SayUIFeedbackInterface
    public void invokeMenuButton()
    {
        openSurveyOptionsMenu();
    }

    public String setInitialValueFromAnswerPacket()
    {
        if(srvController != null)
        {
            // Looks up the saved answer for the question now on screen and loads it into
            // initialDataMap. The return value is always an empty string.
            AnswerPacket answerPacket = (AnswerPacket) ((SurveyInstance) srvController).getAnswer(srvController.getCurrentlyShowingQuestion().getMainAnswerId());
            if (answerPacket != null)
                setInitialValueFromAnswerPacket(answerPacket);
        }
        return "";
    }

    public void setInitialValueFromAnswerPacket(AnswerPacket answerPacket) {
        setValuesFromAnswerPacket(answerPacket);
    }

    public void setInitialValue(String id, String value) {
        initialDataMap.put(id, value);
    }

    public String getInitialValue(String id) {
        // Returns null when nothing was stored for the id, including when the map is empty.
        if (initialDataMap.isEmpty()) {
            return null;
        } else {
            if (initialDataMap.containsKey(id)) {
                return initialDataMap.get(id);
            } else {
                return null;
            }
        }
    }

    protected void setValuesFromAnswerPacket(AnswerPacket answerPacket) {
        if (answerPacket == null){
            return;
        }

        // An id containing "[" marks an iteration, and the part after its last dot is kept as a
        // second lookup prefix; "sec.fb[2]" gives "fb[2]".
        String mainAnswerId = srvController.getCurrentlyShowingQuestion()
                                           .getMainAnswerId();
        String iterationAnswerId = null;
        if (mainAnswerId.contains("[")) {
            iterationAnswerId = mainAnswerId.substring(
                    mainAnswerId.lastIndexOf(".") + 1);
        }

        // Tries the packet's own answer id plus ".1" first, then the iteration prefix plus ".1".
        // Either way the rating is stored under "1".
        AnswerPacket ratingPacket =
            answerPacket.getAnswerPacketWithObjectId(answerPacket.answerId + ".1");
        if (ratingPacket == null && iterationAnswerId != null) {
            ratingPacket =
                answerPacket.getAnswerPacketWithObjectId(iterationAnswerId + ".1");
        }
        if (ratingPacket != null) {
            setInitialValue("1", ratingPacket.inputAnswer);
        }

        // Looks up the text answer the same way using ".2", and stores it under "2".
        AnswerPacket textPacket =
            answerPacket.getAnswerPacketWithObjectId(answerPacket.answerId + ".2");
        if (textPacket == null && iterationAnswerId != null) {
            textPacket =
                answerPacket.getAnswerPacketWithObjectId(iterationAnswerId + ".2");
        }
        if (textPacket != null) {
            setInitialValue("2", textPacket.inputAnswer);
        }
        
    }
    

    @Override
    public String getInstructionText() {
        // Validates with no rating and empty text only to refresh the message. If that validation
        // passes, the message left from earlier is returned.
        validateAnswer(null, "");
        return validationErrorString;
    }
    
    // From SayUIFeedbackInterface
    public boolean isBackButtonDisabled()
    {
        if(contentObject.getBooleanProperty("disable_back_button", false))
            return true;

        return srvController.isBackButtonDisabled();
    }
    
    // From SayUIFeedbackInterface
    public int getTextInputMinSize() {
        return contentObject.getPropertyInt("min_len", 0);
    }
    
    // From SayUIFeedbackInterface
    public int getTextInputMaxSize() {
        // Returns -1 when max_len is not set, and every check below treats a negative value as no
        // maximum.
        return contentObject.getPropertyInt("max_len", -1);
    }
    
    // From SayUIFeedbackInterface
    public boolean isRatingOptional() {
        return contentObject.getBooleanProperty("rating_optional_response", false);
    }

    // From SayUIFeedbackInterface
    public boolean isHideInputfield() {
        return contentObject.getBooleanProperty("hide_inputfield", false);
    }

    // From SayUIFeedbackInterface
    public boolean isTextInputOptional() {
        // Text is optional exactly when no positive minimum length is set.
        return (getTextInputMinSize() <= 0);
    }

    // From SayUIFeedbackInterface
    public boolean validateAnswer(Integer rating, String textInputAnswer) {
        // A null or non-positive rating fails here unless the rating is marked optional.
        if (rating == null || rating.intValue() < 1) {
            if (!isRatingOptional()) {
                this.validationErrorString = 
                    getStyleString("sayui-toolbar-validate-rating", "Please give a rating");

                this.validationErrorString = 
                        this.reactorSection.getCompiledText(validationErrorString).toString();

                return false;
            }
        }

        // With the input field hidden, no length checks run. The rating message is still stored
        // even though the result is true.
        if(isHideInputfield())
        {
            this.validationErrorString =
                    this.reactorSection.getCompiledText(this.getStyleString("sayui-toolbar-validate-rating", "Please give a rating")).toString();
            // the rating is either valid or optional at this point and there
            // is no text input, so next is valid
            return true;
        }

        int minSize = this.getTextInputMinSize();
        int maxSize = this.getTextInputMaxSize();
        int answerSize = textInputAnswer.length();

        // The checks run in order, and the first match wins. With min 5 and max 10, a 3-character
        // answer gets the "between 5 and 10" message here. With max -1 it falls through to the "at
        // least 5" check.
        if (minSize > 0 && answerSize < minSize && maxSize >= 0) {
            this.validationErrorString = 
                getStyleString("sayui-toolbar-validate-character-min-max", "Please enter between $min and $max characters")
                .replace("$min", Integer.toString(minSize))
                .replace("$max", Integer.toString(maxSize));
            
            this.validationErrorString = 
                    this.reactorSection.getCompiledText(this.validationErrorString).toString();
            
            return false;
        }
        
        if (minSize > 0 && answerSize < minSize) {
            this.validationErrorString = 
                    getStyleString("sayui-toolbar-validate-character-min", "Please enter at least $min characters")
                    .replace("$min", Integer.toString(minSize));

            this.validationErrorString = 
                    this.reactorSection.getCompiledText(this.validationErrorString).toString();

            return false;
        }

        // With min 5 and max 10, a 12-character answer gets the between message. With min 0 it
        // falls through to the maximum-only message.
        if (maxSize >= 0 && answerSize > maxSize && minSize > 0) {
            this.validationErrorString = 
                    getStyleString("sayui-toolbar-validate-character-min-max", "Please enter between $min and $max characters")
                    .replace("$min", Integer.toString(minSize))
                    .replace("$max", Integer.toString(maxSize));

            this.validationErrorString = 
                    this.reactorSection.getCompiledText(this.validationErrorString).toString();

            return false;
        }

        if (maxSize >= 0 && answerSize > maxSize) {
            this.validationErrorString = 
                getStyleString("sayui-toolbar-validate-character-max", "Please enter maximum $max characters")
                .replace("$max", Integer.toString(maxSize));
            
            this.validationErrorString = 
                    this.reactorSection.getCompiledText(this.validationErrorString).toString();

            return false;
        }

        return true;
    }

    // From SayUIFeedbackInterface
    public AnswerPacket getAnswerPacket(Integer rating, String textAnswer) {
        List<ReactorPacket> packets = new ArrayList<ReactorPacket>();
        
        // A rating of 0 is sent as an empty string. The rating is unboxed here, so this method
        // needs it to be non-null.
        packets.add(new AnswerPacket(this.reactorSection.getId(),
                                     this.contentObject.getObjectId() + ".1",
                                     (rating.intValue() == 0 ? "" : Integer.toString(rating.intValue()))));

        packets.add(new AnswerPacket(this.reactorSection.getId(),
                                     this.contentObject.getObjectId() + ".2",
                                     textAnswer));

        packets.add(new AnswerPacket(this.reactorSection.getId(),
                                     "type",
                                     "feedback"));

        // Cuts each sub-answer id after its first dot, so "q.fb.1" becomes "fb.1". "type" has no
        // dot and stays as it is. The outer packet keeps the full object id.
        for (ReactorPacket answerPacket : packets) {
            ((AnswerPacket)answerPacket).answerId = ((AnswerPacket)answerPacket).answerId.substring(((AnswerPacket)answerPacket).answerId.indexOf(".") + 1).toString().trim();
        }

        AnswerPacket data = new AnswerPacket(
                    this.reactorSection.getId(),
                    this.contentObject.getObjectId(),
                    packets.toArray(new AnswerPacket[packets.size()])
                );

        return data;
    }

    @Override
    public void clearFocus(EditText et) {
        InputMethodManager imm =
            (InputMethodManager) Re4ctorApplication.currentApp.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard for the field's window but does not change its focus.
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    @Override
    public void requestFocus(EditText et) {
        InputMethodManager imm =
            (InputMethodManager) Re4ctorApplication.currentApp.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Forces the soft keyboard to show without using the given field.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public Bitmap getQuestionImage(Context context) {
        return null;
    }

    @Override
    public boolean showFullImage() {
        return false;
    }

    @Override
    public void setImageViewed(boolean viewed) {}

    @Override
    public String getValidationErrorString() {
        return validationErrorString;
    }
}
