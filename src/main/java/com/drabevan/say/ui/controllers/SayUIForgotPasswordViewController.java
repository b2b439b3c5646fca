/*
 * Builds the password-reset screen inside a ScrollView. The screen has a logo, a subtitle, a
 * username field, a reset button and an underlined back link, with all labels and colours taken
 * from the model. The username field's watcher enables the reset button and shows it at full
 * strength while the field has text, and dims and disables it when the field is empty. Taps on the
 * button are throttled, and the model receives the username lowercased and trimmed. The back link
 * hands control to the model's backToLogin.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.contentmodels.SayUIForgotPasswordReactorModel;
import com.drabevan.say.ui.interfaces.SayUIInterface;

import java.util.Locale;

public class SayUIForgotPasswordViewController extends SayUIViewController {
    /**
     * This is the alpha factor used to dim the button's text and background while the button is
     * disabled.
     */
    private float disableTransparency = 0.5f;
    private TableLayout tableLayout;
    private ImageView imgLogo;
    private Drawable logoImage;
    private EditText username;
    private Button resetPasswordButton;
    private SayUIForgotPasswordReactorModel forgotPasswordModel;

    public SayUIForgotPasswordViewController(Context context, SayUIForgotPasswordReactorModel model, Drawable anImage) {
        super(context);
        forgotPasswordModel = model;
        logoImage = anImage;
        initViews(context, null);
    }

    private void initViews(Context context, AttributeSet attrs) {
        rootView = new ScrollView(context);
        rootView.setBackgroundColor(forgotPasswordModel.getColorForIdentifier("C10"));
        rootView.setVerticalFadingEdgeEnabled(false);
        ((ScrollView)rootView).setFillViewport(true);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(layoutParams);
        rootView.setPadding(0, 0,0, 0);

        LayoutInflater.from(context).inflate(R.layout.say_ui_forgot_password_layout, rootView);
        LinearLayout container = rootView.findViewById(R.id.forgot_password_container);
        // The left padding uses the horizontal margin dimension, and the top, right and bottom use
        // the vertical one.
        container.setPadding( (int) context.getResources().getDimension(R.dimen.activity_horizontal_margin),
                (int) context.getResources().getDimension(R.dimen.activity_vertical_margin),
                (int) context.getResources().getDimension(R.dimen.activity_vertical_margin),
                (int) context.getResources().getDimension(R.dimen.activity_vertical_margin));

        tableLayout = rootView.findViewById(R.id.forgot_password_table);
        setGradientColorsWithStroke(tableLayout, 1, BLACK_COLOR, WHITE_COLOR);

        imgLogo = rootView.findViewById(R.id.forgot_password_logo_image);
        imgLogo.setImageDrawable(scaleLogoImage(logoImage, context));

        TextView subtitle = rootView.findViewById(R.id.forgot_password_subtitle);
        subtitle.setText(forgotPasswordModel.getTextForIdentifier("forgot_password.subtitle"));
        subtitle.setTextColor(forgotPasswordModel.getColorForIdentifier("C3"));
        setCustomFontForView(context, subtitle);

        username = rootView.findViewById(R.id.username);
        setCustomFontForView(context, username);
        username.setHintTextColor(forgotPasswordModel.getColorForIdentifier("C3"));
        username.setTextColor(BLACK_COLOR);
        username.setHint(forgotPasswordModel.getTextForIdentifier("forgot_password.placeholder"));
        // This watcher uses resetPasswordButton, which is only looked up further down. The watcher
        // is safe to run only because no text is set on the field during initViews.
        username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() > 0){
                    resetPasswordButton.setEnabled(true);
                    resetPasswordButton.setTextColor(forgotPasswordModel.getColorForIdentifier("C6"));
                    setGradientColorsWithShadow(resetPasswordButton,
                            forgotPasswordModel.getColorForIdentifier("C1"),
                            forgotPasswordModel.getColorForIdentifier("C1"));
                }
                else{
                    resetPasswordButton.setEnabled(false);
                    resetPasswordButton.setTextColor(adjustAlpha(forgotPasswordModel.getColorForIdentifier("C6"), disableTransparency));
                    setGradientColorsWithShadow(resetPasswordButton, adjustAlpha(forgotPasswordModel.getColorForIdentifier("C1"), disableTransparency), adjustAlpha(forgotPasswordModel.getColorForIdentifier("C1"), disableTransparency));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        setCursorColor(username, forgotPasswordModel.getColorForIdentifier("C8"));

        resetPasswordButton = rootView.findViewById(R.id.forgot_password_btn);
        // The button starts disabled and dimmed because the field starts empty. It stays that way
        // until the watcher sees at least one character.
        resetPasswordButton.setEnabled(false);
        setCustomFontForView(context, resetPasswordButton);
        // 0.5f here is the same value as disableTransparency. It is written as a literal, so
        // changing the field does not change this initial dimming.
        setGradientColorsWithShadow(resetPasswordButton,
                adjustAlpha(forgotPasswordModel.getColorForIdentifier("C1"), 0.5f),
                adjustAlpha(forgotPasswordModel.getColorForIdentifier("C1"), 0.5f));
        resetPasswordButton.setText(forgotPasswordModel.getTextForIdentifier("forgot_password.reset_button"));
        resetPasswordButton.setTextColor(adjustAlpha(forgotPasswordModel.getColorForIdentifier("C6"), disableTransparency));
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            private long mLastClickTime = 0;
            @Override
            public void onClick(View v) {
                // Taps that come less than 2000 ms after the last accepted tap are ignored. For
                // example, taps at 10,000 ms and 11,500 ms send only one request, while a third
                // tap at 12,100 ms is accepted. mLastClickTime starts at 0, so the first tap
                // passes unless the device booted under two seconds ago.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // The Locale.ENGLISH lowercasing keeps the result independent of the device
                // language.
                forgotPasswordModel.resetPassword(username.getText().toString().toLowerCase(Locale.ENGLISH).trim());
            }
        });

        TextView back = rootView.findViewById(R.id.forgot_password_back);
        back.setTextColor(forgotPasswordModel.getColorForIdentifier("C3"));
        setCustomFontForView(context, back);
        String backString = forgotPasswordModel.getTextForIdentifier("forgot_password.back_text");
        SpannableString backToLoginString = new SpannableString(backString);
        // The underline spans the whole back string, from index 0 to its full length.
        backToLoginString.setSpan(new UnderlineSpan(), 0, backString.length(), 0);
        back.setText(backToLoginString);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPasswordModel.backToLogin();
            }
        });
    }

    @Override
    public SayUIInterface getModel() {
        return forgotPasswordModel;
    }
}
