/*
 * Builds the set-password screen as a scroll view inflated from a layout and styled with texts and
 * colors that the set-password model looks up by identifier. Typing in the first field grades it
 * against the model's recommended and minimum length and regex rules. Each grade restyles that
 * field and a strength label, and the confirmation field is unlocked only when one of the two
 * rules holds. Every change to the first field clears the confirmation, and the set button is
 * enabled only while the confirmation equals the first field. Pressing the button passes the user
 * id and password to the model, and the underlined back text asks the model to return to login.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.contentmodels.SayUISetPasswordReactorModel;
import com.drabevan.say.ui.interfaces.SayUIInterface;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SayUISetPasswordViewController extends SayUIViewController {

    /**
     * The first field's watcher uses the confirmation field, which is assigned only after that
     * watcher is attached; this works because a watcher runs on later edits, not when it is added.
     */
    private EditText password, confirmPassword;
    private Button setPasswordButton;
    private ImageView imgLogo;
    private TextView errorTextView;
    private TextView validationTextView;
    private SayUISetPasswordReactorModel setPasswordModel;
    /**
     * These defaults of zero and null are replaced from the model in initViews before any watcher
     * can run. A grade needs both its length and its regex to hold.
     */
    private int minPasswordLength = 0;
    private int recommendedPasswordLength = 0;
    private String minPasswordRegex = null;
    private String recommendedPasswordRegex = null;
    private String userId;
    private Context currentContext;

    /**
     * Factor that adjustAlpha applies to alpha to dim disabled controls: an opaque alpha of 255
     * becomes round(127.5) = 128.
     */
    private float disableTransparency = 0.5f;

    private Drawable logoImage;

    /**
     * Border thickness and corner radius in dp, turned into pixels with getDPInPixels each time a
     * field or label background is redrawn.
     */
    private int editTextBorderThicknessDP = 1, editTextBorderRoundedDP = 2;

    /**
     * The user id is kept only so that the button's click handler can pass it back to the model.
     */
    public SayUISetPasswordViewController(Context context, SayUISetPasswordReactorModel setPasswordModel, Drawable logoImage,
                                   String userId) {
        super(context);
        this.setPasswordModel = setPasswordModel;
        this.logoImage = logoImage;
        this.userId = userId;
        this.currentContext = context;
        // initViews reads the model, logo and context fields set above, so it has to run last.
        initViews(context, null);
    }

    /**
     * Builds the whole view tree once. attrs is passed as null and is not read.
     */
    private void initViews(Context context, AttributeSet attrs) {
        this.rootView = new ScrollView(context);
        rootView.setBackgroundColor(setPasswordModel.getColorForIdentifier("C10"));
        rootView.setVerticalFadingEdgeEnabled(false);
        ((ScrollView) rootView).setFillViewport(true);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(layoutParams);
        rootView.setPadding(0, 0, 0, 0);
        LayoutInflater inflator = LayoutInflater.from(context);
        inflator.inflate(R.layout.say_ui_set_password_layout, rootView);

        LinearLayout containerLayout = rootView.findViewById(R.id.set_password_container);
        containerLayout.setPadding(
                (int)context.getResources().getDimension(R.dimen.activity_horizontal_margin),
                (int)context.getResources().getDimension(R.dimen.activity_vertical_margin),
                (int)context.getResources().getDimension(R.dimen.activity_vertical_margin),
                (int)context.getResources().getDimension(R.dimen.activity_vertical_margin)
        );

        imgLogo = rootView.findViewById(R.id.set_password_logo_image);
        imgLogo.setImageDrawable(scaleLogoImage(logoImage, context));

        errorTextView = rootView.findViewById(R.id.set_password_error_text);
        errorTextView.setText(setPasswordModel.getTextForIdentifier("set_password.passwords_not_equal"));
        errorTextView.setTextColor(setPasswordModel.getColorForIdentifier("C6"));
        setCustomFontForView(context, errorTextView);
        // INVISIBLE rather than GONE keeps the label's space reserved, so showing it later does
        // not move the views below it.
        errorTextView.setVisibility(View.INVISIBLE);

        validationTextView = rootView.findViewById(R.id.validation_text);
        // Starts empty and hidden; the password watcher supplies its text, color and background.
        validationTextView.setText("");
        validationTextView.setTextColor(Color.parseColor("#C61236"));
        setCustomFontForView(context, validationTextView);
        validationTextView.setVisibility(View.INVISIBLE);

        TextView subtitleTextView = rootView.findViewById(R.id.set_password_subtitle);
        subtitleTextView.setText(setPasswordModel.getTextForIdentifier("set_password.subtitle"));
        subtitleTextView.setTextColor(setPasswordModel.getColorForIdentifier("C3"));
        setCustomFontForView(context, subtitleTextView);

        // Read before any watcher is attached, so the grading in onTextChanged always sees the
        // model's values.
        minPasswordLength = setPasswordModel.getMinPasswordLength();
        recommendedPasswordLength = setPasswordModel.getRecommendedPasswordLength();
        minPasswordRegex = setPasswordModel.getMinPasswordRegex();
        recommendedPasswordRegex = setPasswordModel.getRecommendedPasswordRegex();

        password = rootView.findViewById(R.id.password);
        setCustomFontForView(context, password);
        password.setHintTextColor(setPasswordModel.getColorForIdentifier("C3"));
        password.setTextColor(setPasswordModel.getColorForIdentifier("C3"));
        password.setHint(setPasswordModel.getTextForIdentifier("set_password.placeholder_password"));

        // Pixel sizes for the initial borders. The watchers compute the same values again on each
        // change.
        int editTextBorderThicknessPX = getDPInPixels(this.editTextBorderThicknessDP, this.currentContext);
        int editTextBorderRoundPX = getDPInPixels(this.editTextBorderRoundedDP, this.currentContext);

        setGradientColorsWithStroke(this.password, editTextBorderThicknessPX, editTextBorderRoundPX, BLACK_COLOR, WHITE_COLOR);

        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit hides the mismatch error and shows the strength label, which the
                // empty-text branch hides again.
                errorTextView.setVisibility(View.INVISIBLE);
                validationTextView.setVisibility(View.VISIBLE);
                int editTextBorderThicknessPX = getDPInPixels(editTextBorderThicknessDP, currentContext);
                int editTextBorderRoundPX = getDPInPixels(editTextBorderRoundedDP, currentContext);
                // Clearing the confirmation fires its own watcher with empty text, and that
                // watcher disables the set button. Any edit here therefore forces the user to
                // confirm the password again.
                confirmPassword.setEnabled(false);
                confirmPassword.setText("");
                // Grades are tried from strongest down, so text that meets both rules is graded
                // strong. For example, with a minimum length of 8 and a recommended length of 12,
                // a 10-character password that matches the minimum regex lands in the good branch.
                // Empty text skips grading and restores the plain border.
                if (s.length() == 0) {
                    setGradientColorsWithStroke(password, editTextBorderThicknessPX, editTextBorderRoundPX, BLACK_COLOR, WHITE_COLOR);
                    validationTextView.setVisibility(View.INVISIBLE);
                } else if (s.length() >= recommendedPasswordLength && stringMatchesRegex(s.toString(), recommendedPasswordRegex)) {
                    // Strong grade: the confirmation is unlocked, and one color is drawn on the
                    // field's top corners and the label's bottom corners so the two read as one
                    // box.
                    confirmPassword.setEnabled(true);
                    confirmPassword.setTextColor(setPasswordModel.getColorForIdentifier("C3"));
                    confirmPassword.setHintTextColor(setPasswordModel.getColorForIdentifier("C3"));
                    setGradientColorsWithStrokeTopCorners(password, editTextBorderThicknessPX, editTextBorderRoundPX, Color.parseColor("#12b629"), WHITE_COLOR);
                    validationTextView.setText(setPasswordModel.getTextForIdentifier("set_password.password_strength_strong"));
                    validationTextView.setTextColor(Color.WHITE);
                    setGradientColorsWithStrokeBottomCorners(validationTextView, editTextBorderThicknessPX, editTextBorderRoundPX, Color.parseColor("#12b629"), Color.parseColor("#12b629"));
                } else if (s.length() >= minPasswordLength && stringMatchesRegex(s.toString(), minPasswordRegex)) {
                    // Good grade: the confirmation is unlocked the same way, with its own color
                    // and strength text.
                    confirmPassword.setEnabled(true);
                    confirmPassword.setTextColor(setPasswordModel.getColorForIdentifier("C3"));
                    confirmPassword.setHintTextColor(setPasswordModel.getColorForIdentifier("C3"));
                    setGradientColorsWithStrokeTopCorners(password, editTextBorderThicknessPX, editTextBorderRoundPX, Color.parseColor("#ff8000"), WHITE_COLOR);
                    validationTextView.setText(setPasswordModel.getTextForIdentifier("set_password.password_strength_good"));
                    validationTextView.setTextColor(Color.WHITE);
                    setGradientColorsWithStrokeBottomCorners(validationTextView, editTextBorderThicknessPX, editTextBorderRoundPX, Color.parseColor("#ff8000"), Color.parseColor("#ff8000"));
                } else {
                    // Neither rule holds, so the confirmation stays disabled and its text and hint
                    // are dimmed with disableTransparency.
                    confirmPassword.setEnabled(false);
                    confirmPassword.setTextColor(adjustAlpha(setPasswordModel.getColorForIdentifier("C3"), disableTransparency));
                    confirmPassword.setHintTextColor(adjustAlpha(setPasswordModel.getColorForIdentifier("C3"), disableTransparency));
                    setGradientColorsWithStrokeTopCorners(password, editTextBorderThicknessPX, editTextBorderRoundPX, Color.parseColor("#C61236"), WHITE_COLOR);
                    validationTextView.setText(setPasswordModel.getTextForIdentifier("set_password.password_strength_insufficient"));
                    validationTextView.setTextColor(Color.WHITE);
                    setGradientColorsWithStrokeBottomCorners(validationTextView, editTextBorderThicknessPX, editTextBorderRoundPX, Color.parseColor("#C61236"), Color.parseColor("#C61236"));

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        confirmPassword = rootView.findViewById(R.id.confirmpassword);
        setCustomFontForView(context, confirmPassword);
        confirmPassword.setHintTextColor(adjustAlpha(setPasswordModel.getColorForIdentifier("C3"), disableTransparency));
        confirmPassword.setTextColor(adjustAlpha(setPasswordModel.getColorForIdentifier("C3"), disableTransparency));
        confirmPassword.setHint(setPasswordModel.getTextForIdentifier("set_password.placeholder_confirm"));
        confirmPassword.setEnabled(false);

        setGradientColorsWithStroke(this.confirmPassword, editTextBorderThicknessPX, editTextBorderRoundPX, BLACK_COLOR, WHITE_COLOR);

        confirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit hides the mismatch error until the comparison below shows it again.
                errorTextView.setVisibility(View.INVISIBLE);
                int editTextBorderThicknessPX = getDPInPixels(editTextBorderThicknessDP, currentContext);
                int editTextBorderRoundPX = getDPInPixels(editTextBorderRoundedDP, currentContext);
                // Full-opacity color for typed input; the empty branch dims it again.
                confirmPassword.setTextColor(BLACK_COLOR);

                // Clearing this field disables the set button again. The click handler also
                // compares the two fields again before sending.
                if (charSequence.length() == 0) {
                    // Empty confirmation: the button is disabled and dimmed, the border is reset
                    // and the error stays hidden.
                    setPasswordButton.setEnabled(false);
                    setPasswordButton.setTextColor(adjustAlpha(setPasswordModel.getColorForIdentifier("C6"), disableTransparency));
                    setGradientColorsWithShadow(setPasswordButton, adjustAlpha(setPasswordModel.getColorForIdentifier("C1"), disableTransparency), adjustAlpha(setPasswordModel.getColorForIdentifier("C1"), disableTransparency));
                    confirmPassword.setHintTextColor(adjustAlpha(setPasswordModel.getColorForIdentifier("C3"), disableTransparency));
                    confirmPassword.setTextColor(adjustAlpha(BLACK_COLOR, disableTransparency));
                    setGradientColorsWithStroke(confirmPassword, editTextBorderThicknessPX, editTextBorderRoundPX, setPasswordModel.getColorForIdentifier("C3"), WHITE_COLOR);
                    errorTextView.setVisibility(View.INVISIBLE);

                } else{
                    // Exact, case-sensitive comparison with the first field's current text. Only
                    // equality enables the button.
                    if (charSequence.toString().equals(password.getText().toString())) {
                        setGradientColorsWithStroke(confirmPassword, editTextBorderThicknessPX, editTextBorderRoundPX, setPasswordModel.getColorForIdentifier("C3"), WHITE_COLOR);
                        setPasswordButton.setEnabled(true);
                        setPasswordButton.setTextColor(setPasswordModel.getColorForIdentifier("C6"));
                        setGradientColorsWithShadow(setPasswordButton, setPasswordModel.getColorForIdentifier("C1"), setPasswordModel.getColorForIdentifier("C1"));
                    } else {
                        // On a mismatch the error label gets bottom corners under the confirmation
                        // field's top-corner border, so the two join visually.
                        setGradientColorsWithStrokeBottomCorners(errorTextView, editTextBorderThicknessPX, editTextBorderRoundPX, setPasswordModel.getColorForIdentifier("C3"), setPasswordModel.getColorForIdentifier("C3"));
                        errorTextView.setVisibility(View.VISIBLE);
                        setGradientColorsWithStrokeTopCorners(confirmPassword, editTextBorderThicknessPX, editTextBorderRoundPX, setPasswordModel.getColorForIdentifier("C3"), WHITE_COLOR);
                        setPasswordButton.setEnabled(false);
                        setPasswordButton.setTextColor(adjustAlpha(setPasswordModel.getColorForIdentifier("C6"), disableTransparency));
                        setGradientColorsWithShadow(setPasswordButton, adjustAlpha(setPasswordModel.getColorForIdentifier("C1"), disableTransparency), adjustAlpha(setPasswordModel.getColorForIdentifier("C1"), disableTransparency));
                    }

                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });



        // Looked up after both watchers are attached; the confirmation watcher uses the button
        // only when the user edits.
        setPasswordButton = rootView.findViewById(R.id.set_password_btn);
        // The button starts disabled and dimmed, and only the confirmation watcher enables it.
        setPasswordButton.setEnabled(false);
        setCustomFontForView(context, setPasswordButton);
        setGradientColorsWithShadow(setPasswordButton, adjustAlpha(setPasswordModel.getColorForIdentifier("C1"), 0.5f), adjustAlpha(setPasswordModel.getColorForIdentifier("C1"), 0.5f));
        setPasswordButton.setText(setPasswordModel.getTextForIdentifier("set_password.set_button"));
        setPasswordButton.setTextColor(adjustAlpha(setPasswordModel.getColorForIdentifier("C6"), disableTransparency));

        setPasswordButton.setOnClickListener(v -> {
            // The comparison uses the untrimmed texts, while the value passed to the model has
            // leading and trailing whitespace trimmed.
            if (password.getText().toString().equals(confirmPassword.getText().toString())) {
                setPasswordModel.setPassword(this.userId, password.getText().toString().trim());
            } else {
                // The error shown here stays visible until the next edit of either field hides it.
                errorTextView.setVisibility(View.VISIBLE);
            }
        });

        TextView textBackToLogin = rootView.findViewById(R.id.set_password_back);
        textBackToLogin.setTextColor(setPasswordModel.getColorForIdentifier("C3"));
        setCustomFontForView(context, textBackToLogin);

        String text = setPasswordModel.getTextForIdentifier("set_password.back_text");
        SpannableString spanString = new SpannableString(text);
        // The underline spans the whole back text, from index 0 to its length.
        spanString.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        textBackToLogin.setText(spanString);
        // Returning to login is handled by the model.
        textBackToLogin.setOnClickListener(v -> setPasswordModel.backToLogin());

    }

    @Override
    public int adjustAlpha(int color, float factor) {
        // Only alpha is scaled and rounded. Red, green and blue pass through unchanged, so a
        // factor of 1 returns the same color.
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * The pattern is compiled on every call, and matches() requires the whole string to fit the
     * regex, not just a part of it.
     */
    private boolean stringMatchesRegex(String string, String regex) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(string);
        return matcher.matches();
    }

    @Override
    public SayUIInterface getModel() {
        // Returns the model that was given to the constructor.
        return this.setPasswordModel;
    }
}
