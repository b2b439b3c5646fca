/*
 * Model for a profile menu panel: a title, JSON menu items, a loading check with its text, a
 * ReactorSection, and invoking a menu item by index.
 */
package com.drabevan.say.ui.panel.interfaces;

import android.content.Context;

import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.dorvovik.ReactorSection;

import java.util.List;

import org.json.JSONObject;

public interface SayUIPanelProfileMenuInterface extends SayUIInterface {

    String getTitleText(Context context);
    List<JSONObject> getMenuItemList();
    boolean hasProfileData();
    String getLoadingText();
    ReactorSection getReactorSection();

    void invokeMenuItem(int menuItemIndex);

}
