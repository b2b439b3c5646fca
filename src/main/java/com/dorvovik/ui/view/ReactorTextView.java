/*
 * Applies a TextProperties bundle of typeface, size and colors to a TextView, and reads the view's
 * current typeface, size and color back into a new TextProperties. When a highlighted color is
 * given, the colors are combined into a ColorStateList, so the pressed, enabled and disabled
 * states show different colors.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.TextView;

import com.dorvovik.ui.TextProperties;

public class ReactorTextView extends TextView {

	public ReactorTextView(Context context) {
		super(context);
	}

	public void setTextProperties(TextProperties textProperties) {
		setTypeface(textProperties.getFontFace());
		setTextSize(textProperties.getPointSize());
		
		if (textProperties.getTextColorHighlighted()!=null) {
			setTextColor(
				getColorStateList(textProperties.getTextColor(), textProperties.getTextColorHighlighted(), textProperties.getTextColorDisabled(), this)
			);
		}
		else {
			setTextColor(textProperties.getTextColor());
		}
	}
	
	public TextProperties getTextProperties() {
		TextProperties textProperties = null;

		textProperties = new TextProperties(getTypeface());
		// getTextSize returns pixels, and dividing by scaledDensity turns that back into the
		// scaled unit that setTextSize(float) takes, so a size read here and applied again stays
		// the same: 30 px at a density of 1.5 gives 20.
		textProperties.setPointSize(getTextSize() / getResources().getDisplayMetrics().scaledDensity);
		textProperties.setTextColor(getCurrentTextColor());
		
		return textProperties;
	}

	
	/**
	 * ColorStateList uses the first state set that matches, so the pairs are built in order:
	 * pressed before enabled, then disabled, then an empty set that catches everything else.
	 */
	private ColorStateList getColorStateList(Integer textColor, Integer textColorHighlighted, Integer textColorDisabled, TextView textView) {
		// Disabled and fallback always take a slot, and each given enabled or pressed color adds
		// one: with both given the arrays hold 4 entries.
		int nTextColorCount = 2;
		if (textColor!=null)            nTextColorCount++;
		if (textColorHighlighted!=null) nTextColorCount++;
		
		int[][] states = new int[nTextColorCount][1]; // see docs for order of arrays
		int[] colors = new int[nTextColorCount];
		int nTextColorIndex = 0;

		ColorStateList defaultTextColor = textView.getTextColors();
		if (textColorHighlighted!=null) {
			states[nTextColorIndex] = new int[] {android.R.attr.state_pressed};
			colors[nTextColorIndex++] = textColorHighlighted;  
		}
		if (textColor!=null) {
			states[nTextColorIndex] = new int[] {android.R.attr.state_enabled};
			colors[nTextColorIndex++] = textColor; 
		}

		states[nTextColorIndex] = new int[] {-android.R.attr.state_enabled};
		// Without a disabled color, the view keeps its current disabled color, so disabling still
		// looks as it did before.
		if (textColorDisabled!=null) colors[nTextColorIndex++] = textColorDisabled;
		else colors[nTextColorIndex++] = defaultTextColor.getColorForState(new int[] {-android.R.attr.state_enabled}, defaultTextColor.getDefaultColor());
		
		// fallback state matching everything else
		states[nTextColorIndex] = new int[] {};
		colors[nTextColorIndex++] = defaultTextColor.getDefaultColor();
		
		 return new ColorStateList(states, colors);
	}

}
