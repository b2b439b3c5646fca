/*
 * Shows TextView text turned 90 degrees clockwise: it measures with width and height swapped,
 * swaps the frame back so the text lays out unrotated, and rotates the canvas in draw.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.TextView;

public class VerticalTextView extends TextView {

	public VerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(heightMeasureSpec, widthMeasureSpec); 
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth()); 
	}

	@Override protected boolean setFrame(int l, int t, int r, int b) 
	{
		// The frame's width becomes b - t and its height r - l.
		return super.setFrame(l, t, l + b - t, t + r - l);
	}

	@Override 
	public void draw(Canvas canvas) 
	{ 
		canvas.translate(getHeight(), 0);
		canvas.rotate(90); 
		canvas.clipRect(0f,0f,getWidth(),getHeight());
		super.draw(canvas); 
	}
}
