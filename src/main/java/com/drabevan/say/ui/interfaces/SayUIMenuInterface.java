/*
 * Menu contract: menu items as JSONObjects, a notification center action and a ReactorSection.
 */
package com.drabevan.say.ui.interfaces;

import com.dorvovik.ReactorSection;

import java.util.List;

import org.json.JSONObject;

public interface SayUIMenuInterface extends SayUIInterface {
  public List<JSONObject> getMenuItemList();
  public void openNotificationCenter();
  public ReactorSection getReactorSection();
}
