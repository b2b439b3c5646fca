/*
 * Builds the search bar from the say_ui_search_bar layout, tints the search field's end icon with
 * the model's C2 color and starts with the done button hidden. It also keeps a search string that
 * callers set and read. The inner SearchEditTextView puts a clear icon in the right drawable slot
 * and empties its text when a touch is released over that icon.
 */
package com.drabevan.say.ui.items;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.interfaces.SayUIInterface;

public class SayUISearchBarView extends LinearLayout {

    EditText editTextView;
    Button cancelButton;
    /**
     * Starts as an empty string, so getSearchString never returns null until a caller sets null.
     */
    String searchString = "";

    public SayUISearchBarView(Context context, SayUIInterface sayUIModel) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.say_ui_search_bar, this, true);

        editTextView = this.findViewById(R.id.searchField);
        editTextView.setSingleLine();
        editTextView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // Tint the end drawable
        Drawable[] editTextItems = editTextView.getCompoundDrawablesRelative();
        // Index 2 of the relative drawables is the end slot, so the layout must give the field an
        // end drawable or the next call has nothing to tint.
        Drawable endDrawable = editTextItems[2]; // Drawable at the end
        int filterColor = sayUIModel.getColorForIdentifier("C2");
        // MULTIPLY keeps the icon's shape and alpha and scales its colors by the C2 color.
        endDrawable.setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);

        cancelButton = this.findViewById(R.id.doneButton);
        cancelButton.setText("DONE");
        cancelButton.setVisibility(View.GONE);
    }

    public class SearchEditTextView extends AppCompatEditText {

        private Drawable imgClearButton = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);

        public SearchEditTextView(Context context) {
            super(context);
            // setCompoundDrawables draws nothing without bounds, so the icon gets its intrinsic
            // size first.
            imgClearButton.setBounds(0, 0, imgClearButton.getIntrinsicWidth(), imgClearButton.getIntrinsicHeight());

            setCompoundDrawables(getCompoundDrawables()[0],
                    getCompoundDrawables()[1],
                    imgClearButton,
                    getCompoundDrawables()[3]);
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (getCompoundDrawables()[2] == null) {
                        return false;
                    }
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    // A tap counts as hitting the icon when it lands past the right padding minus
                    // the icon width: with width 600, padding 16 and icon 48, any x above 536
                    // clears the text.
                    if (event.getX() > getWidth() - getPaddingRight() - imgClearButton.getIntrinsicWidth()) {
                        setText("");
                    }
                    // Returning false lets the EditText still handle the touch itself, so focus
                    // and cursor placement keep working.
                    return false;
                }
            });
        }

    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public EditText getEditTextView() {
        return editTextView;
    }

    public String getSearchString() {
        return searchString;
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }
}
