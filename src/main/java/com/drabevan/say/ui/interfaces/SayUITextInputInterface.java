/*
 * Extends the question contract for typed answers with size limits, a minimum input value and
 * decimal places. Flags tell whether the field is numeric, decimal, password, email or phone, and
 * country codes are given for phone input. Focus is requested or cleared on a given EditText.
 */
package com.drabevan.say.ui.interfaces;

import android.widget.EditText;

import com.drabevan.say.ui.adapters.SayUICountryCode;

import java.util.List;

public interface SayUITextInputInterface extends SayUIQuestionInterface {
    String getInstructionText();
    String getInputMin();
    int getInputMaxSize();
    int getInputMinSize();
    int getDecimalPlacesAllowed();
    boolean isDecimalField();
    boolean isNumericField();
    boolean isPasswordField();
    boolean isEmailField();
    boolean isPhoneNumber();
    boolean acceptNumbersOnly();
    boolean isOptionalResponse();
    String getValidationErrorString();
    /**
     * Unlike the slider and video contracts, validation here takes the answer string as an
     * argument.
     */
    boolean validateAnswer(String answer);
    void requestFocus(EditText editText);
    void clearFocus(EditText editText);
    List<SayUICountryCode> getCountryCodes();
}
