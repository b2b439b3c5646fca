/*
 * Gives an edit box a bordered background that can switch color while focused. setBorderColors
 * chooses the default border from the given color, then the platform EditText's nine-patch, then a
 * transparent border, and wraps it in a state list only when a focused color is given.
 */
package com.dorvovik.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.widget.EditText;

import com.dorvovik.NinePatchBitmapFactory;

public class ReactorEditText extends EditText {

	public ReactorEditText(Context context) {
		super(context);
	}

	public void setBorderColors(Integer borderColor, Integer focusedBorderColor) {
		int[] STATE_FOCUSED = { android.R.attr.state_focused };
		int[] STATE_SELECTED = { android.R.attr.state_selected };

		NinePatchDrawable defaultBorder = null;
		// A throwaway EditText supplies the platform's default background, reused when no border
		// color is given.
		EditText tmp = new EditText(getContext());
		if (borderColor != null) {
			defaultBorder = NinePatchBitmapFactory.createBorderNinePatch(
					getContext().getResources(), borderColor, 4, 2,
					Color.WHITE);
		} else if (tmp.getBackground().getCurrent() instanceof NinePatchDrawable) {
			defaultBorder = (NinePatchDrawable) tmp.getBackground().getCurrent();
		} else {
			defaultBorder = NinePatchBitmapFactory.createBorderNinePatch(
					getContext().getResources(), Color.TRANSPARENT, 4, 2,
					Color.WHITE);
		}
		// The focused border serves both focused and selected states; the wild card entry must be
		// added last because a StateListDrawable picks the first matching entry.
		if (focusedBorderColor != null) {
			NinePatchDrawable focusedBorder = NinePatchBitmapFactory.createBorderNinePatch(
					getContext().getResources(), focusedBorderColor, 4, 2,
					Color.WHITE);
			
			StateListDrawable stateListDrawable = new StateListDrawable();
			stateListDrawable.addState(STATE_FOCUSED, focusedBorder);
			stateListDrawable.addState(STATE_SELECTED, focusedBorder);
			stateListDrawable
					.addState(StateSet.WILD_CARD, defaultBorder);
			setBackgroundDrawable(stateListDrawable);
		} else {
			// Without a focused color, the same border shows in every state.
			setBackgroundDrawable(defaultBorder);			
		}
	}
}
