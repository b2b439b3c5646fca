/*
 * A one-line, centred check box that shows a choice's order number as its text, in a settable
 * colour and size.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.CheckBox;

class OrderedChoiceItemButton extends CheckBox {

	/**
	 * Width floor in pixels applied through setMinimumWidth; the zero height floor leaves height
	 * to the text.
	 */
	static final int DUMMY_BUTTON_WIDTH = 48; // minimum width of the button
	static final int DUMMY_BUTTON_HEIGHT = 0; // minimum height of the button

	/**
	 * Mirrors the text last passed to setChoiceOrderNumber and is empty until then.
	 */
	String choiceOrderNumber = "";
	private int numberingColor = Color.BLACK;

	public OrderedChoiceItemButton(Context context) {
		super(context, null, android.R.style.Widget_TextView);
		setLines(1);
		setIncludeFontPadding(false);
		setGravity(Gravity.CENTER);
		setMinimumWidth(DUMMY_BUTTON_WIDTH);
		setMinimumHeight(DUMMY_BUTTON_HEIGHT);
	}

	public void setChoiceOrderNumber(String num) {
		this.choiceOrderNumber = num;
		setText(num);
	}

	public void setNumberingColor(int color) {
		this.numberingColor = color;
		setTextColor(color);
	}

	public void setNumberingFontSize(float fontSize) {
		setTextSize(fontSize);
	}
}
