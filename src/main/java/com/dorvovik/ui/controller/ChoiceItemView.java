/*
 * Builds one selectable row of a choice menu. The constructor picks the selection control once,
 * from the ordered and check-box flags, the standard-button flag and the app's compact-checkbox
 * setting, and places it in the inherited container frame. For an "other" choice it also adds an
 * editable text field after the button. Callers reach the control through getButton and the typed
 * text through choiceOtherText.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.Re4ctorConfig;
import com.dorvovik.ui.view.MenuItemView;

class ChoiceItemView extends MenuItemView {

    /**
     * Fixed at construction; tells callers whether the row carries the free-text field.
     */
    private boolean isOther;
    /**
     * Non-null after the constructor, since each branch of the selection below assigns it.
     */
    private CompoundButton selectButton;

    /**
     * Null unless the row was built as an "other" choice.
     */
    public EditText choiceOtherText;

    public ChoiceItemView(Context context, boolean isCheckBox, boolean isOrdered, boolean useStandardButton, boolean isChoiceOther) {
        super(context);
        this.isOther = isChoiceOther;
        // Switching the frame to vertical puts the text field, which is added last, below the
        // button rather than beside it.
        if (this.isOther) {
            getContainerFrame().setOrientation(LinearLayout.VERTICAL);
            getContainerFrame().setPadding(0, -30, 0, 0);
        }
        
        Re4ctorConfig ree = Re4ctorApplication.currentApp.getRe4ctorConfig();
        
        // Ordered check boxes take precedence over every other flag, including useStandardButton.
        // An ordered radio row falls through to the later branches.
        if (isOrdered && isCheckBox) {
        	selectButton = new OrderedChoiceItemButton(context);
        }
        else if (!useStandardButton) {
            selectButton = new ChoiceItemButton(context);
        }
        else {
        	// Compact mode keeps the custom ChoiceItemButton but gives it the platform check-box
        	// or radio drawables, so it still follows the check-box/radio flag.
        	if (!ree.useCompactCheckboxes) {
	            if (isCheckBox) {
	                selectButton = new CheckBox(getContext());
	            } else {
	                selectButton = new RadioButton(getContext());
	            }
        	}
        	else {
        		ChoiceItemButton cib = new ChoiceItemButton(context);
        		if (isCheckBox) {
                    cib.setCheckedBitmap(new BitmapDrawable(BitmapFactory.decodeResource(
                            context.getResources(),
                            android.R.drawable.checkbox_on_background)));
                    cib.setUncheckedBitmap(new BitmapDrawable(BitmapFactory.decodeResource(
                            context.getResources(),
                            android.R.drawable.checkbox_off_background)));
        		}
        		else {
                    cib.setCheckedBitmap(new BitmapDrawable(BitmapFactory.decodeResource(
                            context.getResources(),
                            android.R.drawable.radiobutton_on_background)));
                    cib.setUncheckedBitmap(new BitmapDrawable(BitmapFactory.decodeResource(
                            context.getResources(),
                            android.R.drawable.radiobutton_off_background)));
        		}
        		
        		selectButton = cib;
        	}
        }

        // Takes the button out of focus traversal.
        selectButton.setFocusable(false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // Zero weight keeps the button at its wrapped width, so it gets none of the row's leftover
        // space.
        params.weight = 0;
        // The ordered button is appended after the row's existing children with a right margin.
        // Every other button is inserted at index 0, ahead of them, with a small left margin.
        if (isOrdered && isCheckBox) {
        	params.setMargins(0, 0, 30, 0);
            getContainerFrame().addView(selectButton, params);        	
        }
        else {
        	params.setMargins(5, 0, 0, 0);
            getContainerFrame().addView(selectButton, 0, params);        	
        }

        if (isOther) {
            choiceOtherText = new EditText(getContext());
            choiceOtherText.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            p1.setMargins(10, 5, 10, 5);
            choiceOtherText.setLines(2);
            // Added after the button, so in the vertical frame it sits under the button and fills
            // the width.
            getContainerFrame().addView(choiceOtherText, p1);
        }

    }

    public CompoundButton getButton() {
    	return selectButton;
    }

    public boolean isOther() {
        return isOther;
    }
}
