/*
 * Extends SayUIInterface with a Context-based title and logo, plus an action taking an int item.
 */
package com.drabevan.say.ui.interfaces;

import android.content.Context;
import android.graphics.Bitmap;

public interface SayUIAboutInterface extends SayUIInterface{

  String getTitleText(Context context);
  Bitmap getLogo(Context context);
  void openTermsAndPrivacy(int item);

}
