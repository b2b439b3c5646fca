/*
 * Extends SayUIInterface with a list of JSON menu items, a call that acts on one item by int
 * index, and a title built from a Context.
 */
package com.drabevan.say.ui.interfaces;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;

public interface SayUIProfileMenuInterface extends SayUIInterface {
    List<JSONObject> getMenuItemList();
    void invokeMenuItem(int index);
    String getTitleText(Context context);
}
