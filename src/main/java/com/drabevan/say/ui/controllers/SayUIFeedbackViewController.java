/*
 * Shows a feedback question with a five-star rating bar and an optional free-text field, both
 * loaded from any saved answer. Each rating change and each text change calls validateAnswer.
 * validateAnswer sets the navigation button to Skip, Info with the model's error string, or Next.
 * getAnswer hands the rounded rating and the current text back to the model to build the answer
 * packet. The views are wired up at construction, star colours are set in viewDidAppear, and input
 * focus is given on appear and taken away on disappear.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.contentmodels.SayUIFeedbackReactorModel;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.items.SayUINavigationContainer;
import com.dorvovik.Console;

public class SayUIFeedbackViewController extends SayUIViewController {
    private SayUIFeedbackReactorModel feedbackModel;
    private EditText inputView;
    protected RatingBar ratingBar;

    public SayUIFeedbackViewController(Context context, SayUIFeedbackReactorModel model) {
        super(context);
        feedbackModel = model;
        initViews(context, null);
    }

    private void initViews(Context context, AttributeSet attrs) {
        rootView = getNavigationContainer(context);
        View innerView = LayoutInflater.from(context).inflate(R.layout.say_ui_feedback_layout, null);
        ViewGroup container = rootView.findViewById(R.id.navigation_container_view);
        container.addView(innerView);

        LinearLayout textLayout = rootView.findViewById(R.id.text_layout);

        TextView questionTextView = getQuestionTextView(context, feedbackModel.getHtmlQuestionText(), feedbackModel.getColorForIdentifier("C2"));
        textLayout.addView(questionTextView, 0);

        // A subtitle is added at index 1, just under the question, only when the instruction text
        // is not empty.
        if (!feedbackModel.getInstructionText().equals("")) {
            getDpInPx(context, 20);
            TextView subtitleTextView = getSubtitleTextView(context, feedbackModel.getInstructionText(), feedbackModel.getColorForIdentifier("C9"));
            textLayout.addView(subtitleTextView, 1);
        }

        //Load the existing answer (if exists)
        feedbackModel.setInitialValueFromAnswerPacket();

        ratingBar = rootView.findViewById(R.id.rating_question_bar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (fromUser) {
                    // A user gesture that lands on 0 is raised to 1, so a user can't set the
                    // rating to zero. A zero rating can only come from the initial value.
                    if (rating > 0) {
                        validateAnswer();
                    } else {
                        SayUIFeedbackViewController.this.ratingBar.setRating(1);
                        validateAnswer();
                    }
                }
            }
        });
        // The saved rating is stored under key "1" and parsed as an integer. If the value is
        // missing, empty or not a number, the rating stays 0; a parse failure is logged.
        String initialRating = feedbackModel.getInitialValue("1");
        int rating = 0;
        if (initialRating != null && !initialRating.equals("")) {
            try {
                rating = Integer.valueOf(initialRating);
            } catch (Exception e) {
                Console.println("Could not parse rating value to integer: " + initialRating);
            }
        }
        ratingBar.setRating(rating);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        ratingBar.setIsIndicator(false);

        inputView = rootView.findViewById(R.id.text_input);
        setCustomFontForView(context, inputView);
        inputView.setTextColor(feedbackModel.getColorForIdentifier("C2"));
        // The saved text is stored under key "2"; null becomes an empty string so setText always
        // gets a value.
        String initialValue = feedbackModel.getInitialValue("2");
        if (initialValue == null) {
            initialValue = "";
        }
        inputView.setText(initialValue);
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validateAnswer();
            }
        });
        inputView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true consumes Enter only while the field is empty, so an empty field
                // never reacts to Enter. When the field has text, the key goes through to the
                // EditText.
                return keyCode == KeyEvent.KEYCODE_ENTER && inputView.getText().toString().equals("");
            }
        });
        // A hidden field is also disabled. viewDidAppear checks this, so a hidden field never gets
        // focus.
        if (feedbackModel.isHideInputfield()) {
            inputView.setVisibility(View.INVISIBLE);
            inputView.setEnabled(false);
        }

        setCursorColor(inputView, feedbackModel.getColorForIdentifier("C8"));
        setConstraints();
        setGradientColorsWithStroke(inputView, 1, feedbackModel.getColorForIdentifier("C2"), feedbackModel.getColorForIdentifier("C5"));

        validateAnswer();

    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
    }

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
        // The star tint is applied here on each appearance rather than in initViews.
        setRatingBarColor(feedbackModel.getColorForIdentifier("C7"));
        if (inputView.isEnabled() && !feedbackModel.isHideInputfield()) {
            inputView.setFocusableInTouchMode(true);
            inputView.requestFocus();
            feedbackModel.requestFocus(inputView);
        }
    }

    @Override
    public void viewWillDisappear() {
        super.viewWillDisappear();
        inputView.clearFocus();
        feedbackModel.clearFocus(inputView);
    }

    /**
     * Skip is chosen only when both parts are optional and both are empty, meaning blank text and
     * 0 stars. Otherwise the model checks the rounded rating and the text. For example, 3 stars
     * with empty text and a required text gives Info with the model's error string, assuming the
     * model rejects it.
     */
    public void validateAnswer() {
        if (feedbackModel.isTextInputOptional() && inputView.getText().toString().equals("") && feedbackModel.isRatingOptional() && ratingBar.getRating() == 0) {
            navigationContainer.updateNextButton(null, SayUINavigationContainer.NavigationState.StateSkip);
        } else if (!feedbackModel.validateAnswer(Math.round(ratingBar.getRating()), inputView.getText().toString())) {
            navigationContainer.updateNextButton(feedbackModel.getValidationErrorString(), SayUINavigationContainer.NavigationState.StateInfo);
        } else {
            navigationContainer.updateNextButton(null, SayUINavigationContainer.NavigationState.StateNext);
        }
    }

    public void setConstraints() {
        // A negative maximum leaves the field without any length filter. Otherwise the filter
        // allows up to the model's maximum plus one character.
        if (feedbackModel.getTextInputMaxSize() >= 0) {
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(feedbackModel.getTextInputMaxSize() + 1);
            inputView.setFilters(filterArray);
        }
    }

    private void setRatingBarColor(int color) {
        int transparentColor = adjustAlpha(color, 0.3f);
        // The cast requires the bar's progress drawable to be a LayerDrawable with at least three
        // layers. Layers 2 and 1 get the full colour and layer 0 gets the same colour at 30%
        // alpha.
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        setRatingStarColor(stars.getDrawable(2), color);
        setRatingStarColor(stars.getDrawable(1), color);
        setRatingStarColor(stars.getDrawable(0), transparentColor);
    }

    private void setRatingStarColor(Drawable drawable, int color) {
        DrawableCompat.setTint(drawable, color);
    }

    @Override
    public Object getAnswer() {
        // getRating returns a float, so it is rounded to the nearest whole star before it is
        // passed to the model, just as validateAnswer does.
        return feedbackModel.getAnswerPacket(Math.round(ratingBar.getRating()), inputView.getText().toString());
    }

    @Override
    public SayUIInterface getModel() {
        return feedbackModel;
    }
}
