/*
 * Model for an FAQ menu panel: a title, JSON menu items, and invoking an item by its index.
 */
package com.drabevan.say.ui.panel.interfaces;

import com.drabevan.say.ui.interfaces.SayUIInterface;

import java.util.List;

import org.json.JSONObject;

public interface SayUIPanelFaqMenuInterface extends SayUIInterface {

    String getTitleText();
    List<JSONObject> getMenuItemList();

    void invokeMenuItem(int menuItemIndex);

}
