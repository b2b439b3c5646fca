/*
 * Info message question contract exposing a countdown StringItem, a ReactorSection and a
 * SurveyInstance.
 */
package com.drabevan.say.ui.interfaces;

import com.dorvovik.ReactorSection;
import com.dorvovik.content.StringItem;
import com.dorvovik.survey.SurveyInstance;

public interface SayUIInfoMessageInterface extends SayUIQuestionInterface {

    public StringItem getCountDownStringItem();
    public ReactorSection getReactorSection();
    public SurveyInstance getSurveyInstance();
}
