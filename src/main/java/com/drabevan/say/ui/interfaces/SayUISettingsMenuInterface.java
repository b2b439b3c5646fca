/*
 * Extends SayUIInterface with JSON menu items acted on by int index, and a title that needs no
 * Context.
 */
package com.drabevan.say.ui.interfaces;

import java.util.List;

import org.json.JSONObject;

public interface SayUISettingsMenuInterface extends SayUIInterface {
    List<JSONObject> getMenuItemList();
    void invokeMenuItem(int index);
    String getTitleText();
}
