/*
 * Wraps a single drawable as a layer and tints it by view state. setColors turns the given colors
 * into lighting filters, and each state change first resets filter and alpha, then applies the
 * pressed filter, the pressed dimming, or the disabled translucency.
 */
package com.dorvovik.ui;

import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class ReactorColorFilterDrawable extends LayerDrawable {

	private ColorFilter defaultFilter = null;
	private ColorFilter pressedFilter = null;
	/**
	 * Alpha out of 255 used when disabled; a null argument to setColors keeps the current value.
	 */
	private int disabledAlpha = 100;
	private int defaultPressedAlpha = 200;
	
	public ReactorColorFilterDrawable(Drawable drawable, Integer color, Integer highlighted, Integer disabledAlpha) {
		super(new Drawable[] { drawable });
		setColors(color, highlighted, disabledAlpha);
	}

	public void setColors(Integer color, Integer highlighted, Integer disabledAlpha) {
		if (disabledAlpha !=null) {
			this.disabledAlpha = disabledAlpha;
		}
		if (color != null) {
			// The color multiplies each channel of the wrapped drawable; null removes tinting.
			defaultFilter = new LightingColorFilter(color, 1);
		} else {
			defaultFilter = null;
		}
		if (highlighted != null) {
			pressedFilter = new LightingColorFilter(highlighted, 1);				
		} else {
			pressedFilter = null;						
		}
	}
	
	@Override
	protected boolean onStateChange(int[] states)
	{
		boolean enabled = false, pressed = false;
		for (int state : states) {
			if (state == android.R.attr.state_enabled) {
				enabled = true;
			} else if (state == android.R.attr.state_pressed) {
				pressed = true;
			}
		}
		// Mutate so the filter and alpha changes are not shared with other drawables built from
		// the same source.
		mutate();
		// Reset before choosing, so a pressed or disabled look does not linger after the state
		// ends.
		setColorFilter(defaultFilter);
		setAlpha(255);
		if (enabled && pressed) {
			if (pressedFilter != null) {
				setColorFilter(pressedFilter);				
			} else {
				// Pressed without a highlight color dims to alpha 200 instead.
				setAlpha(this.defaultPressedAlpha);
			}
		} else if (!enabled) {
			setAlpha(this.disabledAlpha);
		}
		invalidateSelf();

		return super.onStateChange(states);
	}

	@Override
	public boolean isStateful()
	{
		// Returning true makes the view pass its state changes to onStateChange.
		return true;
	}

}
