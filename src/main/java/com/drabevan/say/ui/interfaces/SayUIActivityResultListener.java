/*
 * Serializable result callback; handlePostDeserialize hands a SayUIViewController to an instance
 * after deserialization.
 */
package com.drabevan.say.ui.interfaces;

import android.content.Intent;

import com.drabevan.say.ui.controllers.SayUIViewController;

import java.io.Serializable;

public interface SayUIActivityResultListener extends Serializable {

	      public void onActivityResult(int requestCode, int resultCode, Intent data);
      	  void handlePostDeserialize(SayUIViewController mViewController);
}
