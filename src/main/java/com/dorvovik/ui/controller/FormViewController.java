/*
 * Shows a Form as a vertical list of per-item controllers inside a ScrollView, and turns their
 * values into one nested AnswerPacket for sending, saving to file or HTTP submission.
 * createContentView builds the layout and calls recreateFormItemControllers, which rebuilds the
 * controller list that revalidate, validation, answer building and the lifecycle callbacks all
 * walk. Script macros reach invokeTarget, which routes them to saving, sub-answer checks, editing,
 * HTTP submit or clearing. Forms of one or two items whose last item is a text or date input and
 * that carry an "__edit" command take a separate single-input path for answers, values and
 * validation. An optional scroll-down image sits over the bottom-right of the content and is shown
 * or hidden from measurement and scroll gestures.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.dorvovik.Console;
import com.dorvovik.FormFileStore;
import com.dorvovik.MidpResource;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorHTTPRequest;
import com.dorvovik.Script;
import com.dorvovik.content.AudioInput;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DateInput;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.ImageInput;
import com.dorvovik.content.StyleClass;
import com.dorvovik.content.TextInput;
import com.dorvovik.content.VideoInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.ui.Insets;
import com.dorvovik.ui.controller.form.AudioInputItemController;
import com.dorvovik.ui.controller.form.FormItemController;
import com.dorvovik.ui.controller.form.ImageInputItemController;
import com.dorvovik.ui.controller.form.VideoInputItemController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONObject;

/**
 * The Class FormViewController represent the view for a Form, and manages the FormItemControllers for the individual form
 * elements
 */
public class FormViewController extends Re4ctorViewController implements InputViewController {
    /**
     * Padding of 10 scaled pixels on every side, used until revalidate reads the "form-insets"
     * style.
     */
    public static final Insets DEFAULT_FORM_INSETS = new Insets(StyleClass.getScaledPixelValue(10), StyleClass
            .getScaledPixelValue(10), StyleClass.getScaledPixelValue(10), StyleClass.getScaledPixelValue(10));
    /** The Constant DEFAULT_ITEM_INSETS. */
    public static final Insets DEFAULT_ITEM_INSETS = new Insets(0, 0, StyleClass.getScaledPixelValue(5), 0);
    /**
     * Zero margins, the fallback when no "form-item-margin" style is set for an item container.
     */
    public static final Insets DEFAULT_FORM_ITEM_MARGINS = new Insets(0, 0, 0, 0);
    /**
     * Static, so one value is shared by every form controller; when above zero a "FormSaveId"
     * sub-answer is added to each answer packet.
     */
    public static long formSaveId = 0;

    /**
     * Vertical container for the optional inline title and the item container views; it is created
     * in createContentView and must exist before recreateFormItemControllers runs.
     */
    private LinearLayout formLayout;

    /**
     * One controller per form item, in formItems order; validateAnswer reads it by the same index
     * as formItems, so both must stay aligned.
     */
    @SuppressWarnings("rawtypes")
    public Vector<FormItemController> itemControllers = new Vector();
    
   
    //Sometimes form controllers are initialized without a clear value, and is set later on
    //So when it's added to the form layout, we need to hold the value, and set it from the answer packet when adding it all in
    AnswerPacket initialValueAnswerPacket=null;

    /**
     * Current padding of formLayout, refreshed from style in revalidate.
     */
    private Insets formInsets = DEFAULT_FORM_INSETS;
    

    /**
     * Builds formLayout, fills it with item views, wraps it in the shared ScrollView and returns
     * that ScrollView as the content view.
     */
    @Override
    public View createContentView() {

        Context context = getContext();
        // onMeasure is overridden so that each measure pass re-decides whether the scroll-down
        // image is needed.
        formLayout = new LinearLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                if (scrollDownImage != null) {
                    // A zero difference between the scrolled child's height and the content view's
                    // height is read as nothing to scroll, so the image is hidden; any other
                    // difference shows it.
                    if (sv.getChildAt(0).getMeasuredHeight() - contentView.getMeasuredHeight() == 0) {
                        scrollDownImage.setVisibility(View.GONE);
                    } else {
                        scrollDownImage.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        formLayout.setOrientation(LinearLayout.VERTICAL);

        // Must follow the creation of formLayout, because recreateFormItemControllers clears and
        // fills it.
        recreateFormItemControllers();

        formLayout.setPadding(formInsets.left(), formInsets.top(), formInsets.right(), formInsets.bottom());

        sv.addView(formLayout);

        // The same style drawable that createRootView uses to create the image decides whether the
        // scroll gesture handling is attached.
        if (getSection().getStyleDrawable("scroll-down-img", getStyleClass()) != null) {
            setUpScrollDownImageHandling();
        }

        return sv;
    }

    /**
     * Creates the item controllers for the form
     * 
     * @return the array list
     */
    public ArrayList<FormItemController> createItems() {
        // Builds a new list in formItems order; the caller copies it into the itemControllers
        // field.
        ArrayList<FormItemController> itemControllers = new ArrayList<FormItemController>();

        for (int i = 0; i < ((Form) contentObject).formItems.length; i++) {
            FormItemController formItemController = createFormItemController(((Form) contentObject).formItems[i]);
            itemControllers.add(formItemController);
        }
        return itemControllers;

    }

    /**
     * Enables or disables the "edit" command of a single text input form: a non-empty answer
     * enables it, otherwise the "optional_response" property (default true) decides.
     */
    public void checkSignleTextInputAnswerCommand() {
        if (!isSingleTextInput())
            return;

        boolean availableInputC = getObject().getBooleanProperty("optional_response", true);

        // look out for an empty answer packet, and make sure the edit__ fires
        String inputAnswer = getAnswerPacket().inputAnswer;

       // When the top-level packet has no input answer, the first AnswerPacket child supplies it;
       // the loop stops once a non-null string is found, and the child's id is not checked here.
       if  (inputAnswer == null) {
            for (ReactorPacket s : getAnswerPacket().ansPackets) {
                if (inputAnswer != null) {
                    break;
                }
                if (s instanceof AnswerPacket) {
                	 inputAnswer = ((AnswerPacket) (s)).asString();

                }

           
            }
        }

        if (inputAnswer != null && inputAnswer.length() > 0) {
            setAnswerCommandEnabled(true);
        } else {
            setAnswerCommandEnabled(availableInputC);
        }

    }

    public void setAnswerCommandEnabled(boolean b) {
        // Picks the command whose id contains an "edit" target and passes the flag to
        // setCommandEnabled.
        String commandKey = getCommandIdContainingTarget("edit");
        setCommandEnabled(commandKey, b);
    }

    /**
     * Creates a form item view for the specified form item
     * 
     * @param formItem
     *            the form item
     * @return the form item controller
     */
    public FormItemController createFormItemController(FormItem formItem) {
        // Hook handlers get the chance to supply their own controller; otherwise the type of the
        // item's content object chooses it.
        FormItemController formItemController;
        String itemObjectId = formItem.getItemObjectId();
        ContentObject formItemObject = getSection().getObject(itemObjectId);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("form_item", formItem);
        params.put("section", getSection());
        if (formItemObject != null) {
            params.put("form_item_object", formItemObject);
        }
        params.put("form_view_controller", this);

        // Handlers of "createformitemview" receive the params map and may put a controller under
        // "form_item_view".
        getSection().getReactorController().getHookManager().throwHook("createformitemview", params);

        // A hook result is used only if it is a FormItemController; any other value falls through
        // to the type checks.
        if (params.get("form_item_view") != null
                && params.get("form_item_view") instanceof com.dorvovik.ui.controller.form.FormItemController) {
            formItemController = (FormItemController) params.get("form_item_view");

        } else if (formItemObject instanceof VideoInput) {
            formItemController = new VideoInputItemController(this, formItem);
        } else if (formItemObject instanceof AudioInput) {
            formItemController = new AudioInputItemController(this, formItem);
        } else if (formItemObject instanceof ImageInput) {
            formItemController = new ImageInputItemController(this, formItem);
        } else {
            // Used for every other object type, and also when the item's object id is not found in
            // the section.
            formItemController = new FormItemController(this, formItem);
        }
        return formItemController;
    }

    public Form getForm() {
        return (Form) contentObject;
    }

    @Override
    public void revalidate() {
        // Items are revalidated before the form's own insets and image alpha are refreshed from
        // style.
        super.revalidate();
        for (int i = 0; i < itemControllers.size(); i++) {
            itemControllers.elementAt(i).revalidate();
        }

        // Re-reads the insets each time, so a style change takes effect on the next revalidate.
        formInsets = getSection().getStyleInsets("form-insets", getStyleClass(), DEFAULT_FORM_INSETS);
        if (formLayout != null) {
            formLayout.setPadding(formInsets.left(), formInsets.top(), formInsets.right(), formInsets.bottom());
        }
       

        if (scrollDownImage != null) {

            // Alpha defaults to 255 when "scroll-img-transparency" is not styled.
            int transparency = getSection().getStyleInteger("scroll-img-transparency", getStyleClass(), 255);
            scrollDownImage.setAlpha(transparency);
        }

    }

	/**
	 * Reset to false each time recreateFormItemControllers rebuilds the items.
	 */
	public boolean hasAddedFirstRow =false;
    
	

	/**
	 * Commands whose target holds "answer" or "quizanswer" are held back until validateSliders
	 * passes; other commands go straight to the superclass.
	 */
	public void commandSelected(String command) {
        if (doesTargetContainTarget(command, "answer") || doesTargetContainTarget(command, "quizanswer")) {
            if (validateSliders()) {
                // do command
                super.commandSelected(command);
            } else {

                // alert

                String mustMoveSnTxt = reactorSection.getStyleString("must-move-sliders-txt", getStyleClass(),
                        "You must move all sliders to move on");
                Toast.makeText(getContext(), mustMoveSnTxt, Toast.LENGTH_SHORT).show();

            }
        } else {
            super.commandSelected(command);
        }

    }

    /**
     * Returns false at the first item whose required change is missing; every other item passes.
     */
    private boolean validateSliders() {
        for (int formItemCtrlIndex = 0; formItemCtrlIndex < itemControllers.size(); formItemCtrlIndex++) {
            FormItemController formItemCtrl = itemControllers.elementAt(formItemCtrlIndex);
            ContentObject ctObj = formItemCtrl.getItemObject();
           
            // Choice inputs with no "choice-type" property are skipped entirely.
            boolean isChoice = ctObj instanceof ChoiceInput;
            // For example a ChoiceInput with choice-type "slider" goes on to the checks below,
            // while one without the property never blocks the form.
            if (isChoice && ctObj.getProperty("choice-type") == null) continue;
          
            if (ctObj instanceof TextInput) {

                TextInput tin = (TextInput) ctObj;
                
                // only numeric slider text inputs are validated
                if(tin.getProperty("input-type") == null || !tin.getProperty("input-type").equals("slider") || !tin.acceptNumbersOnly()) continue; 

            }
           

            // An item with must_change "1" blocks the form until its controller reports a changed
            // value; this applies to any object type that reaches this point.
            if (ctObj.getProperty("must_change") != null && ctObj.getProperty("must_change").equals("1")) {
                if (!formItemCtrl.getValueChanged()) {
                    return false;
                }

            }
            
            // When the form's "optional_response" is false, every slider choice input must have
            // been moved as well.
            boolean optionalResponse = getObject().getBooleanProperty("optional_response", true);
            
            if (!optionalResponse) {
               
               if (isChoice && ((ChoiceInput)ctObj).getProperty("choice-type").equals("slider")) {
                  
                   if (!formItemCtrl.getValueChanged()) {
                       return false;
                   }
               }
                
                
            }
        

          

        }

        return true;
    }

    /**
     * Passes the loaded resource to each item controller, then revalidates so new images and
     * styles are applied.
     */
    public void resourceLoaded(MidpResource resource) {
        super.resourceLoaded(resource);
        for (int i = 0; i < itemControllers.size(); i++) {
            itemControllers.elementAt(i).resourceLoaded(resource);
        }
        revalidate();

    }

    /**
     * Saves the form answer.
     */
    public void save() {
        // Sends the whole nested form packet, built fresh by getAnswerPacket, through the reactor
        // controller.
        getSection().getReactorController().sendPacket(getAnswerPacket());
    }

    /**
     * Saves the form answer and encrypts it
     */
    public void saveEncrypted() {
        getSection().getReactorController().sendEncryptedPacket(getAnswerPacket());
    }

    /**
     * Start time of a "saveform" call; while above zero it is added as a "ClientStartTime"
     * sub-answer to every packet built, and a plain "save" sets it back to zero first.
     */
    private long formSaveStartTime = 0;

    /**
     * Handles the form-specific macros and hands any other target to the superclass.
     */
    public void invokeTarget(String target) {
        if (Script.isMacro(target, "save")) {
        	// Cleared before saving so a plain save carries no "ClientStartTime" sub-answer.
        	formSaveStartTime = 0;
            save();
        } else if (Script.isMacro(target, "saveform")) {
        	// The same timestamp is stored on the controller and passed to FormFileStore, so the
        	// packet and the stored file agree on it.
        	formSaveStartTime = System.currentTimeMillis();
            FormFileStore.saveForm(this.getAnswerPacket(), formSaveStartTime);
        } else if (Script.isMacro(target, "encryptsave")) {
            saveEncrypted();
        } else if (Script.isMacro(target, "edit")) {
            // The first parameter names the object to edit; if it is not a TextInput, the single
            // text input of the form is used when there is one.
            String editObjectId = Script.getFirstParameter(target);
            DisplayableObject ctObj = (DisplayableObject) reactorSection.getObject(editObjectId);

            if (ctObj == null || !(ctObj instanceof TextInput)) {
                // check if it's a form with a single text input object
                DisplayableObject ctObj_ = getSingleTextInput();
                if (ctObj_ != null)
                    ctObj = ctObj_;

            }
            if (ctObj != null) {

                if (ctObj instanceof TextInput || ctObj instanceof DateInput) {

                    if (ctObj instanceof TextInput) {
                        Console.println("Invoking edit macro on TextInput");
                    } else {
                        Console.println("Invoking edit macro on DateInput");
                    }
                    // Set before the input's default target runs so the section turns off
                    // next/back while editing.
                    reactorSection.disableNextBack = true;
                    String textInputCommandTarget = ctObj.getDefaultTarget();

                    if (textInputCommandTarget != null) {
                        reactorSection.invokeTarget(textInputCommandTarget, this);
                    }
                }
            }

        } else if (Script.isMacro(target, "ifsubanswer")) {
            // Checks a sub-answer against a value: the first parameter is the sub-answer object
            // id, the second the expected value, the third and fourth the targets for match and no
            // match.
            String firstParam = Script.getFirstParameter(target);

            String secondParam = Script.getSecondParameter(target);

            // An expected value written as $subanswer(id) is replaced by the string of that
            // sub-answer before text compilation; if the sub-answer is missing the text is
            // compiled as written.
            if (secondParam.startsWith("$subanswer(")) {
                AnswerPacket ans1 = getAnswerPacket().getAnswerPacketWithObjectId(Script.getFirstParameter(secondParam));
                if (ans1 != null) {
                    secondParam = ans1.asString();
                }
            }

            // Compiled text lets the expected value contain section variables, resolved before the
            // comparison.
            secondParam = reactorSection.getCompiledText(secondParam).toString();
            String trueTarget = Script.getParameter(target, 2);
            String falseTarget = Script.getParameter(target, 3);
            AnswerPacket ans = getAnswerPacket().getAnswerPacketWithObjectId(firstParam);

            // A match runs the true target and returns, so the false target runs only when the
            // sub-answer is missing, null or different.
            if (ans != null) {
                String ansString = ans.asString();
                Console.println("ifanswer: " + ansString + " == " + secondParam);
                if (ansString != null && ansString.equals(secondParam)) {
                    invokeTarget(trueTarget);
                    return;
                }
            }

            if (falseTarget != null) {
                invokeTarget(falseTarget);
            }

        } else if (Script.isMacro(target, "subanswer")) {
            // Sends only one sub-answer of the form, optionally moved into another answer section
            // named by the second parameter.
            String subAnswerId = Script.getFirstParameter(target);
            String answerSectionId = Script.getSecondParameter(target);

            AnswerPacket subAnswer = getAnswerPacket().getAnswerPacketWithObjectId(subAnswerId);

            if (subAnswer != null) {
                if (answerSectionId != null)
                    subAnswer.answerSection = answerSectionId;
                getSection().getReactorController().sendPacket(subAnswer);
            }

        } else if (Script.isMacro(target, "httpsubmit")) {
            // The first parameter is the success target and the second the failure target.
            doHTTPSubmit(Script.getFirstParameter(target), Script.getSecondParameter(target));
        } else if (Script.isMacro(target, "clearfields")) {
            clearFields();
        } else {
            super.invokeTarget(target);
        }
    }

    public void clearFields() {
        for (int i = 0; i < itemControllers.size(); i++) {
            FormItemController formItemController = (FormItemController) itemControllers.get(i);
            formItemController.clearField();
        }

    }

    /**
     * Joins the non-null submit strings of all items with "&"; for example items returning "a=1",
     * null and "b=2" give "a=1&b=2", and no items give an empty string.
     */
    public String getHTTPSubmitData() {
        StringBuffer data = new StringBuffer();

        for (int i = 0; i < itemControllers.size(); i++) {
            FormItemController formItemController = (FormItemController) itemControllers.get(i);

            String name_value = formItemController.getHTTPSubmitData();
            if (name_value != null) {
                if (data.length() > 0) {
                    data.append("&");
                }

                data.append(name_value);
            }
        }

        return data.toString();
    }

    public void doHTTPSubmit(String onSucess, String onFail) {
        // The URL comes from the "http-url" property, or an empty string when it is absent.
        String url = contentObject.getPropertyString("http-url", "");

        ReactorHTTPRequest httpRequest = new ReactorHTTPRequest(url);
        httpRequest.setSubmitData(getHTTPSubmitData());
        httpRequest.setSuccessTarget(onSucess);
        httpRequest.setFailTarget(onFail);
        httpRequest.setSourceViewController(this);
        httpRequest.startRequest();

    }

    /**
     * Builds the answer for the form's own section.
     */
    public AnswerPacket getAnswerPacket() {
        return this.getAnswerPacket(getSection().getId());
    }

    public AnswerPacket getAnswerPacket(String sectionId) {
        // Single-input forms send one answer from getSingleInputAnswerPacket instead of one per
        // item.
        if (isSingleTextInput() || isSingleDateInput()) {
            Console.println("FormViewController.getAnswerPacket() getting survey text input answer");
            ArrayList<AnswerPacket> textInputAnswerPackets = new ArrayList<AnswerPacket>();
            // Optional metadata sub-answers come first, ahead of the input answer, in both
            // branches.
            if (formSaveStartTime>0) {
                textInputAnswerPackets.add(new AnswerPacket(sectionId, "ClientStartTime",Long.toString(formSaveStartTime)));
            }
            if (formSaveId > 0) {
            	textInputAnswerPackets.add(new com.dorvovik.net.AnswerPacket(sectionId, "FormSaveId",Long.toString(formSaveId)));
			}
            textInputAnswerPackets.add(getSingleInputAnswerPacket());
            // The top-level packet is keyed by the form's object id and holds the collected
            // sub-answers as children.
            AnswerPacket finalAnswer = new AnswerPacket(sectionId, contentObject.objectId, textInputAnswerPackets
                    .toArray(new AnswerPacket[textInputAnswerPackets.size()]));
            return finalAnswer;

        } else {
            Console.println("FormViewController.getAnswerPacket()");
            ArrayList<AnswerPacket> subAnswerPackets = new ArrayList<AnswerPacket>();
            if (formSaveStartTime>0) {
                subAnswerPackets.add(new AnswerPacket(sectionId, "ClientStartTime",Long.toString(formSaveStartTime)));
            }
        	if (formSaveId > 0) {
            	subAnswerPackets.add(new com.dorvovik.net.AnswerPacket(sectionId, "FormSaveId",Long.toString(formSaveId)));
			}

            // Items that return null add no sub-answer, so the child count can be lower than the
            // item count.
            for (int i = 0; i < itemControllers.size(); i++) {
                AnswerPacket ap = itemControllers.get(i).getAnswerPacket(sectionId);
                if (ap != null) {
                    subAnswerPackets.add(ap);

                }
            }
            
            // add the custom answers, if any are defined
            ArrayList<AnswerPacket> customAnsPackets = getAdditionalAnswers(sectionId);
            if (customAnsPackets != null) {
                subAnswerPackets.addAll(customAnsPackets);
            }
            
            
            AnswerPacket finalAnswer = new AnswerPacket(sectionId, contentObject.objectId, subAnswerPackets
                    .toArray(new AnswerPacket[subAnswerPackets.size()]));
            return finalAnswer;
        }

    }
    

    // The additional answers are read from the "additional-answers" JSON property;
    // every string value becomes an answer with its key as the answer id
    private ArrayList<AnswerPacket>  getAdditionalAnswers(String sectionId) {
		// Returns null rather than an empty list when the property is missing; for example
		// {"src":"app","n":3} gives one packet with id "src" and value "app", since non-string
		// values are skipped.
		JSONObject ansObj = contentObject.getPropertyJSON("additional-answers", null);
    	if (ansObj == null) return null;
		
		ArrayList<AnswerPacket> answerPackets = new ArrayList<AnswerPacket>();
		
		Iterator iterator = ansObj.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            Object value = ansObj.opt(key);
            
            if (value instanceof String) {
                answerPackets.add(new AnswerPacket(sectionId, key, (String)value));
            }

            
        }
		
        return answerPackets;
		
	}

	/**
	 * The packet is kept so recreateFormItemControllers can apply it again after rebuilding the
	 * items, and is also applied right away.
	 */
	public void setInitialValueFromAnswerPacket(AnswerPacket ansPck) {
    	initialValueAnswerPacket = ansPck;
    	setValuesFromAnswerPacket(ansPck);
    }
    
    /**
     * Applies a packet to the items through one of three paths: the date path, the single text
     * input path, or matching each item to the sub-answer with its object id.
     */
    private void setValuesFromAnswerPacket(AnswerPacket ansPck) {
        if (ansPck == null)
            return;
        // Skips the update while the controller list and formItems differ in size, because item
        // positions would not match.
        if (itemControllers.size() != getForm().formItems.length)
            return; // make sure the form controller has not been created but the updated
        // Packets of type 38 go to the date input path before the single text input check is made.
        if (ansPck.getType() == 38) {
        	setDateInputValueFromAnswerPacket(ansPck);
        } else if (isSingleTextInput()) {
            setSingleTextInputValueFromAnswerPacket(ansPck);
        } else {

            // normal loop
            for (int i = 0; i < itemControllers.size(); i++) {
                FormItemController fieldCtrl = ((FormItemController) itemControllers.elementAt(i));
                
                    ContentObject obj = fieldCtrl.getItemObject();
                    if (obj instanceof ChoiceInput) {
                        if  ("slider".equals(obj.getProperty("choice-type"))) {
                            // the slider controller unpacks its values from the whole answer packet
                            fieldCtrl.setFromAnswerPacket(ansPck);
                            
                            continue;
                        }
                    }
                    
                    // Other items take the child packet whose object id matches their form item;
                    // items with no matching child keep their current value.
                    AnswerPacket sAnsPck = (AnswerPacket) ansPck.getAnswerPacketWithObjectId (fieldCtrl.getFormItem()
                            .getItemObjectId());
                    
                    if (sAnsPck != null) {
                        fieldCtrl.setFromAnswerPacket((AnswerPacket) sAnsPck);
                    }

                }

        }
    }
    

	/**
	 * Sets every DateInput item from the packet's dateAnswer; a null dateAnswer leaves all of them
	 * unchanged.
	 */
	private void setDateInputValueFromAnswerPacket(AnswerPacket ansPck) {
		for (int i = 0; i < itemControllers.size(); i++) {
            FormItemController fieldCtrl = ((FormItemController) itemControllers.elementAt(i));
            
            ContentObject obj = fieldCtrl.getContentObject();
            if (obj instanceof DateInput) {
            	DateInput dateInput = (DateInput)obj;
            	// The packet itself is passed to every date item, not a per-item sub-answer.
            	if (ansPck.dateAnswer != null) {
            		fieldCtrl.setDateInputValues (dateInput, ansPck.dateAnswer);
            	}
            }
		}
	}

	/**
	 * Copies the packet into every item that has a text input.
	 */
	private void setSingleTextInputValueFromAnswerPacket(AnswerPacket ansPck) {
        for (int i = 0; i < itemControllers.size(); i++) {
            FormItemController fieldCtrl = ((FormItemController) itemControllers.elementAt(i));
            TextInput textInput = fieldCtrl.getTextInput();
            if (textInput != null) {
                // object type 5 is a text input
                if (textInput.getObjectType() == 5) {
                   
                    fieldCtrl.setTextInputText(ansPck.inputAnswer);
                } else {
                    // Other text input types receive the packet's numeric answer as a decimal
                    // string, for example 42 becomes "42".
                    fieldCtrl.setTextInputText(Integer.toString(ansPck.answerNumber));
                }
            }
        }
    }

    /**
     * True only for forms of one or two items whose last item is a TextInput and that have at
     * least one command target containing "__edit".
     */
    public boolean isSingleTextInput () {
    	Form formObject =(Form) contentObject;
    	// Three or more items, or none, never count as a single input form, so the index of the
    	// last item below is always valid.
    	if (formObject.formItems.length > 2 || formObject.formItems.length == 0) return false;
    	
    	// a single input form has an __edit command and ends with the input object
    	
    	for (int cmdIndex = 0; cmdIndex < formObject.commandTargets.length; cmdIndex++) {
        	String cmdTarget = formObject.commandTargets[cmdIndex];
        	// The search ends at the first "__edit" target whose last item is a text input; it
        	// goes on if that item is of another type.
        	if (cmdTarget.indexOf("__edit") != -1) {
        		
        		ContentObject cObj = reactorSection.getObject(formObject.formItems[formObject.formItems.length-1].objectId);
        	    if (cObj instanceof TextInput) {
        			return true;
        		}
        	}
        } 
    	
    	return false;
    }
    
    /**
     * Same rules as isSingleTextInput, but the last item must be a DateInput.
     */
    public boolean isSingleDateInput () {
    	Form formObject =(Form) contentObject;
    	if (formObject.formItems.length > 2 || formObject.formItems.length == 0) return false;
    	
    	// a single input form has an __edit command and ends with the input object
    	
    	for (int cmdIndex = 0; cmdIndex < formObject.commandTargets.length; cmdIndex++) {
        	String cmdTarget = formObject.commandTargets[cmdIndex];
        	if (cmdTarget.indexOf("__edit") != -1) {
        		
        		ContentObject cObj = reactorSection.getObject(formObject.formItems[formObject.formItems.length-1].objectId);
        	    if (cObj instanceof DateInput) {
        			return true;
        		}
        	}
        } 
    	
    	return false;
    }
    
    /**
     * True if any form item's object is a TextInput; used to allow user rotation and check the
     * input method when the view appears.
     */
    public boolean hasTextInputs () {
    	Form formObject =(Form) contentObject;
    	for (int i = 0; i < formObject.formItems.length; i++) {
        	ContentObject cObj = reactorSection.getObject(formObject.formItems[i].objectId);
        	if (cObj instanceof TextInput) return true;
        } 
    	return false;
    }
    
    /**
     * Returns the last item's object, the one isSingleTextInput checked, or null for other forms.
     */
    public TextInput getSingleTextInput () {
    	if (!isSingleTextInput()) return null;
    	Form formObject =(Form) contentObject;
    	return (TextInput) reactorSection.getObject(formObject.formItems[formObject.formItems.length-1].objectId);
    }

    /**
     * Returns the answer of the first item that is a text or date input, or null when none is
     * found.
     */
    public AnswerPacket getSingleInputAnswerPacket() {

        for (int i = 0; i < itemControllers.size(); i++) {
            FormItemController fieldCtrl = ((FormItemController) itemControllers.elementAt(i));
            ContentObject obj = fieldCtrl.getItemObject();
            if (obj instanceof TextInput) {
                TextInput tin = (TextInput) obj;
                // object type 5 is a text input
                if (tin.getObjectType() == 5) {
                    AnswerPacket textAnsPck = tin.getTextAnswer(reactorSection.getId(), fieldCtrl.getTextAnswer());
                    // The answer id is replaced by the form's object id, so the single answer
                    // stands for the whole form.
                    textAnsPck.answerId = contentObject.objectId;
                    Console.println("Getting answer: " + textAnsPck.answerSection + "," + textAnsPck.answerId + ","
                            + textAnsPck.inputAnswer + "," + textAnsPck.answerNumber);
                    return textAnsPck;
                } else {
                    AnswerPacket numericAnsPck = tin.getAnswer(reactorSection.getId(), fieldCtrl.getNumericAnswer());
                    numericAnsPck.answerId = contentObject.objectId;
                    Console.println("Getting numeric answer: " + numericAnsPck.answerSection + ","
                            + numericAnsPck.answerId + "," + numericAnsPck.inputAnswer + "," + numericAnsPck.answerNumber);
                    return numericAnsPck;
                }
            } else if (obj instanceof DateInput) {
            	// Date answers take the same id replacement as text answers.
            	AnswerPacket dateAnsPck = ((DateInput) obj).getAnswer(reactorSection.getId(), fieldCtrl.getDateAnswer());
                dateAnsPck.answerId = contentObject.objectId;
                return dateAnsPck;
            }
            
        }
        return null;
    }

    /**
     * Forms with text inputs let the user rotate the screen while they are shown.
     */
    public void viewWillAppear() {
        super.viewWillAppear();

        if (hasTextInputs()) {
	        ReactorController.reactorController.getRootActivity().setRequestedOrientation(
	                ActivityInfo.SCREEN_ORIENTATION_USER);
	
	        checkInputMethod();
	    }

    }

    /**
     * Undoes what viewWillAppear set up: orientation is reset, item focus cleared, items disposed
     * and the soft keyboard hidden.
     */
    public void viewWillDisappear() {
        super.viewWillDisappear();
        ReactorController.reactorController.getRootActivity().resetToInitialRequestedOrientation();
        for (FormItemController formItemCtrl : itemControllers) {
            if (formItemCtrl.getInputView() != null) {
                formItemCtrl.getInputView().clearFocus();
            }

            // Disposal runs for every item, including those without an input view.
            formItemCtrl.disposeItem();
        }
        
        if (contentView != null)
        {
        	// Needs contentView's window token, so the keyboard is hidden only once contentView
        	// exists.
        	InputMethodManager imm = (InputMethodManager) Re4ctorApplication.currentApp.getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
        }
    }

    /**
     * Clears focus from all inputs, then for single text input forms of two or more items focuses
     * the second item and opens the keyboard on it.
     */
    public void viewDidAppear() {

        // clear focus from all input views
        for (FormItemController formItemCtrl : itemControllers) {
            if (formItemCtrl.getInputView() != null) {
                formItemCtrl.getInputView().clearFocus();
            }
        }
        if (isSingleTextInput() && itemControllers.size() >= 2 ) {
            ((FormItemController) itemControllers.get(1)).getInputView().requestFocus();
            // Show keyboard

            try {
                // Pauses the calling thread for 200 ms between requesting focus and showing the
                // keyboard.
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }

            InputMethodManager imm = (InputMethodManager) Re4ctorApplication.currentApp.getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.showSoftInput(itemControllers.get(1).getInputView(), 0);
        }

    }

    /**
     * Runs the checks in order, text inputs per item, single date input, single numeric text
     * input, then sliders, and returns false at the first failure, showing a message only when
     * displayError is true.
     */
    public boolean validateAnswer(boolean displayError) {
    	Form formObject =(Form) contentObject;
    	for (int i = 0; i < formObject.formItems.length; i++) {
    		ContentObject cObj = reactorSection.getObject(formObject.formItems[i].objectId);
    	
    	// Each text input is checked by TextInputController using the controller at the same
    	// index, which relies on itemControllers being in formItems order.
    	if (cObj != null && cObj instanceof TextInput) {
    		FormItemController  itemController = itemControllers.get(i);
    		TextInput tin = (TextInput) cObj;
    		String ansStr = itemController.getTextAnswer();
    		if (!TextInputController.validateAnswer (reactorSection , tin ,ansStr, itemController.getItemStyleClass(),displayError , getContext())) {
    			return false;
    		}
    	}	
    	
    	// Date ranges are checked only for single date input forms, using the answer built by
    	// getSingleInputAnswerPacket.
    	if (isSingleDateInput() && cObj != null && cObj instanceof DateInput) {
    		AnswerPacket dateAnsPack = getSingleInputAnswerPacket();
    		if (!validateDateInput ((DateInput) cObj,dateAnsPack, displayError)) {
    			return false;
    		}
    	}
        }
    		
    	// A failure here uses the "must-enter-minchar-txt" message.
    	if (!validateNumericTextInput ()) {
    		if (displayError) {
    			String mMustEnterCharTxt = reactorSection.getStyleString("must-enter-minchar-txt", getStyleClass(),"You must enter at least 1 character");
                Toast.makeText(getContext(), mMustEnterCharTxt, Toast.LENGTH_SHORT).show();
    		}
    		return false;
    	}
    	
    	// Repeats the slider check that commandSelected also makes, this time with an optional
    	// message.
    	if (!validateSliders ()) {
    		
    		if (displayError) {
    			String mustMoveSnTxt = reactorSection.getStyleString("must-move-sliders-txt", getStyleClass(),"You must move all sliders to continue");
                Toast.makeText(getContext(), mustMoveSnTxt, Toast.LENGTH_SHORT).show();
    		}
    		return false;
    	}
    		
        	return true;
    }
    
    /**
     * Checks the date answer against the "validity_start" and "validity_end" properties; "inside"
     * requires the answer between them and "outside" requires it beyond them, with either bound
     * allowed to be missing.
     */
    private boolean validateDateInput(DateInput dtInput, AnswerPacket ansPackt, boolean displayError) {
    	int dtMode = dtInput.getMode();
		Calendar cal = Calendar.getInstance();
		String validityType = dtInput.getProperty("validity_type");
		String start = dtInput.getProperty("validity_start");
		String end = dtInput.getProperty("validity_end");
		
		
		// time mode
		if (dtMode == 2) {
			
			// In time mode an empty bound for an inside range becomes "00:00"; for example start
			// "22:00" with end empty gives the range 22:00 to 00:00.
			if (validityType.equals("inside")) {
				if (start== null || start.equals("")){
					start = "00:00";
				}
				if (end == null ||end.equals("")) {
					end = "00:00";
				}
			}
			
			// For an outside range an empty bound is filled by moving the other bound over and
			// putting "00:00" in its place.
			if (validityType.equals("outside")) {
				if (start== null || start.equals("")) {
					start = end;
					end = "00:00";
				}
				if (end == null ||end.equals("")) {
					end = start;
					start = "00:00";
				}
			}

		} 
		
		
		// Both bounds are parsed with the input's own date format; a value that yields null drops
		// out of the later checks.
		Date startDate = DateInput.formattedStringToDate(start , dtInput.dateFormatString );
		Date endDate   = DateInput.formattedStringToDate(end , dtInput.dateFormatString );
    	Date ansDate   = ansPackt.dateAnswer;
    	
    	String mode="date/time";
    	
    	// The bounds and the answer are normalised the same way so that only the fields that count
    	// for the mode are compared.
    	Date[] dates = {startDate, endDate , ansDate};
		
    	for (int i=0 ; i <dates.length;i++) {
			Date dt = dates[i];
			if (dt == null) continue;
			cal.setTime(dt) ;
    	
			// mode 1 is date only, mode 2 is time only
			if (dtMode == 1) {
    			cal.set(Calendar.HOUR_OF_DAY, 0);
    			cal.set(Calendar.MINUTE, 0);
    			cal.set(Calendar.SECOND, 0);
    			mode = "date";
    		} else if (dtMode == 2) {
    			cal.set(Calendar.YEAR, 2000);
    			cal.set(Calendar.MONTH, Calendar.JANUARY);
    			
    			// An end time of "00:00" is moved to the second day, so it sorts after every time
    			// on day one; for example 22:00 to 00:00 becomes 1 Jan 22:00 to 2 Jan 00:00, and
    			// an answer of 23:15 falls inside.
    			if (i==1 && "00:00".equals(end)) {
    			
    				cal.set(Calendar.DAY_OF_MONTH, 2);
    			} else {
    				cal.set(Calendar.DAY_OF_MONTH, 1);
    			}
    			mode = "time";
    		}
			// The loop writes the normalised values back into the array, which are then copied
			// into the three locals.
			dates[i] = cal.getTime();
		}
		startDate = dates[0];
		endDate = dates[1];
		ansDate = dates[2];
		
		
		// With both bounds present, the message is built from style strings with the $mode,
		// $validity-type, $start and $end placeholders filled in.
		if (startDate != null && endDate != null && ansDate != null) {
			
			String modeLabel = null;
			String validLabel = null;
			
			
			if (mode.equals("date/time")) {
				modeLabel = reactorSection.getStyleString("date-time-txt", getStyleClass(),mode);
			} else if (mode.equals("date")) {
				modeLabel = reactorSection.getStyleString("date-txt", getStyleClass(),mode);
			} else if (mode.equals("time")) {
				modeLabel = reactorSection.getStyleString("time-txt", getStyleClass(),mode);
			}
			
			if (validityType.equals("inside")) {
				validLabel = reactorSection.getStyleString("inside-txt", getStyleClass(),validityType);
			} else if (validityType.equals("outside")) {
				validLabel = reactorSection.getStyleString("outside-txt", getStyleClass(),validityType);
			}

			// For example a time inside 09:00 and 17:00 yields "Please enter a time inside 09:00
			// and 17:00" when none of the labels is styled.
			String labelText = reactorSection.getStyleString("invalid-datetime-txt", getStyleClass(), "Please enter a $mode $validity-type $start and $end");

			labelText = labelText.replace("$mode", modeLabel);
			labelText = labelText.replace("$validity-type", validLabel);
			labelText = labelText.replace("$start", start);
			labelText = labelText.replace("$end", end);
			
			// Time ranges use compareTo: inside accepts both end points, while outside rejects the
			// end points as well as every time between them.
			if (mode.equals("time")) {
				if (validityType.equals("inside")) {
					if (ansDate.compareTo(startDate) < 0 || ansDate.compareTo(endDate) > 0) {
						if (displayError) Toast.makeText(getContext(), labelText, Toast.LENGTH_LONG).show();
			    		return false;
					}
				} else if (validityType.equals("outside")) {
					if (ansDate.compareTo(startDate) >= 0 && ansDate.compareTo(endDate) <= 0) {
						if (displayError) Toast.makeText(getContext(), labelText, Toast.LENGTH_LONG).show();
			    		return false;
					}
				}
				
			} else {
				// Date ranges accept the end points for inside and, for outside, reject only
				// answers strictly between the bounds.
				if (validityType.equals("inside")) {
					if (ansDate.before(startDate) || ansDate.after(endDate)) {
						if (displayError) Toast.makeText(getContext(), labelText, Toast.LENGTH_LONG).show();
			    		return false;
					}
				} else if (validityType.equals("outside")) {
					if (ansDate.after(startDate) && ansDate.before(endDate)) {
						if (displayError) Toast.makeText(getContext(), labelText, Toast.LENGTH_LONG).show();
			    		return false;
					}
				}
			}
			
			
		}
		
		// only one value set
		if (startDate != null && endDate ==null && ansDate != null) {
			
			// With only a start bound, inside means the answer may not come before it and outside
			// means it may not come after it, labelled "after" and "before".
			String modeLabel = null;
			String validLabel = null;
			
			if (mode.equals("date/time")) {
				modeLabel = reactorSection.getStyleString("date-time-txt", getStyleClass(),mode);
			} else if (mode.equals("date")) {
				modeLabel = reactorSection.getStyleString("date-txt", getStyleClass(),mode);
			} else if (mode.equals("time")) {
				modeLabel = reactorSection.getStyleString("time-txt", getStyleClass(),mode);
			}
			
			String startVal = start;
			
			String labelText = reactorSection.getStyleString("invalid-datetime-singlevalue-txt", getStyleClass(), "Please enter a $mode $validity-type $value");
			labelText= labelText.replace("$mode", modeLabel);
			labelText= labelText.replace("$value", startVal);
			
			
			// Here $value is filled with the start text, and the label for $validity-type is
			// chosen by the validity type in the branches below.
			if (validityType.equals("inside")) {
				validLabel = reactorSection.getStyleString("after-txt", getStyleClass(),"after");
				labelText= labelText.replace("$validity-type", validLabel);
				if (ansDate.before(startDate)) {
					if (displayError) Toast.makeText(getContext(), labelText, Toast.LENGTH_LONG).show();
		    		return false;
				}
			} else if (validityType.equals("outside")) {
				validLabel = reactorSection.getStyleString("before-txt", getStyleClass(),"before");
				labelText= labelText.replace("$validity-type", validLabel);
				if (ansDate.after(startDate) ) {
					if (displayError) Toast.makeText(getContext(), labelText, Toast.LENGTH_LONG).show();
		    		return false;
				}
			}
		}
		
		// With only an end bound, inside rejects answers after it and outside rejects answers
		// before it, labelled "before" and "after".
		if (startDate == null && endDate != null && ansDate != null) {
			
			String modeLabel = null;
			String validLabel = null;
			
			if (mode.equals("date/time")) {
				modeLabel = reactorSection.getStyleString("date-time-txt", getStyleClass(),mode);
			} else if (mode.equals("date")) {
				modeLabel = reactorSection.getStyleString("date-txt", getStyleClass(),mode);
			} else if (mode.equals("time")) {
				modeLabel = reactorSection.getStyleString("time-txt", getStyleClass(),mode);
			}

			String labelText = reactorSection.getStyleString("invalid-datetime-singlevalue-txt", getStyleClass(), "Please enter a $mode $validity-type $value");
			String endVal = end;
			labelText= labelText.replace("$mode", modeLabel);
			labelText= labelText.replace("$value", endVal);
			
			if (validityType.equals("inside")) {
				validLabel = reactorSection.getStyleString("before-txt", getStyleClass(),"before");
				labelText= labelText.replace("$validity-type", validLabel);
				if (ansDate.after(endDate) ) {
					if (displayError) Toast.makeText(getContext(), labelText, Toast.LENGTH_LONG).show();
					return false;
				}
			} else if (validityType.equals("outside")) {
				validLabel = reactorSection.getStyleString("after-txt", getStyleClass(),"after");
				labelText= labelText.replace("$validity-type", validLabel);
				if (ansDate.before(endDate)) {
					if (displayError) Toast.makeText(getContext(), labelText, Toast.LENGTH_LONG).show();
		    		return false;
				}
			}
		}
		
		// Any case not rejected above passes, including a missing answer date or two missing
		// bounds.
		return true;
	}

		/**
		 * For a single text input form, passes if inputMin is zero or less and the response is
		 * optional; otherwise a non-empty answer passes and an empty one passes only when
		 * "optional_response" is true.
		 */
		private boolean validateNumericTextInput () {
        if (!isSingleTextInput()) return true;
        
        boolean availableInputC = getObject().getBooleanProperty("optional_response", true);
        
        TextInput textInp = getSingleTextInput();
        
        // For example inputMin 0 with optional_response true passes at once, while inputMin 3 goes
        // on to read the answer.
        if (textInp.inputMin <= 0 && availableInputC) return true;
        
        // Reads the top-level input answer first and, if that is null, the first child that is not
        // a "ClientStartTime" or "FormSaveId" metadata answer.
        String inputAnswer = getAnswerPacket().inputAnswer;
        if  (inputAnswer == null) {
            for (ReactorPacket s : getAnswerPacket().ansPackets) {
                if (inputAnswer != null) {
                    break;
                }
                if (s instanceof AnswerPacket && !"ClientStartTime".equals(((AnswerPacket) s).answerId)
                        && !"FormSaveId".equals(((AnswerPacket) s).answerId)) {
                	  inputAnswer = ((AnswerPacket) (s)).asString();

                }

           
            }
        }
        
       
        
        // For example an empty answer with optional_response false fails and makes validateAnswer
        // show the minimum character message.
        if (inputAnswer != null && inputAnswer.length() > 0 ) {
            return true;
        } else {
            return availableInputC;
        }
    }

    /**
     * Stays null unless a "scroll-down-img" drawable is styled, so every use of it checks for null
     * first.
     */
    ImageView scrollDownImage = null;

    /**
     * Needs both the controller view and the content container; if either is missing no image is
     * created.
     */
    public void createScrollDownImage(Drawable scrollDownDrawable) {
        RelativeLayout rezLayout = controllerView;
        ViewGroup contentView = contentContainer;
        if (rezLayout != null && contentView != null) {
            createScrollDownImage(rezLayout, contentView, scrollDownDrawable);
        }

    }

    /**
     * Places the image over the bottom-right corner of the content view, with 5 pixel margins and
     * the styled alpha.
     */
    public void createScrollDownImage(RelativeLayout rezLayout, View contentView, Drawable scrollDownDrawable) {
        scrollDownImage = new ImageView(getContext());
        scrollDownDrawable.setVisible(true, true);
        scrollDownImage.setImageDrawable(scrollDownDrawable);
        int transparency = getSection().getStyleInteger("scroll-img-transparency", getStyleClass(), 255);
        scrollDownImage.setAlpha(transparency);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Both alignment rules use contentView's id, so it must have an id inside rezLayout for
        // the rules to place the image.
        params.addRule(RelativeLayout.ALIGN_BOTTOM, contentView.getId());
        params.addRule(RelativeLayout.ALIGN_RIGHT, contentView.getId());
        params.setMargins(5, 5, 5, 5);
        rezLayout.addView(scrollDownImage, params);

    }

    /**
     * Builds the root view first, so controllerView and contentContainer exist when the
     * scroll-down image is created.
     */
    @Override
    public View createRootView() {

        View pageContentView = super.createRootView();
        String styleName = getStyleClass();
        Drawable scrollDownDrawable = getSection().getStyleDrawable("scroll-down-img", styleName);
        if (scrollDownDrawable != null) {
            createScrollDownImage(scrollDownDrawable);
        }

        return pageContentView;
    }

    /**
     * Created when the controller is built, so createContentView and the scroll handling share
     * this one ScrollView.
     */
    final ScrollView sv = new ScrollView(getContext());

    /**
     * Attaches gesture handling to the ScrollView so scrolling updates the scroll-down image.
     */
    public void setUpScrollDownImageHandling() {

        // The listener removes itself on its first layout pass.
        sv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                sv.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            }
        });

        // Example: a child 1500 tall in a 1000 tall view gives diff 500; at scroll 480 the image
        // shows, and from 491 on it hides because the bottom is within 10 pixels.
        final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                // show the scroll-down image until the bottom of the form is reached
                int diff = sv.getChildAt(0).getMeasuredHeight() - contentView.getMeasuredHeight();
                if (sv.getScrollY() <= diff - 10 && diff != 0) {
                    scrollDownImage.setVisibility(View.VISIBLE);
                } else {
                    scrollDownImage.setVisibility(View.GONE);
                }

                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        });

        // Each touch goes to the gesture detector, and returning false leaves the ScrollView to
        // scroll as usual.
        sv.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);

                return false;
            }
        });

    }

    public void onTextInputKeyPressed(int keyCode, KeyEvent msg) {
    }

    
    /**
     * Rebuilds all item views and controllers from the form, lets hook handlers change the list,
     * lays the items out and reapplies any stored initial answer.
     */
    public void recreateFormItemControllers () {
    	hasAddedFirstRow = false;
    	
    	// All views are removed, including an earlier inline title, so the title is added again at
    	// the top.
    	formLayout.removeAllViews();
    	
    	if (hasInlineTitle()) {
    		formLayout.addView(createInlineTitleView());
    	}
    	
    	// The vector is cleared and refilled in place, so the same list object stays in use.
    	itemControllers.removeAllElements();
    	
    	itemControllers.addAll(createItems());
    	    	
    	// throw recreateFormItems
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The hook gets the live itemControllers vector, so handlers can add, remove or replace
        // controllers before the views are added.
        params.put("view_controller", this);
        params.put("form_item_controllers", itemControllers);
        params.put("section", reactorSection);

        reactorSection.getReactorController().getHookManager().throwHook("recreateFormItemsForForm", params);
        
        // Items whose container view is null take no place in the layout but stay in the
        // controller list.
        for (int i = 0; i < itemControllers.size(); i++) {
            View itemContainerView = itemControllers.get(i).getItemContainerView();

            if (itemContainerView != null) {
                // The margin style is read once per item with a zero default.
                Insets formItemMarginInsets = getSection().getStyleInsets("form-item-margin", getStyleClass(),
                        DEFAULT_FORM_ITEM_MARGINS);
                
                    // Add the itemcontainer to form layout with insets!
                    
                    if (formLayout.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                        // When formLayout already carries LinearLayout params, that same params
                        // object gets the margins and is passed with each item; otherwise items
                        // are added with default params.
                        LinearLayout.LayoutParams formItemLP = (LinearLayout.LayoutParams) formLayout.getLayoutParams();
                        if (formItemLP == null) {
                            formItemLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT);
                        }
                        formItemLP.setMargins(formItemMarginInsets.left(), formItemMarginInsets.top(),
                                formItemMarginInsets.right(), formItemMarginInsets.bottom());
                        formLayout.addView(itemContainerView, formItemLP);
                    } else {
                        formLayout.addView(itemContainerView);
                    }
                                  
 
            }
        }
        
        // Applied last, after the items exist and the list size matches formItems, which
        // setValuesFromAnswerPacket requires.
        if (initialValueAnswerPacket != null) {
        	setValuesFromAnswerPacket (initialValueAnswerPacket);
        }
    }
}
