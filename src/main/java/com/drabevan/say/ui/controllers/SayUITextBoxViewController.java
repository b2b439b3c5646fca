/*
 * Displays a static text screen as a full-size RelativeLayout with a C5 background. It holds one
 * question-styled text view showing the model's text in colour C2. It does not use a navigation
 * container and does not handle answers.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.interfaces.SayUITextBoxInterface;

public class SayUITextBoxViewController extends SayUIViewController {
    private SayUITextBoxInterface textBoxModel;

    public SayUITextBoxViewController(Context context, SayUITextBoxInterface mdl) {
        super(context);
        textBoxModel = mdl;
        initViews(context,null);
    }

    private void initViews(Context context, AttributeSet attrs) {
        // load main layout
        rootView = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(layoutParams);
        rootView.setBackgroundColor(textBoxModel.getColorForIdentifier("C5"));

        // The same 20 dp padding is applied on all four sides, unlike the slider screen, which
        // adds padding to the existing values.
        int defaultPadding = getDpInPx(context, 20);
        TextView tv_question = getQuestionTextView(context, textBoxModel.getText(), textBoxModel.getColorForIdentifier("C2"));
        tv_question.setPadding(
                defaultPadding,
                defaultPadding,
                defaultPadding,
                defaultPadding
        );
        rootView.addView(tv_question);
    }

    @Override
    public SayUIInterface getModel(){
        return textBoxModel;
    }
}
