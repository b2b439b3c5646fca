/*
 * Builds a full-screen notification page from a notification model. It inflates a layout into a
 * new RelativeLayout root, then adds a title bar, an HTML body and a button that hands control
 * back to the model's invokeSurvey. Every color and the button label are read from the model by
 * identifier, so the model must be set before initViews runs, and the constructor does that.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.drabevan.say.ui.R;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.interfaces.SayUINotificationInterface;

public class SayUINotificationViewController extends SayUIViewController {

    /**
     * Assigned before initViews in the constructor, because initViews reads every color, text and
     * flag from it.
     */
    public SayUINotificationInterface notificationModel;

    public SayUINotificationViewController(Context context, SayUINotificationInterface notificationViewModel) {
        super(context);
        this.notificationModel = notificationViewModel;
        // attrs is passed as null, and initViews never reads it.
        this.initViews(context, null);
    }

    private void initViews(Context context, AttributeSet attrs) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Replaces the inherited rootView with a RelativeLayout that fills its parent, so callers
        // of the base class see this tree.
        rootView = new RelativeLayout(context);
        this.rootView.setLayoutParams(layoutParams);
        this.rootView.setBackgroundColor(notificationModel.getColorForIdentifier("C5"));

        // Inflating with rootView as the parent attaches the layout's views to it, which is why
        // the findViewById calls below, made on rootView, can resolve them.
        LayoutInflater.from(context).inflate(R.layout.say_ui_notification_view, this.rootView);

        LinearLayout toolbarContainer = this.rootView.findViewById(R.id.top_toolbar_container);
        toolbarContainer.addView(getTopTitleBar(context, null, null));

        TextView body = this.rootView.findViewById(R.id.notification_body);
        // The body goes through setTextViewHTML with the "C4" color, and the plain text color is
        // then set separately from "C3".
        setTextViewHTML(body, this.notificationModel.getBody(), this.notificationModel.getColorForIdentifier("C4"));
        body.setTextColor(this.notificationModel.getColorForIdentifier("C3"));

        MaterialButton surveyButton = this.rootView.findViewById(R.id.survey_button);
        surveyButton.setText(notificationModel.getStyleString("sayui-open-activity-txt", "Open activity"));
        surveyButton.setTextColor(notificationModel.getColorForIdentifier("C8"));
        surveyButton.setStrokeColor(ColorStateList.valueOf(notificationModel.getColorForIdentifier("C8")));
        surveyButton.setRippleColor(ColorStateList.valueOf(notificationModel.getColorForIdentifier("C8")));
        // The controller keeps no survey state; a click only delegates to the model.
        surveyButton.setOnClickListener(v -> {
            notificationModel.invokeSurvey();
        });

        // GONE also removes the button's space from the layout. Availability is checked only once
        // here, at construction, so later changes in the model are not shown.
        if (!notificationModel.isSurveyAvailable())
            surveyButton.setVisibility(View.GONE);

    }

    @Override
    public SayUIInterface getModel() {
        return this.notificationModel;
    }

}
