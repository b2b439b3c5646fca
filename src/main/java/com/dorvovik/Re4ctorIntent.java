/*
 * Wraps an Android Intent that also satisfies UserInterface, so it can be passed where a view
 * controller is expected. The constructor stores its two arguments in static fields that are
 * shared across all instances. Every UserInterface method is empty or returns null or false.
 */
package com.dorvovik;

import android.content.Intent;

import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.ui.UserInterface;

import java.util.Timer;

public class Re4ctorIntent extends Intent implements UserInterface {

  public static DisplayableObject dispObj;
  public static ReactorSection reactorSection;

  /**
   * Each construction overwrites the static fields, so they always reflect the most recently
   * created intent.
   */
  public Re4ctorIntent(DisplayableObject displayableObject, ReactorSection reactorSection) {
    dispObj = displayableObject;
    Re4ctorIntent.reactorSection = reactorSection;
  }

  @Override
  public void create(DisplayableObject displayableObject, ReactorSection sourceSection,
      Timer timer) {

  }

  /**
   * Along with getSection, returns null, so callers reading state must use the static fields
   * instead.
   */
  @Override
  public ContentObject getObject() {
    return null;
  }

  @Override
  public ReactorSection getSection() {
    return null;
  }

  @Override
  public void invokeTarget(String invokedTarget) {

  }

  @Override
  public String invokeMethod(String invoke) {
    return null;
  }

  /**
   * Always reports not disposed.
   */
  @Override
  public boolean isDisposed() {
    return false;
  }

  @Override
  public void retainState(UserInterface oldViewController) {

  }

  @Override
  public void uiAction(int id) {

  }

}
