/*
 * Extends SayUIInterface with the calls shared by a single question: plain and HTML question text,
 * an optional image with a full-image flag, and next, previous and menu actions. Next takes the
 * answer value together with an error message, and the initial answer comes back as a String.
 */
package com.drabevan.say.ui.interfaces;

import android.content.Context;
import android.graphics.Bitmap;

import com.dorvovik.survey.SurveyInstance;

public interface SayUIQuestionInterface extends SayUIInterface {
    String getQuestionText();
    CharSequence getHtmlQuestionText();
    Bitmap getQuestionImage(Context context);
    boolean showFullImage();
    @Override
    SurveyInstance getSurveyInstance();
    void invokeNextButton(Object value, String errorMessage);
    void invokePreviousButton();
    void invokeMenuButton();
    String setInitialValueFromAnswerPacket();
    void setImageViewed(boolean imageViewed);
}
