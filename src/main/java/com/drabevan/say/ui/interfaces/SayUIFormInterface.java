/*
 * Supplies a title and builds the form's views as a Vector from a Context and a
 * SayUIFormViewController.
 */
package com.drabevan.say.ui.interfaces;

import android.content.Context;
import android.view.View;

import com.drabevan.say.ui.controllers.SayUIFormViewController;

import java.util.Vector;

public interface SayUIFormInterface extends SayUIInterface {
  public String getTitleText();
  public Vector<View> getItems(Context content, SayUIFormViewController viewController);
}
