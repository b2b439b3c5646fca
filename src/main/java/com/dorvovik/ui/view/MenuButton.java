/*
 * A Button that applies the font, size and color of a TextProperties in one call, and carries a
 * target string for callers.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.widget.Button;

import com.dorvovik.ui.TextProperties;

/**
 * adds a TextProperties method
 *
 */
public class MenuButton extends Button {

	private String buttonTarget;

	public MenuButton(Context context) {
		super(context);
	}

	public void setTextProperties(TextProperties props) {
		setTypeface(props.getFontFace());
		// The plain float overload reads the size as scaled pixels.
		setTextSize(props.getPointSize());
		setTextColor(props.getTextColor());
	}

	public String getButtonTarget() {
		return buttonTarget;
	}

	public void setButtonTarget(String buttonTarget) {
		this.buttonTarget = buttonTarget;
	}

}
