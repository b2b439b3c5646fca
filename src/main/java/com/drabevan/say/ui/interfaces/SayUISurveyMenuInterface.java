/*
 * Extends the question contract with JSON menu items acted on by int index, and redeclares
 * getQuestionText.
 */
package com.drabevan.say.ui.interfaces;

import java.util.List;

import org.json.JSONObject;

public interface SayUISurveyMenuInterface extends SayUIQuestionInterface {
    List<JSONObject> getMenuItemList();
    void invokeMenuItem(int index);
    @Override
    String getQuestionText();
}
