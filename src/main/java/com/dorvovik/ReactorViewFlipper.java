package com.dorvovik;

import android.content.Context;
import android.widget.ViewFlipper;

/**
 * The activity's content view; holds the screen views and animates between them.
 */
public class ReactorViewFlipper extends ViewFlipper {

	public ReactorViewFlipper(Context context) {
		super(context);
	}

	/**
	 * ViewFlipper can throw IllegalArgumentException here on some Android versions (receiver not
	 * registered); it is only logged.
	 */
	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			Console.println("ViewFlipper detach failed", e);
		}
	}
}
