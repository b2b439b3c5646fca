/*
 * Builds a language picker screen. It creates a RelativeLayout root that fills its parent and
 * takes the model's "C5" background, then inflates a list layout into it and binds the list to a
 * language adapter built from the model's item list. A top title bar with the "ok_cmd" command,
 * wired to the model's OK listener, is handed to the model and placed in the toolbar container.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.adapters.SayUILanguageAdapter;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.interfaces.SayUILanguageInterface;
import com.drabevan.say.ui.items.SayUITopTitlebar;

public class SayUILanguageViewController extends SayUIViewController {

    /**
     * Public and also serves as the controller's model through getModel.
     */
    public SayUILanguageInterface languageModel;
    private ListView choiceListView;
    private SayUILanguageAdapter languageAdapter;

    public SayUILanguageViewController(Context context, SayUILanguageInterface language_model) {
        super(context);
        languageModel = language_model;
        // Runs after languageModel is assigned, because initViews reads its colors, items and
        // listeners.
        initViews(context, null);
    }

    private void initViews(Context context, AttributeSet attr) {
        // Unlike other controllers that set rootView in their constructor, this one creates it
        // here, before inflating into it.
        rootView = new RelativeLayout(context);
        RelativeLayout.LayoutParams paramsRoot = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT
        );
        rootView.setLayoutParams(paramsRoot);
        rootView.setBackgroundColor(languageModel.getColorForIdentifier("C5"));

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.say_ui_language_layout, rootView);

        choiceListView = rootView.findViewById(R.id.language_list);
        languageAdapter = new SayUILanguageAdapter(
                context,
                languageModel.getItemList(),
                languageModel,
                this
        );
        choiceListView.setAdapter(languageAdapter);

        SayUITopTitlebar topTitleBar = getTopTitleBar(context, "ok_cmd",
                languageModel.getOkButtonListener());
        topTitleBar.setCustomButtonVisibility(false);
        // The model is given the same title bar instance that is added to the toolbar container on
        // the next line.
        languageModel.setTopTitleBar(topTitleBar);
        ((LinearLayout)rootView.findViewById(R.id.top_toolbar_container)).addView(topTitleBar);

    }

    @Override
    public SayUIInterface getModel() {
        return languageModel;
    }
}
