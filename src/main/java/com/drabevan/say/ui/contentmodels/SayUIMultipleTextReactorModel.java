/*
 * Models a survey form that mixes static text items with several text or numeric inputs, linking
 * the survey content objects to the UI layer. getItemList turns the form items into JSON rows for
 * display and rebuilds the per-input models. getAnswer turns the UI's JSON of input values back
 * into one composite AnswerPacket, which invokeNextButton saves before moving on. Saved answers
 * flow the other way, through setValuesFromAnswerPacket into a map that the UI reads with
 * getInitialValue. validationErrorString is written by validateAnswer, shared with subclasses and
 * read by shouldHideExtendedFab.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;

import com.drabevan.say.ui.interfaces.SayUIMultipleTextInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.interfaces.SayUITextInputInterface;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.StringItem;
import com.dorvovik.content.SurveyObject;
import com.dorvovik.content.TextInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.survey.SurveyInstance;
import com.dorvovik.util.HtmlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SayUIMultipleTextReactorModel extends SayUIReactorModel implements SayUIMultipleTextInterface, SayUIReactorInterface{
    /**
     * Per-input models, rebuilt by every getItemList call; getTextInputModel reads this list, so
     * getItemList must run first.
     */
    private ArrayList<SayUITextInputReactorModel> text_inputs;
    /**
     * Initial values keyed by the full text input object id, filled from a saved answer.
     */
    private Map<String, String> initialDataMap = new HashMap<String, String>();
    AnswerPacket initialValueAnswerPacket = null;
    /**
     * Last validation message, where empty means the last validation passed. It is
     * package-visible, so the numeric subclass writes it too.
     */
    String validationErrorString = "";
    /**
     * Cached top label text, updated by getItemList and getTopLabel.
     */
    private String topLabel = "";

    @Override
    public String getModelObjectId() {
        return contentObject.objectId;
    }

    @Override
    public String getQuestionText() {
        String text = "";
        Form form = (Form) contentObject;
        // Only the first StringItem contributes; the result is empty if the form has none.
        for (int i = 0; i < form.formItems.length; i++) {
            ContentObject co = reactorSection.getObject(form.formItems[i].objectId);
            if (co instanceof StringItem) {
                StringItem si = (StringItem) co;
                text += si.itemText;
                break;
            }
        }
        return text;
    }

    @Override
    public CharSequence getHtmlQuestionText() {
        String text = "";
        Form form = (Form) contentObject;
        for (int i = 0; i < form.formItems.length; i++) {
            ContentObject co = reactorSection.getObject(form.formItems[i].objectId);
            if (co instanceof StringItem) {
                StringItem si = (StringItem) co;
                text += si.itemText;
                break;
            }
        }

        // Uses the same lookup as getQuestionText, then strips HTML beyond the default tags before
        // the text is compiled.
        text = HtmlHelper.removeAllHtmlExceptDefaults(text);
        return reactorSection.getCompiledText(text);
    }

    @Override
    public void invokePreviousButton() {
        srvController.previous(contentObject, false);
    }

    @Override
    public void invokeNextButton(Object rspAns, String nextButtonActionAnswer) {
        AnswerPacket rspPkt = (AnswerPacket) rspAns;
        // The answer is saved before navigation, so the next question already sees it.
        srvController.saveAnswer(rspPkt);

        if (nextButtonActionAnswer != null) {
            // The variable name uses the object id after its first dot, e.g. "S1.Q5" gives
            // "actionanswerQ5".
            String questionNumber = contentObject.objectId.substring(contentObject.objectId.indexOf(".") + 1).trim();
            getSurveyInstance().setVariable("actionanswer" + questionNumber, nextButtonActionAnswer, true);
        }

        srvController.next(contentObject);
    }

    @Override
    public void invokeMenuButton() {
        openSurveyOptionsMenu();
    }

    @Override
    public String setInitialValueFromAnswerPacket() {
        if (srvController != null) {
            // Requires the controller to be a SurveyInstance at runtime, or the cast throws. The
            // method always returns an empty string; the values themselves go into initialDataMap.
            AnswerPacket answerPacket = ((SurveyInstance) srvController).getAnswer(srvController.getCurrentlyShowingQuestion().getMainAnswerId());
            if (answerPacket != null) {
                setInitialValueFromAnswerPacket(answerPacket);
            }
        }
        return "";
    }

    public void setInitialValueFromAnswerPacket(AnswerPacket answerPacket) {
        AnswerPacket answerPackets[] = (AnswerPacket[]) answerPacket.ansPackets;
        setValuesFromAnswerPacket(answerPacket);
        // Keeps the packet alongside the map filled by the call above.
        initialValueAnswerPacket = answerPacket;
    }

    public void setInitialValue(String textInputObjectId, String value) {
        initialDataMap.put(textInputObjectId, value);
    }

    @Override
    public String getInitialValue(String textInputObjectId) {
        // Returns null for inputs without a saved value.
        if (!initialDataMap.isEmpty() && initialDataMap.containsKey(textInputObjectId)) {
            return initialDataMap.get(textInputObjectId);
        }
        return null;
    }

    protected void setValuesFromAnswerPacket(AnswerPacket answerPacket) {
        if (answerPacket == null)
            return;
        Form form = (Form) contentObject;

        String questionAnswerId = srvController.getCurrentlyShowingQuestion().getMainAnswerId();

        for (int i = 0; i < form.formItems.length; i++) {
            ContentObject co = reactorSection.getObject(form.formItems[i].getItemObjectId());
            if (co instanceof TextInput) {
                TextInput tin = (TextInput) co;

                AnswerPacket inputAnsPkt = null;

                // For answer ids starting with "[", the last dot segment is swapped for the
                // input's own suffix: "[k].a.b" with input "F.t1" looks up "[k].a.t1". If that
                // finds nothing, or the id lacks the prefix, the plain suffix "t1" is tried.
                if (questionAnswerId.startsWith("[")) {
                    String answerId = questionAnswerId.substring(0, questionAnswerId.lastIndexOf("."));
                    answerId += ("." + tin.objectId.substring(tin.objectId.indexOf(".") + 1));
                    inputAnsPkt = answerPacket.getAnswerPacketWithObjectId(answerId);
                }

                if (inputAnsPkt == null) {
                    inputAnsPkt = answerPacket.getAnswerPacketWithObjectId(tin.objectId.substring(tin.objectId.indexOf(".") + 1));
                }

                if (inputAnsPkt != null) {
                    // type 11 holds a numeric answer
                    if (inputAnsPkt.getType() == 11)
                        setInitialValue(tin.objectId, Integer.toString(inputAnsPkt.answerNumber));
                    else
                        setInitialValue(tin.objectId, inputAnsPkt.inputAnswer);
                }
            }
        }
    }

    @Override
    public List<JSONObject> getItemList() {
        Form form = (Form) contentObject;
        ArrayList<JSONObject> itemListObjects = new ArrayList<JSONObject>();
        text_inputs = new ArrayList<SayUITextInputReactorModel>();

        // Each form item yields a row except inputs flagged isSumToTarget, which are skipped
        // entirely. Items of any other type get a row holding only isExcluded.
        for (int i = 0; i < form.formItems.length; i++) {
            ContentObject co = reactorSection.getObject(form.formItems[i].getItemObjectId());
            JSONObject itemObject = new JSONObject();
            try {
                itemObject.put("isExcluded", form.formItems[i].isExcluded);
                if (co instanceof StringItem) {
                    StringItem si = (StringItem) co;
                    itemObject.put("type", "string");
                    itemObject.put("is_question_text", si.getBooleanProperty("is_question_text", false));
                    // The top label is recognised by id: the form id followed by "siTopLabel".
                    itemObject.put("is_top_label", si.getObjectId().equals(form.objectId + "siTopLabel") ? true : false);
                    if (si.getObjectId().equals(form.objectId + "siTopLabel")) {
                        topLabel = si.itemText;
                    }

                    itemObject.put("itemText", si.itemText);
                } else if (co instanceof TextInput) {
                    TextInput tin = (TextInput) co;
                    if (tin.getBooleanProperty("isSumToTarget", false))
                        continue;

                    itemObject.put("type", "input");
                    itemObject.put("id", tin.objectId);
                    itemObject.put("itemLabel", form.formItems[i].itemLabel);
                    SayUITextInputReactorModel m = new SayUITextInputReactorModel();
                    m.contentObject = tin;
                    text_inputs.add(m);
                }
            } catch (JSONException e) {
                // On a JSON error, the partly filled row is still added.
                e.printStackTrace();
            }

            itemListObjects.add(itemObject);
        }


        return itemListObjects;
    }

    @Override
    public boolean isOptionalResponse() {
        Form form = (Form) contentObject;
        return form.getBooleanProperty("optional_response", false);
    }

    @Override
    public Object getAnswer(JSONObject json) {
        Form form = (Form) contentObject;
        ArrayList<AnswerPacket> packets = new ArrayList<AnswerPacket>();

        // Each key must match a form item id. Unmatched keys, non-input items and input types
        // other than 5 or 7 are dropped.
        Iterator keys = json.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();

            try {
                String number = json.optString(key).toString();
                ContentObject co = null;
                for (FormItem item : form.formItems) {
                    if (key.equals(item.getItemObjectId())) {
                        co = reactorSection.getObject(item.getItemObjectId());
                        break;
                    }
                }

                if (co != null && co instanceof TextInput) {
                    TextInput ti = (TextInput) co;
                    // object type 5 is a text input, 7 a numeric input
                    if (ti.getObjectType() == 5) {
                        packets.add(ti.getTextAnswer(reactorSection.getId(), number));
                    } else if (ti.getObjectType() == 7) {
                        // A value that Integer.parseInt rejects, such as "2.5", throws into the
                        // empty catch, so that input is left out of the answer without notice.
                        AnswerPacket answerPacket = ti.getAnswer(reactorSection.getId(), Integer.parseInt(number));
                        packets.add(answerPacket);
                    }
                }
            } catch (Exception e) {
            }
        }

        for (AnswerPacket packet : packets) {
            // Child answer ids keep only the part after the first dot, matching the suffix lookup
            // in setValuesFromAnswerPacket.
            packet.answerId = packet.answerId.substring(packet.answerId.indexOf(".") + 1).toString().trim();
        }
        // A marker child is appended after the inputs; the numeric subclass adds its sum packet
        // after this one.
        AnswerPacket addAnswerPacket = addMultipleAnswerPacket(reactorSection.getId(), "type");
        packets.add(addAnswerPacket);

        // All children are wrapped in one packet under the form's object id.
        return new AnswerPacket(reactorSection.getId(), contentObject.objectId, packets.toArray(new AnswerPacket[packets.size()]));
    }

    public AnswerPacket addMultipleAnswerPacket(String id, String type) {
        return new AnswerPacket(id, type, "multiple_text");
    }

    @Override
    public SayUITextInputInterface getTextInputModel(String objectid) {
        // Returns null when no model has the given id.
        for (SayUITextInputReactorModel model : text_inputs) {
            if (model.getModelObjectId().equals(objectid))
                return model;
        }
        return null;
    }

    @Override
    public boolean validateAnswer(String[] parsedValues) {
        // Any empty string fails, while an empty array passes.
        for (String parsedValue : parsedValues) {
            if (parsedValue.equalsIgnoreCase("")) {
                validationErrorString = getStyleString("sayui-toolbar-fill-in-all-fields-txt","Please fill in all fields");
                validationErrorString = reactorSection.getCompiledText(validationErrorString).toString();
                return false;
            }
        }
        validationErrorString = "";
        return true;
    }

    @Override
    public void checkAlternativeVisibility(Object surveyObject) {
        Form form = (Form) contentObject;
        for (FormItem item : form.formItems) {
            ContentObject contentObject = reactorSection.getObject(item.getItemObjectId());
            // Only items with an if or condition property are re-evaluated; the others keep their
            // current isExcluded.
            String ifExpression = (String) contentObject.getProperty("if");
            String condition = (String) contentObject.getProperty("condition");
            if (item != null && (ifExpression != null || condition != null)) {
                boolean visible = false;
                HashMap<String,Object> data = new HashMap<String,Object>();
                data.put("survey_object", surveyObject);
                data.put("if_property", ifExpression);
                data.put("condition_property", condition);
                // The hook may store a Boolean under "eval". When the argument is a SurveyObject,
                // its evaluation of the if expression overrides that result. With neither, the
                // item ends up excluded.
                reactorSection.getReactorController().getHookManager().throwHook("checkAlternativeVisibility", data);
                if (data.get("eval") instanceof Boolean)
                    visible = (boolean) data.get("eval");
                if (surveyObject instanceof SurveyObject)
                    visible = ((SurveyObject) surveyObject).evaluateAndOrExpression(ifExpression);
                item.isExcluded = visible ? false : true;
            }
        }
    }

    @Override
    public void setImageViewed(boolean b) {}

    @Override
    public String getTopLabel() {
        // Get top label
        Form form = (Form) contentObject;
        // Rescans instead of relying on getItemList. When no top label exists, the previously
        // cached value, initially empty, is returned.
        for (FormItem item : form.formItems) {
            ContentObject contentObject = reactorSection.getObject(item.getItemObjectId());
            if (contentObject instanceof StringItem) {
                StringItem si = (StringItem) contentObject;
                if (si.getObjectId().equals(form.objectId + "siTopLabel")) {
                    topLabel = si.itemText;
                    break;
                }
            }
        }
        return topLabel;
    }

    @Override
    public String getInstructionText() {
        // Always the fill-in-all-fields text, regardless of the current input.
        String text = getStyleString("sayui-toolbar-fill-in-all-fields-txt","Please fill in all fields");
        return reactorSection.getCompiledText(text).toString();
    }

    @Override
    public boolean shouldHideExtendedFab() {
        if ("".equals(validationErrorString))
            return true;

        return false;
    }

    @Override
    public void onTextChanged(String[] parsedValues) {}

    @Override
    public boolean showFullImage() {
        return false;
    }

    @Override
    public boolean isBackButtonDisabled() {
        // The form's own flag takes precedence; otherwise the controller decides.
        if (contentObject.getBooleanProperty("disable_back_button", false))
            return true;
        return srvController.isBackButtonDisabled();
    }

    @Override
    public Bitmap getQuestionImage(Context context) {
        return null;
    }

    @Override
    public String getValidationErrorString() {
        return validationErrorString;
    }
}
