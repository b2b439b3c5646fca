/*
 * Model for a poll graph panel: question text, menu items fetched with a modal flag, and previous,
 * next and menu button actions.
 */
package com.drabevan.say.ui.panel.interfaces;

import com.drabevan.say.ui.interfaces.SayUIInterface;

import java.util.List;

import org.json.JSONObject;

public interface SayUIPanelPollGraphMenuInterface extends SayUIInterface {

    String getQuestionText();
    List<JSONObject> getMenuItemList(boolean forModal);

    void invokePreviousButton();
    void invokeNextButton();
    void invokeMenuButton();
}
