/*
 * Builds view backgrounds from a plain colored rectangle or from nine-patch borders made by
 * NinePatchBitmapFactory, optionally with a shadow. Where a second drawable exists, a
 * StateListDrawable shows the selected drawable while the view is pressed, focused or selected,
 * and the default one otherwise. Both shadow variants funnel into one private method. That method
 * fixes the shadow sizes and picks a single or state-list background. For a view without an
 * existing nine-patch or state-list background, it also widens the padding to make room for the
 * shadow.
 */
package com.dorvovik;

import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.StateSet;
import android.view.View;

public class StylingManager {	
	/**
	 * Both rectangles use the same color, so the view looks the same in every state.
	 */
	public static void createBackground(View view, int backgroundColor, int fullShadow) 
	{	
		//create borders for default/selected scenarios
		int [] state_pressed = { android.R.attr.state_pressed };
		int [] state_focused = { android.R.attr.state_focused };
		int [] state_selected = { android.R.attr.state_selected };

		//create borders
		ShapeDrawable defaultDrawable = new ShapeDrawable(new RectShape());
		defaultDrawable.getPaint().setColor(backgroundColor);
		
		ShapeDrawable selectedDrawable= new ShapeDrawable(new RectShape());
		selectedDrawable.getPaint().setColor(backgroundColor);

		StateListDrawable d = new StateListDrawable();
	    d.addState(state_pressed, selectedDrawable);
	    d.addState(state_focused, selectedDrawable);
	    d.addState(state_selected, selectedDrawable);

	    // A state list uses the first entry that matches, so the wildcard default must be added
	    // last or it would also cover the pressed, focused and selected states.
	    d.addState(StateSet.WILD_CARD, defaultDrawable);
	    	    
	    view.setBackgroundDrawable(d);
	}
	
	/**
	 * A single nine-patch border with no state handling.
	 */
	public static void createBorder(View view, int backgroundColor, int borderStrokeWeight, int borderRadius, int foregroundColor) 
	{	
		//create borders
		NinePatchDrawable nd = NinePatchBitmapFactory.createBorderNinePatch(view.getResources(), backgroundColor, (int)borderStrokeWeight, (int)borderRadius, foregroundColor);
	    view.setBackgroundDrawable(nd);
	}
	
	public static void createBorder(View view, int backgroundColor, int borderStrokeWeight, int borderRadius, int foregroundColor, int selectedForegroundColor) 
	{	
		//create borders for default/selected scenarios
		int [] state_pressed = { android.R.attr.state_pressed };
		int [] state_focused = { android.R.attr.state_focused };
		int [] state_selected = { android.R.attr.state_selected };

		//create borders
		NinePatchDrawable defaultDrawable = NinePatchBitmapFactory.createBorderNinePatch(view.getResources(), backgroundColor, (int)borderStrokeWeight, (int)borderRadius, foregroundColor);
		NinePatchDrawable selectedDrawable= NinePatchBitmapFactory.createBorderNinePatch(view.getResources(), backgroundColor, (int)borderStrokeWeight, (int)borderRadius, selectedForegroundColor);

		StateListDrawable d = new StateListDrawable();
	    d.addState(state_pressed, selectedDrawable);
	    d.addState(state_focused, selectedDrawable);
	    d.addState(state_selected, selectedDrawable);

	    d.addState(StateSet.WILD_CARD, defaultDrawable);
	    	    
	    view.setBackgroundDrawable(d);
	}
	
	public static void createBorderWithShadow(View view, int backgroundColor, int borderStrokeWeight, int borderRadius, int foregroundColor, int fullShadow, boolean addPadding) 
	{	
		// Passing null for the selected color gives one drawable instead of a state list; the
		// shadow sizes are 6 on the left and 3 at the bottom.
		createBorderWithShadow(view, backgroundColor, borderStrokeWeight, borderRadius, foregroundColor, null, fullShadow, 6, 3, addPadding);
	}
	
	public static void createBorderWithShadow(View view, int backgroundColor, int borderStrokeWeight, int borderRadius, int foregroundColor, int selectedForegroundColor, int fullShadow, boolean addPadding) 
	{
		// Boxing the color lets the private overload tell it apart from the null case, which means
		// no selected drawable.
		createBorderWithShadow(view, backgroundColor, borderStrokeWeight, borderRadius, foregroundColor, Integer.valueOf(selectedForegroundColor), fullShadow, 6, 3, addPadding);
	}
	
	private static void createBorderWithShadow(View view, int backgroundColor, int borderStrokeWeight, int borderRadius, int foregroundColor, Integer selectedForegroundColor, int fullShadow, int leftShadow, int bottomShadow, boolean addPadding) 
	{	
		//create borders for default/selected scenarios
		boolean hasBackground = false;

		// with padding added below the drawable, the shadow is only drawn at the bottom
		int sideShadow = addPadding ? 0 : bottomShadow;

		NinePatchDrawable defaultDrawable = NinePatchBitmapFactory.createShadowBorderNinePatch(view.getResources(), backgroundColor, (int)borderStrokeWeight, (int)borderRadius, (int) foregroundColor, fullShadow, leftShadow, sideShadow, bottomShadow);
		NinePatchDrawable selectedDrawable = null;
		
		if(selectedForegroundColor != null)  {
			selectedDrawable= NinePatchBitmapFactory.createShadowBorderNinePatch(view.getResources(), backgroundColor, (int)borderStrokeWeight, (int)borderRadius, selectedForegroundColor, fullShadow, leftShadow, sideShadow, bottomShadow);

		}

		// Checked before the new background is set, because afterwards the view would always hold
		// one of these types and padding would never be added; this also keeps repeated styling
		// from stacking padding.
		if(view.getBackground() instanceof ReactorNinePatchDrawable || view.getBackground() instanceof StateListDrawable) hasBackground = true;
		
		if(selectedDrawable != null) {
			int [] state_pressed = { android.R.attr.state_pressed };
			int [] state_focused = { android.R.attr.state_focused };
			int [] state_selected = { android.R.attr.state_selected };
			
			StateListDrawable d = new StateListDrawable();
		    d.addState(state_pressed, selectedDrawable);
		    d.addState(state_focused, selectedDrawable);
		    d.addState(state_selected, selectedDrawable);
		    d.addState(StateSet.WILD_CARD, defaultDrawable);
		    	    
		    view.setBackgroundDrawable(d);
		}
		else view.setBackgroundDrawable(defaultDrawable);

		if(!hasBackground) {
			// Shadow sizes are scaled by display density: at density 2, leftShadow 6 gives px 12
			// and bottomShadow 3 gives bottomPx 6.
			float scale = view.getResources().getDisplayMetrics().density;
			int px = (int) Math.round(leftShadow * scale);
			int bottomPx = (int) Math.round(bottomShadow * scale);
			
			// With addPadding the bottom grows by px twice plus bottomPx, which is 30 in that
			// example; otherwise the right and the bottom each grow by px plus bottomPx, which is
			// 18.
			if(addPadding) {
				view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom() + px + px + bottomPx);
			} else view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight() + px + bottomPx, view.getPaddingBottom() + px + bottomPx);
		}
	}
}
