/*
 * Lays out a horizontal search bar, with an editable text field that takes the spare width and a
 * "Done" button on the right. The text field shows a platform clear icon at its right edge, and a
 * tap released over that icon empties the text. The searchString field is held on its own: setting
 * it does not change the field's text.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dorvovik.ui.controller.Re4ctorViewController;

public class SearchBarView extends LinearLayout {

    String searchString = "";
    EditText editTextView;
    Button cancelButton;

    public SearchBarView(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);

        int weight = 1;
        LayoutParams params = new LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Weight 1 gives the text field all the width the wrapped button leaves over.
        params.weight = weight;
        params.gravity = Gravity.FILL;
        editTextView = new SearchEditTextView(getContext());
        editTextView.setHint("Search");
        editTextView.setLayoutParams(params);
        editTextView.setId(Re4ctorViewController.getNextUniqueViewId());
        editTextView.setSingleLine();
        editTextView.setMaxLines(1);
        editTextView.setLines(1);
        // Stops the keyboard's full-screen extract editor from covering the layout in landscape.
        editTextView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editTextView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        addView(editTextView);

        LayoutParams params2 = new LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cancelButton = new Button(getContext());
        cancelButton.setText("Done");
        cancelButton.setLayoutParams(params2);
        cancelButton.setId(Re4ctorViewController.getNextUniqueViewId());
        addView(cancelButton);
    }

    public class SearchEditTextView extends EditText {
        private Drawable imgClearButton = getResources().getDrawable(
                android.R.drawable.ic_menu_close_clear_cancel);

        public SearchEditTextView(Context context) {
            super(context);

            // setCompoundDrawables uses each drawable's own bounds, so the icon needs bounds
            // before it can be drawn.
            imgClearButton.setBounds(0, 0,
                    imgClearButton.getIntrinsicWidth(),
                    imgClearButton.getIntrinsicHeight());
            // The other three compound drawables are kept; the icon goes into the right slot,
            // index 2.
            setCompoundDrawables(getCompoundDrawables()[0],
                    getCompoundDrawables()[1], imgClearButton,
                    getCompoundDrawables()[3]);

            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final EditText et = SearchEditTextView.this;

                    // If the right drawable has been removed, touches are left alone.
                    if (et.getCompoundDrawables()[2] == null) {
                        return false;
                    }

                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }

                    // This hit-tests only the horizontal strip of the icon; with a width of 400,
                    // right padding of 10 and a 48-wide icon, a release at x > 342 clears the
                    // text.
                    if (event.getX() > et.getWidth() - et.getPaddingRight()
                            - imgClearButton.getIntrinsicWidth()) {
                        et.setText("");
                    }
                    // Returning false lets the EditText still handle the touch for focus and
                    // cursor placement.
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
