/*
 * Builds a full-screen RelativeLayout with the model's background colour and inflates the form
 * layout into it. The model then supplies the item views, which are given this controller and
 * appended in order to the text container, and a top title bar is added to the toolbar container.
 * getModel returns the stored model.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.interfaces.SayUIFormInterface;
import com.drabevan.say.ui.interfaces.SayUIInterface;

import java.util.Vector;

public class SayUIFormViewController extends SayUIViewController {
    public SayUIFormInterface privacyModel;

    public SayUIFormViewController(Context context, SayUIFormInterface model) {
        super(context);
        privacyModel = model;
        initViews(context, null);
    }

    private void initViews(Context context, AttributeSet attrs) {
        rootView = new RelativeLayout(context);
        rootView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        rootView.setBackgroundColor(privacyModel.getColorForIdentifier("C5"));

        LayoutInflater.from(context).inflate(R.layout.say_ui_form_layout, rootView);

        LinearLayout textLayout = rootView.findViewById(R.id.panel_privacy_text_container);
        // The views are added in the order the Vector holds them, and an empty Vector leaves the
        // container with only its inflated contents.
        Vector<View> views = privacyModel.getItems(context, this);
        for (int i = 0; i < views.size(); i++) {
            textLayout.addView(views.get(i));
        }

        LinearLayout topToolbarContainer = rootView.findViewById(R.id.top_toolbar_container);
        View topTitleBar = getTopTitleBar(context, null, null);
        topToolbarContainer.addView(topTitleBar);
    }


    @Override
    public SayUIInterface getModel() {
        return privacyModel;
    }
}
