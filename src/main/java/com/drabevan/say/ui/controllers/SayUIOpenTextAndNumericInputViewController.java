/*
 * Builds one question page for free text, whole numbers, decimals or phone numbers, choosing one
 * of three center layouts by model type and isPhoneNumber. initViews adds the question text, an
 * optional instruction and an optional image, restores the stored answer, and attaches a watcher
 * that regroups numeric input. It then applies input constraints and, for phone numbers,
 * preselects a country from the network's country. Every text change and country pick runs
 * validateAnswer, which sets the navigation container's next button to skip, info or next.
 * getAnswer rebuilds the answer from the current views rather than from stored state.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.adapters.SayUICountryCode;
import com.drabevan.say.ui.adapters.SayUICountryCodeAdapter;
import com.drabevan.say.ui.contentmodels.SayUINumericInputReactorModel;
import com.drabevan.say.ui.interfaces.SayUICountryCodeInterface;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.interfaces.SayUITextInputInterface;
import com.drabevan.say.ui.items.SayUINavigationContainer;
import com.dorvovik.ui.DecimalInputFilter;
import com.dorvovik.util.StringUtils;

import java.util.List;
import java.util.Locale;

public class SayUIOpenTextAndNumericInputViewController extends SayUIViewController implements SayUICountryCodeInterface {

    public SayUITextInputInterface textInputModel;
    /**
     * Looked up only after the center layout is attached; validation, answer building and the
     * focus methods all read it.
     */
    private EditText inputView;
    /**
     * These four fields are set only in the phone branch of initViews, which runs when the model
     * is not a SayUINumericInputReactorModel and isPhoneNumber is true; otherwise they stay null.
     */
    private Button countryCodeButton;
    private RecyclerView countryCodeRecyclerView;
    /**
     * onItemClick and the empty-field branch of initViews use adapter positions as indexes into
     * this list.
     */
    private List<SayUICountryCode> countryCodes;
    private SayUICountryCodeAdapter countryCodeAdapter;

    public SayUIOpenTextAndNumericInputViewController(Context context, SayUITextInputInterface textInputViewModel) {
        super(context);
        this.textInputModel = textInputViewModel;
        this.initViews(context, null);
    }

    private void initViews(Context context, AttributeSet attrs) {
        rootView = getNavigationContainer(context);
        ViewGroup navigationContainer = rootView.findViewById(R.id.navigation_container_view);

        // This check comes before isPhoneNumber, so a SayUINumericInputReactorModel always gets
        // the numeric layout, whatever isPhoneNumber returns.
        if(textInputModel instanceof SayUINumericInputReactorModel){
            // With a null parent, inflate ignores the layout_* attributes of the inflated root;
            // the view gets its params only when addView attaches it.
            View centerLayout = LayoutInflater.from(context).inflate(R.layout.say_ui_open_numeric_layout, null);

            navigationContainer.addView(centerLayout);
        }else if (textInputModel.isPhoneNumber()) {
            View centerLayout = LayoutInflater.from(context).inflate(R.layout.say_ui_open_text_phonenumber_layout, null);

            navigationContainer.addView(centerLayout);

            // These lookups succeed only because centerLayout was added into rootView's tree on
            // the line above.
            countryCodeRecyclerView =  rootView.findViewById(R.id.country_table);
            countryCodeButton =  rootView.findViewById(R.id.country_code_button);
            countryCodes = textInputModel.getCountryCodes();
            // Passing this as the callback routes row taps back to onItemClick.
            countryCodeAdapter = new SayUICountryCodeAdapter(context, countryCodes, this, textInputModel.getColorForIdentifier("C2"), textInputModel.getColorForIdentifier("C5"),textInputModel.getColorForIdentifier("C7"));
            countryCodeRecyclerView.setAdapter(countryCodeAdapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            countryCodeRecyclerView.setLayoutManager(layoutManager);
            countryCodeButton.setTextColor(this.textInputModel.getColorForIdentifier("C2"));


        } else {
            View centerLayout = LayoutInflater.from(context).inflate(R.layout.say_ui_open_text_layout, null);
            navigationContainer.addView(centerLayout);
        }

        LinearLayout subtitlesLayout = rootView.findViewById(R.id.text_layout);

        TextView questionTextView = getQuestionTextView(context, this.textInputModel.getHtmlQuestionText(), this.textInputModel.getColorForIdentifier("C2"));
        // The question goes to index 0, the instruction to index 1, and the image to index 1 or 2
        // depending on whether an instruction was added. The order is always question,
        // instruction, image; with no instruction, the image sits directly under the question.
        subtitlesLayout.addView(questionTextView, 0);

        if (!textInputModel.getInstructionText().equals("")) {
            TextView subTextView = getSubtitleTextView(context, this.textInputModel.getInstructionText(), textInputModel.getColorForIdentifier("C9"));
            subtitlesLayout.addView(subTextView, 1);
        }

        if (this.textInputModel.getQuestionImage(context) != null) {
            View image = getImageView(context, questionTextView);
            if(this.textInputModel.getInstructionText().equals(""))
                subtitlesLayout.addView(image, 1);
            else
                subtitlesLayout.addView(image, 2);
        }

        this.inputView = rootView.findViewById(R.id.text_input);
        setCustomFontForView(context, this.inputView);
        this.inputView.setTextColor(this.textInputModel.getColorForIdentifier("C2"));
        // The stored answer is set before the watcher is attached, so it is neither regrouped nor
        // validated here; the validateAnswer call at the end of initViews covers it.
        this.inputView.setText(this.textInputModel.setInitialValueFromAnswerPacket());

        this.inputView.addTextChangedListener(new TextWatcher() {


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // For numeric and decimal fields, the text is rewritten with grouping separators
                // as the user types.
                if (textInputModel.isNumericField() || textInputModel.isDecimalField()) {
                    String enteredText = inputView.getText().toString();
                    // Empty text is skipped so that clearing the field does not call the
                    // formatter, but validation below still runs.
                    if (!enteredText.isEmpty()) {
                        // setText would fire afterTextChanged again and recurse, so the watcher is
                        // removed around the rewrite and added back afterwards.
                        inputView.removeTextChangedListener(this); // prevent backfiring mechanism
                        String formattedNumber = StringUtils.addGroupingSeparator(enteredText);
                        inputView.setText(formattedNumber);
                        // Replacing the text resets the cursor, so it is moved to the end, where
                        // typing continues.
                        inputView.setSelection(formattedNumber.length());
                        inputView.addTextChangedListener(this); // re-add textWatcher
                    }
                }
                validateAnswer();
            }

        });

        // Returning true consumes the key event. Enter is therefore swallowed only when the field
        // is empty, and on a non-empty field it reaches the default handling. This is checked for
        // both key-down and key-up events.
        inputView.setOnKeyListener((view, KeyCode, event) ->{
            String inputFieldText = inputView.getText().toString();
            boolean emptyText = inputFieldText.equals("");
            return (KeyCode == KeyEvent.KEYCODE_ENTER) && emptyText;
        });

        // setFilters does not re-filter text already in the field, so the filters set here apply
        // only to later edits and not to the restored answer.
        setConstraints();

        // Only plain text fields get the stroked background; the numeric and phone layouts keep
        // their own styling.
        if(textInputModel instanceof SayUINumericInputReactorModel || textInputModel.isPhoneNumber() ) {
            if(textInputModel.isPhoneNumber()){
                TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                String initialValuePhoneNumber = textInputModel.setInitialValueFromAnswerPacket();
                // The network country ISO becomes a Locale with no language, and getDisplayCountry
                // returns that country's name in the default locale. The adapter then matches its
                // entries by that name, not by the ISO code.
                String countryCodeSim=tm.getNetworkCountryIso();
                Locale locale = new Locale("",countryCodeSim);
                String eCountry =locale.getDisplayCountry();

                int countryCodeIndex = countryCodeAdapter.getCountryCodeByIndex(eCountry);
                countryCodeAdapter.setSelectedPosition(countryCodeIndex);

                // A non-empty field means a stored answer was restored above. The country is then
                // derived from that stored number rather than from the network.
                if(inputView.length() > 0){

                    // The adapter resolves a country entry from the full stored number. Its code
                    // goes on the button, and its position in countryCodes becomes the selected
                    // and scrolled-to row.
                    SayUICountryCode SayUICountryCode = countryCodeAdapter.setCountryCodeIndex(initialValuePhoneNumber);
                    String correctCountryCode = SayUICountryCode.getCountryCode();
                    countryCodeButton.setText(correctCountryCode);
                    SayUICountryCode initialCountryCode = countryCodeAdapter.setCountryCodeIndex(initialValuePhoneNumber);
                    int initialIndex = countryCodes.indexOf(initialCountryCode);

                    countryCodeAdapter.setSelectedPosition(initialIndex);
                    countryCodeRecyclerView.getLayoutManager().scrollToPosition(initialIndex);
                    // Only the leading code string is removed, not later occurrences.
                    // For example, code "44" and stored "44201" leave "201" in the field.
                    if (initialValuePhoneNumber.startsWith(correctCountryCode))
                        initialValuePhoneNumber = initialValuePhoneNumber.substring(correctCountryCode.length());
                    // The field shows only the part after the code, so getAnswerText's
                    // button-plus-field concatenation rebuilds the stored number.
                    inputView.setText(initialValuePhoneNumber);

                }else {
                    // With no stored answer, the network-derived index picks the default code.
                    // This relies on getCountryCodeByIndex returning a valid index into
                    // countryCodes.
                    String countryCodeText = String.valueOf(countryCodes.get(countryCodeIndex).getCountryCode());
                    countryCodeButton.setText(countryCodeText);
                    int initialIndex = countryCodeAdapter.getCountryCodeByIndex(eCountry);
                    countryCodeAdapter.setSelectedPosition(initialIndex);
                    countryCodeRecyclerView.getLayoutManager().scrollToPosition(initialIndex);

                }

            }

        }else{
            setGradientColorsWithStroke(this.inputView, 1, this.textInputModel.getColorForIdentifier("C2"),
                    this.textInputModel.getColorForIdentifier("C5"));
        }

        this.setCursorColor(this.inputView, this.textInputModel.getColorForIdentifier("C8"));
        // Validating once here makes the next button match the restored text before the user types
        // anything.
        this.validateAnswer();
    }

    public void validateAnswer() {
        // This check comes first, so an empty optional answer shows skip and never the validation
        // error.
        if (this.textInputModel.isOptionalResponse() && (this.inputView.getText().toString().equals(""))) {
            this.navigationContainer.updateNextButton(null, SayUINavigationContainer.NavigationState.StateSkip);
            return;
        }
        // The button's code is prepended before validating. For example, code "44" with field
        // "201" is validated as "44201", the same string getAnswerText returns.
        if(textInputModel.isPhoneNumber()){
            String currentButtonCountryCode = countryCodeButton.getText().toString();
            String entirePhoneNumber = currentButtonCountryCode + this.inputView.getText().toString();
            boolean validateNumber = this.textInputModel.validateAnswer(entirePhoneNumber);
            if(!validateNumber){
                this.navigationContainer.updateNextButton(this.textInputModel.getValidationErrorString(), SayUINavigationContainer.NavigationState.StateInfo);
                return;
            }
        }else{

            if (!this.textInputModel.validateAnswer(this.inputView.getText().toString())) {
                this.navigationContainer.updateNextButton(this.textInputModel.getValidationErrorString(), SayUINavigationContainer.NavigationState.StateInfo);
                return;
            }
        }

        // Reached only when neither branch above returned, so it means the text passed the model's
        // validation.
        this.navigationContainer.updateNextButton(null, SayUINavigationContainer.NavigationState.StateNext);
    }

    public void setConstraints() {
        // The length filter applies only to non-numeric, non-decimal fields with a max size of
        // zero or more; numeric fields are left without it.
        if (this.textInputModel.getInputMaxSize() >= 0 && !this.textInputModel.isDecimalField() && !this.textInputModel.isNumericField()) {
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(this.textInputModel.getInputMaxSize());
            this.inputView.setFilters(FilterArray);
        }

        if (this.textInputModel.acceptNumbersOnly())
            this.inputView.setInputType(InputType.TYPE_CLASS_NUMBER);

        if (this.textInputModel.isPasswordField())
            this.inputView.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // Input types are applied in sequence, and each setInputType replaces the previous one.
        // Phone overrides numbers-only, and the decimal block below overrides both.
        if(this.textInputModel.isPhoneNumber()){
            this.inputView.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        if(this.textInputModel.isDecimalField()){
            int decimalDigitsAllowed = this.textInputModel.getDecimalPlacesAllowed();
            // A positive count installs DecimalInputFilter, which replaces the whole filter array,
            // and allows a decimal point. Zero or negative values fall back to plain digits.
            if (decimalDigitsAllowed > 0) {
                InputFilter[] decimalInputFilter = new InputFilter[1];
                decimalInputFilter[0] = new DecimalInputFilter(decimalDigitsAllowed);
                this.inputView.setFilters(decimalInputFilter);

                this.inputView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            } else{
                //if zero decimal digits allow, just set inputType to digits.
                this.inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        }
    }

    private String getAnswerText() {
        String answer;
        // The phone branch looks the views up again by id; they are the same views held in
        // countryCodeButton and inputView.
        if(textInputModel.isPhoneNumber()){
            Button countryCodeButton = rootView.findViewById(R.id.country_code_button);
            EditText phoneNumber = rootView.findViewById(R.id.text_input);
            String country_code = countryCodeButton.getText().toString();
            String phone_number = phoneNumber.getText().toString();

            answer = country_code + phone_number;

        }else if(this.textInputModel.isNumericField() || this.textInputModel.isDecimalField()){
            // Removes the grouping separators the watcher inserted, so the answer is the bare
            // number rather than the displayed text.
            answer = StringUtils.removeGroupingSeparator(inputView.getText().toString());

        }else{
            EditText inputEt = rootView.findViewById(R.id.text_input);
            answer = inputEt.getText().toString();

        }
        return answer;
    }

    @Override
    public Object getAnswer() {
        return this.getAnswerText();
    }

    @Override
    public void viewWillDisappear() {
        super.viewWillDisappear();
        this.inputView.clearFocus();
        this.textInputModel.clearFocus(this.inputView);
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
    }

    /**
     * Focus is requested only for an enabled field. setFocusableInTouchMode(true) is needed
     * because requestFocus fails in touch mode for views that are not focusable in touch mode.
     */
    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
        if (this.inputView.isEnabled()) {
            this.inputView.setFocusableInTouchMode(true);
            this.inputView.requestFocus();
            this.textInputModel.requestFocus(this.inputView);
        }
    }

    /**
     * The position indexes countryCodes directly. Validation reruns because the answer combines
     * the button text with the field.
     */
    @Override
    public void onItemClick(int position) {
        String countryCodeText = String.valueOf(countryCodes.get(position).getCountryCode());
        countryCodeButton.setText(countryCodeText);
        countryCodeAdapter.setSelectedPosition(position);
        validateAnswer();
    }

    @Override
    public SayUIInterface getModel() {
        return this.textInputModel;
    }

}
