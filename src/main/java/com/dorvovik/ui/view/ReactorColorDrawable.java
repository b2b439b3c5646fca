/*
 * ColorDrawable that keeps the color it was built with and returns it from getColor, whatever
 * color it is given later.
 */
package com.dorvovik.ui.view;

import android.graphics.drawable.ColorDrawable;

public class ReactorColorDrawable extends ColorDrawable{
	
	private int drawableColor;

	public ReactorColorDrawable(int color) {
		super(color);
		drawableColor = color;
	}
	
	@Override
	public int getColor(){
		return drawableColor;
	}

}
