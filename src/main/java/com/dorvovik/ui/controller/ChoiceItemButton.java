/*
 * Compound button that shows its checked state by swapping its background between two centered
 * bitmaps.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.CompoundButton;

class ChoiceItemButton extends CompoundButton { 

    public ChoiceItemButton(Context context) {
        super(context);
    }
    
    
    BitmapDrawable checkedBitmap;
    BitmapDrawable uncheckedBitmap;
    
    
    public void setCheckedBitmap(BitmapDrawable bitmap) {
        bitmap.setGravity(Gravity.CENTER);
        checkedBitmap = bitmap;
    }
    
    /**
     * The unchecked bitmap becomes the background at once, so the button starts in its unchecked
     * look.
     */
    public void setUncheckedBitmap(BitmapDrawable bitmap) {
        bitmap.setGravity(Gravity.CENTER);
        uncheckedBitmap = bitmap;
        this.setBackgroundDrawable(bitmap);
    }

    
    /**
     * Android calls this when the drawable state changes, including on check toggles. If no
     * checked bitmap was set, the background becomes null when checked.
     */
    public void drawableStateChanged() {
        if (isChecked()) {
            this.setBackgroundDrawable(checkedBitmap);
        }
        else {
                this.setBackgroundDrawable(uncheckedBitmap);
        }
        super.drawableStateChanged();
    }
}
