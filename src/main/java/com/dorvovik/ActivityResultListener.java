/*
 * Serializable callback contract that receives Android activity results and is handed the view
 * controller again after deserialization.
 */
package com.dorvovik;

import android.content.Intent;

import com.dorvovik.ui.controller.Re4ctorViewController;

import java.io.Serializable;

public interface ActivityResultListener  extends Serializable
{
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	public void handlePostDeserialize(Re4ctorViewController reactorViewController);
}
