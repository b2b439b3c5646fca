/*
 * Question contract exposing a list of JSONObject items and a ReactorSection.
 */
package com.drabevan.say.ui.interfaces;

import com.dorvovik.ReactorSection;

import java.util.List;

import org.json.JSONObject;

public interface SayUIDetailedInfoMessageInterface extends SayUIQuestionInterface {

    public List<JSONObject> getItemList();

    public ReactorSection getReactorSection();
}
