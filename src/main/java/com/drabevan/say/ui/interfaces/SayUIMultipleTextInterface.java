/*
 * Multiple text question contract. Fields come as JSONObjects, and the current inputs travel as a
 * String array to validateAnswer and onTextChanged. getTextInputModel returns a single-field
 * SayUITextInputInterface for a given string.
 */
package com.drabevan.say.ui.interfaces;

import java.util.List;

import org.json.JSONObject;

public interface SayUIMultipleTextInterface extends SayUIQuestionInterface {

    List<JSONObject> getItemList();

    boolean isOptionalResponse();

    String getInitialValue(String id);

    Object getAnswer(JSONObject jobj);

    boolean validateAnswer(String[] input_field_array);

    String getValidationErrorString();

    String getInstructionText();

    String getTopLabel();

    void checkAlternativeVisibility(Object answer_to_consider);

    void onTextChanged(String[] input_field_array_from_questions);

    SayUITextInputInterface getTextInputModel(String input_field_string_check);

    boolean shouldHideExtendedFab();
}
