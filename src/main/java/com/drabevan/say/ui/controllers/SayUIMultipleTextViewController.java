/*
 * Builds a survey question screen with several text or numeric input fields inside a navigation
 * container, driven by a multiple-text model. initViews inflates the layout, adds the question and
 * subtitle, loads saved answers into the model, and then addItems turns the model's JSON item list
 * into category headings, input fields and dividers. Each field's text watcher and focus listener
 * send every current text to the model and rerun validateAnswer, which sets the next button to
 * next, skip, info or jump-inside-question. invokeNextButton reads that state to either move focus
 * between fields or leave the question. In numeric mode, grouping separators are added while
 * typing and stripped before any text reaches the model or the answer.
 */
package com.drabevan.say.ui.controllers;

import static com.drabevan.say.ui.items.SayUINavigationContainer.NavigationState.StateInfo;
import static com.drabevan.say.ui.items.SayUINavigationContainer.NavigationState.StateJumpInsideQuestion;
import static com.drabevan.say.ui.items.SayUINavigationContainer.NavigationState.StateNext;
import static com.drabevan.say.ui.items.SayUINavigationContainer.NavigationState.StateSkip;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.drabevan.say.ui.R;
import com.drabevan.say.ui.contentmodels.SayUIMultipleTextReactorModel;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.interfaces.SayUIMultipleNumericInterface;
import com.drabevan.say.ui.interfaces.SayUIMultipleTextInterface;
import com.drabevan.say.ui.interfaces.SayUITextInputInterface;
import com.drabevan.say.ui.items.SayUINavigationContainer;
import com.dorvovik.ReactorController;
import com.dorvovik.ui.DecimalInputFilter;
import com.dorvovik.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SayUIMultipleTextViewController extends SayUIViewController {

    private final SayUIMultipleTextInterface multipleTextModel;
    /**
     * Input fields in display order, filled by addItems; index j here matches texts[j] in every
     * array handed to the model.
     */
    protected ArrayList<EditText> textInputs;
    /**
     * Last field to gain focus; it is not cleared when focus is lost, so it keeps pointing at the
     * most recently focused field.
     */
    private EditText currentlyFocusedInput;
    private final boolean isNumeric;

    public SayUIMultipleTextViewController(Context context, SayUIMultipleTextInterface model) {
        super(context);
        this.multipleTextModel = model;
        // Decided once from the model's type; it selects the numeric item layout, the separator
        // formatting and appending the top label to the question.
        this.isNumeric = multipleTextModel instanceof SayUIMultipleNumericInterface;

        // Runs from the constructor, so the model and isNumeric must already be assigned above.
        this.initViews(context, null);
    }

    protected void initViews(Context context, AttributeSet attrs) {
        // The question layout is inflated into the navigation container's inner view, and later
        // lookups go through rootView.
        rootView = getNavigationContainer(context);
        ViewGroup global = rootView.findViewById(R.id.navigation_container_view);
        LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(context);
        global.addView(inflater.inflate(R.layout.say_ui_multiple_text_layout, null));

        // add padding
        int topPadding = getDpInPx(context, 20);

        LinearLayout l = rootView.findViewById(R.id.multiple_text_layout);

        // Add question text
        String questionText = multipleTextModel.getQuestionText();
        // Numeric questions show a non-empty top label in brackets, e.g. question "Amount" and top
        // label "EUR" become "Amount (EUR)".
        if(this.isNumeric && multipleTextModel.getTopLabel() != null && !multipleTextModel.getTopLabel().isEmpty()) {
            questionText += " ("+multipleTextModel.getTopLabel()+")";
        }
        TextView questionTextView = getQuestionTextView(context, multipleTextModel.getHtmlText(questionText), multipleTextModel.getColorForIdentifier("C2"));
        questionTextView.setPadding(topPadding, topPadding, topPadding, 0);
        // Inserted at index 0, and the subtitle at index 1, so both come before any children the
        // inflated layout already holds.
        l.addView(questionTextView, 0);

        // Add subtitle text
        if(!multipleTextModel.isOptionalResponse()) {
            // The instruction subtitle is shown only for required questions, not optional ones.
            TextView subtitleTextView = getSubtitleTextView(context, multipleTextModel.getInstructionText(), multipleTextModel.getColorForIdentifier("C9"));
            subtitleTextView.setPadding(topPadding, topPadding, topPadding, 0);
            l.addView(subtitleTextView, 1);
        }

        // Divider
        l.addView(getDivider(context));

        // Set initial value from the previously saved answer
        multipleTextModel.setInitialValueFromAnswerPacket();

        // Adding the items to the layout
        this.textInputs= new ArrayList<>();

        // check the alternative visibility flag from srv_controller
        this.checkAlternativeVisibility(((SayUIMultipleTextReactorModel) multipleTextModel).srvController);

        // Saved answers were loaded into the model just above, so getInitialValue can return them
        // when addItems fills each field.
        this.addItems(context, l);

        // Starts in StateNext; passing the initial texts to the model and validating may then
        // switch it to skip or info.
        navigationContainer.updateNextButton(null, StateNext);
        multipleTextModel.onTextChanged(getInputTexts());
        validateAnswer();
    }

    private void addItems(Context context, LinearLayout l) {
        List<JSONObject> items = multipleTextModel.getItemList();
        String firstItemText="";
        boolean addDivider = false;

        // Items are handled in list order; an item whose type is neither "string" nor "input" adds
        // nothing.
        for (JSONObject item : items) {
            try {
                if (item.optBoolean("isExcluded", false)) {
                    continue;
                }
                // getString throws JSONException when "type" is missing; the catch below then
                // skips the rest of that item and the loop continues.
                if (item.getString("type").equals("string")) {
                    if (item.optBoolean("is_question_text", false)) {
                        continue;
                    }
                    // this is a top label
                    else if (item.optBoolean("is_top_label", false)) {
                        // The top label is not shown as a row; remembering it lets empty category
                        // rows appear later in numeric mode.
                        firstItemText = item.optString("itemText");
                        continue;
                    }

                    // it's a string, add it as a category
                    String text = item.optString("itemText");

                    // If this is not a numeric and if the text category is empty, we don't
                    // need to display it.
                    if (text.equals("") && !this.isNumeric) {
                        continue;
                    }
                    // If there is no text for the category and also no first item.
                    // We do not need to display it.
                    if (text.equals("") && firstItemText.equals("")) {
                        // Empty categories are hidden in text mode, and in numeric mode unless a
                        // top label came earlier; e.g. numeric with top label "Units" and category
                        // "" still adds a blank category row.
                        continue;
                    }

                    // Inflated with rootView for layout parameters but not attached, because it is
                    // added to l below.
                    View v = LayoutInflater.from(context).inflate(R.layout.say_ui_multiple_text_category_item, rootView,false);
                    TextView t = v.findViewById(R.id.text_category);
                    setCustomFontForView(context, t);
                    t.setTextColor(multipleTextModel.getColorForIdentifier("C2"));
                    t.setText(multipleTextModel.getHtmlText(item.optString("itemText")));
                    l.addView(v);
                } else if (item.getString("type").equals("input")) {
                    // ignore the ItemText Assume that the total target sum is
                    // mentioned as part of the question
                    if (item.optBoolean("isSumToTarget", false)) {
                        // Sum-to-target inputs get no field, so they are missing from textInputs,
                        // validation texts and the answer.
                        continue;
                    }


                    // add the cell view
                    View inflatedView;
                   if(this.isNumeric) {
                       inflatedView = LayoutInflater.from(ReactorController .reactorController.rootActivity).inflate(R.layout.say_ui_multiple_numeric_item, rootView, false);
                    }else {
                       inflatedView = LayoutInflater.from(ReactorController .reactorController.rootActivity).inflate(R.layout.say_ui_multiple_text_item, rootView, false);
                   }

                    TextInputLayout textInputLayout = inflatedView.findViewById(R.id.text_input_layout);
                    final TextInputEditText itemInput = inflatedView.findViewById(R.id.text_input);
                    setItemInputColors(multipleTextModel.getColorForIdentifier("C2"), textInputLayout, itemInput);
                    setCustomFontForView(context, itemInput);

                    // The divider needs to be added only in 2 cases
                    // 1. When the next element is not of type input or
                    // 2. If this is the last element in the list
                    int currentPosition = items.indexOf(item);
                    int nextPosition = currentPosition + 1;
                    int size = items.size();

                    // The divider check looks at the raw next item, which may itself be excluded
                    // or skipped; e.g. [input, input, string] puts a divider only after the second
                    // input.
                    if (nextPosition < size) {
                        JSONObject nextItem = items.get(nextPosition);
                        if (!nextItem.getString("type").equals("input")) {
                            addDivider = true;
                        }
                    } else if (nextPosition == items.size()) {
                        // The last item also sets the flag, but the check before adding the
                        // divider excludes the last position, so no divider follows it.
                        addDivider = true;
                    }

                    // Added to textInputs before setText below, so the watcher's getInputTexts
                    // call already includes this field.
                    textInputs.add(itemInput);

                    int input_type =item.optInt("input_type");
                    // input_type 5 gives a decimal number keyboard; setConstraints below can still
                    // replace the input type.
                    boolean commaEnabled = input_type == 5 ? true: false;
                    if(commaEnabled) {
                        itemInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    }

                    String itemLabel = item.optString("itemLabel");
                    // The hint shown by the TextInputLayout comes from itemLabel, passed through
                    // getHtmlText.
                    textInputLayout.setHint(multipleTextModel.getHtmlText(item.optString("itemLabel")));

                    String itemID = item.optString("id");
                    // Runs after the comma setting, so a constraint that sets an input type
                    // overrides it.
                    setConstraints(itemInput, itemID);

                    itemInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Separator formatting applies only to numeric questions; text
                            // questions keep what was typed.
                            if(!isNumeric ) {
                                return;
                            }

                            if (s == null) {
                                return;
                            }

                            String text = s.toString();

                            if (text.isEmpty()) {
                                return;
                            }

                            // The listener is removed while the text is rewritten so setText does
                            // not re-enter this method; the cursor is then placed at the end.
                            itemInput.removeTextChangedListener(this);
                            String cleanString = StringUtils.addGroupingSeparator(text);

                            itemInput.setText(cleanString);
                            itemInput.setSelection(cleanString.length());

                            itemInput.addTextChangedListener(this);
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Any edit marks navigation as inside the question, so an invalid
                            // answer keeps the next button moving focus between fields.
                            navigationContainer.setCurrentNavigationState(StateJumpInsideQuestion);

                            // notify multipletext reactor model about the text changes
                            multipleTextModel.onTextChanged(getInputTexts());

                            // we have to verify the answer here for validation messages
                            validateAnswer();

                            // The extended fab needs to be shown only if the
                            // text is entered by the user
                            if(start == 0 && before == 0 && count == 0) {
                                // An all-zero change, such as setting an empty string on an empty
                                // field during setup, validates but leaves the extended fab
                                // untouched.
                                return;
                            }

                            // The fab is hidden when the model asks, or when an optional
                            // question's edited field is now empty; otherwise it shows the current
                            // validation message.
                            boolean shouldShowForcedInfoMessage =  multipleTextModel.shouldHideExtendedFab() || (multipleTextModel.isOptionalResponse() && "".equals(s.toString()));
                            if(!shouldShowForcedInfoMessage) {
                                navigationContainer.showStaticExtendedFab(multipleTextModel.getValidationErrorString());
                            }
                            else {
                                navigationContainer.hideStaticExtendedFab();
                            }

                        }
                    });

                    // Setting the saved value fires the watcher, so the model and the next-button
                    // state reflect it during construction.
                    itemInput.setText(multipleTextModel.getInitialValue(itemID));
                    // The tag holds the item id, used as the key for this field in getAnswer.
                    itemInput.setTag(itemID);


                    // Focus gain or loss both revalidate, but the fab is updated only when a
                    // required question's field gains focus.
                    itemInput.setOnFocusChangeListener((view, hasFocus) -> {
                        if (hasFocus) {
                            currentlyFocusedInput = (EditText) view;
                        }

                        navigationContainer.setCurrentNavigationState(StateJumpInsideQuestion);
                        multipleTextModel.onTextChanged(getInputTexts());
                        validateAnswer();

                        if(!hasFocus || multipleTextModel.isOptionalResponse()) {
                            return;
                        }

                        boolean showForcedInfoMessage =  multipleTextModel.shouldHideExtendedFab();
                        if(!showForcedInfoMessage) {
                            navigationContainer.showStaticExtendedFab(multipleTextModel.getValidationErrorString());
                        }
                        else {
                            navigationContainer.hideStaticExtendedFab();
                        }
                    });

                    l.addView(inflatedView);

                    // add the divider, if we should add the divider
                    if(addDivider && nextPosition != items.size()) {
                        l.addView(getDivider(context));
                        addDivider = false;
                    }
                }

            } catch (JSONException e) {
                // JSON errors are printed and that item is skipped.
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies C2 to text, border and underline, and C8 to the cursor.
     */
    private void setItemInputColors(int textColor, TextInputLayout textInputLayout, TextInputEditText itemInput) {
        // Setting the textcolor of input box
        itemInput.setTextColor(textColor);

        // Set input layout border color
        setInputTextLayoutColor(textColor, textInputLayout);

        // Setting the underline color
        setUnderlineColor(textColor, itemInput);

        // Setting the typing cursor color
        setCursorColor(itemInput, multipleTextModel.getColorForIdentifier("C8"));

    }

    /**
     * Requires the background to be a StateListDrawable; each LayerDrawable child must have a
     * GradientDrawable as its first layer, whose stroke is set to 1dp in the given color.
     */
    private void setUnderlineColor(int color, TextInputEditText itemInput) {

        int dp1 = getDpInPx(itemInput.getContext(), 1);

        StateListDrawable sld = (StateListDrawable) itemInput.getBackground();
        DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) sld.getConstantState();
        Drawable children[] = dcs.getChildren();

        // Loop through the children and change their color
        for (Drawable wrappedDrawable : children) {
            if (wrappedDrawable != null) {
                if (wrappedDrawable instanceof LayerDrawable) {
                    LayerDrawable ld = (LayerDrawable) wrappedDrawable;
                    GradientDrawable gd = (GradientDrawable) ld.getDrawable(0);
                    gd.setStroke(dp1, color);
                }
            }
        }
    }


    /**
     * Strips separators, asks the model whether the texts are valid, and sets the next button from
     * the result; returns true only when valid.
     */
    public boolean validateAnswer() {
        final SayUINavigationContainer.NavigationState nextNavigationState = StateNext;

        // go through the text inputs and pull out the text
        boolean areAllInputsEmpty = true;
        String[] texts = new String[textInputs.size()];
        for (int j = 0; j < textInputs.size(); j++) {
            String text = textInputs.get(j).getText().toString();
            if(this.isNumeric) {
                text = StringUtils.removeGroupingSeparator(text);
            }
            texts[j] = text;
            if (!text.equals("")) {
                areAllInputsEmpty = false;
            }
        }

        if(!this.multipleTextModel.validateAnswer(texts)) {
            SayUINavigationContainer.NavigationState navState;
            // Skip is offered only when the question is optional and every field is empty; one
            // filled but invalid field gives the info state instead.
            if(this.multipleTextModel.isOptionalResponse() && areAllInputsEmpty) {
                navState = StateSkip;
                navigationContainer.updateNextButton(null, navState);
                return false;
            }
            else {
                navState = StateInfo;
                // Keeps the jump state while editing, so the next button moves between fields yet
                // still shows the error message.
                if(navigationContainer.getCurrentNavigationState() == StateJumpInsideQuestion) {
                    navState = StateJumpInsideQuestion;
                }

                navigationContainer.updateNextButton(this.multipleTextModel.getValidationErrorString(), navState);
                return false;
            }
        }

        // A valid answer gives StateNext with no message.
        navigationContainer.updateNextButton(null, nextNavigationState);
        return true;


    }

    @Override
    public Object getAnswer() {
        JSONObject jsonObject = new JSONObject();
        for (EditText item : textInputs) {
            try {
                String text = item.getText().toString();
                if(this.isNumeric) {
                    text = StringUtils.removeGroupingSeparator(text);
                }
                jsonObject.putOpt((String) item.getTag(), text);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return multipleTextModel.getAnswer(jsonObject);
    }

    /**
     * Passes the controller straight to the model.
     */
    public void checkAlternativeVisibility(Object srvController) {
        multipleTextModel.checkAlternativeVisibility(srvController);
    }

    /**
     * Checks run in order, so later ones override earlier input types; e.g. a field that is both
     * numbers-only and phone ends with the phone keyboard.
     */
    public void setConstraints(EditText input, String paramId) {

        SayUITextInputInterface constraints = this.multipleTextModel.getTextInputModel(paramId);

        // The length filter applies only to non-decimal, non-numeric fields with a size of 0 or
        // more; a size of 0 allows no characters.
        if (constraints.getInputMaxSize() >= 0 && !constraints.isDecimalField() && !constraints.isNumericField()) {
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(constraints.getInputMaxSize())});
        }
        if (constraints.acceptNumbersOnly()) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        if (constraints.isPasswordField()) {
            input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        if (constraints.isPhoneNumber()) {
            input.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        if (constraints.isDecimalField()) {
            int decimalPlacesAllowed = constraints.getDecimalPlacesAllowed();
            // With a positive number of decimal places, the decimal filter replaces any earlier
            // filters and a decimal keyboard is used; otherwise only whole numbers are offered.
            if(decimalPlacesAllowed > 0) {
                input.setFilters(new InputFilter[]{new DecimalInputFilter(decimalPlacesAllowed)});
                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            } else {
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        }

    }

    /**
     * Same extraction as validateAnswer without the empty check; order matches textInputs.
     */
    private String[] getInputTexts() {
        String[] texts = new String[textInputs.size()];
        for (int j = 0; j < textInputs.size(); j++) {
            String text = textInputs.get(j).getText().toString();
            if(this.isNumeric) {
                text = StringUtils.removeGroupingSeparator(text);
            }
            texts[j] = text;
        }
        return texts;
    }

    @Override
    public void invokeNextButton() {
        // if we are jumping within the question, change focus
        // to the next item within the textInputs
        SayUINavigationContainer.NavigationState currentNavState = navigationContainer.getCurrentNavigationState();
        // While inside the question, next only moves focus; if no field has been focused yet it
        // does nothing.
        if(currentNavState == StateJumpInsideQuestion) {
            if(currentlyFocusedInput != null) {
                int currentPosition = textInputs.indexOf(currentlyFocusedInput);
                int nextPosition = currentPosition + 1;
                // Focus wraps, e.g. with three fields and focus on index 2, position 3 is out of
                // range so focus returns to index 0.
                if(nextPosition >= textInputs.size()) {
                    textInputs.get(0).requestFocus();
                }
                else {
                    textInputs.get(nextPosition).requestFocus();
                }
            }
        }
        // we are jumping outside of the question
        else {
            // hiding the extended fab when jumping
            navigationContainer.hideStaticExtendedFab();

            // invoke the parent method.
            super.invokeNextButton();
        }
    }

    /**
     * A full-width TextView with 10dp vertical padding serves as the divider, its custom_divider
     * background tinted with C6 through MULTIPLY.
     */
    private View getDivider(Context context) {
        TextView divider = new TextView(context);
        int dp10 = getDpInPx(context, 10);

        divider.setPadding(0, dp10, 0, dp10);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,0,0,0);
        divider.setLayoutParams(params);

        Drawable drawable = context.getResources().getDrawable(R.drawable.custom_divider);
        drawable.setColorFilter(multipleTextModel.getColorForIdentifier("C6"), PorterDuff.Mode.MULTIPLY);
        divider.setBackground(drawable);
        return divider;
    }

    @Override
    public void viewWillDisappear() {
        // The parent runs first; then the last focused field loses focus and the keyboard for its
        // window is hidden.
        super.viewWillDisappear();

        // if there is an edit text focused, clear it and hide the soft input keyboard
        if(currentlyFocusedInput != null) {
            currentlyFocusedInput.clearFocus();
            // The InputMethodManager comes from the model's current application.
            InputMethodManager imm =  (InputMethodManager)multipleTextModel.getCurrentApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentlyFocusedInput.getWindowToken(), 0);
        }
    }

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
    }

    @Override
    public SayUIInterface getModel() {
        // Returns the same model passed to the constructor.
        return this.multipleTextModel;
    }
}
