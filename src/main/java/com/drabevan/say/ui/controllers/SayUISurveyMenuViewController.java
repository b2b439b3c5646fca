/*
 * Shows a survey menu screen by inflating the menu layout into the navigation container. The list
 * is filled from the model's menu items through an adapter that is also given this controller. The
 * list background uses colour C5 and the one-pixel dividers use C6. The Next button is hidden once
 * the views are built.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.adapters.SayUISurveyMenuAdapter;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.interfaces.SayUISurveyMenuInterface;

public class SayUISurveyMenuViewController extends SayUIViewController {

    public SayUISurveyMenuInterface menuModel;
    public SayUISurveyMenuAdapter menuAdapter;
    private ListView menuListView;

    public SayUISurveyMenuViewController(Context context, SayUISurveyMenuInterface mdl) {
        super(context);
        menuModel = mdl;
        initViews(context,null);
    }

    private void initViews(Context context, AttributeSet attrs) {
        // load main layout
        rootView = getNavigationContainer(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.say_ui_survey_menu_layout, null);

        ViewGroup container = (ViewGroup) rootView.findViewById(R.id.navigation_container_view);
        container.addView(view);

        menuListView = (ListView)rootView.findViewById(R.id.surveyMenuList);
        // The adapter gets the model and this controller as well as the items, so it can read
        // model data and call back into the screen.
        menuAdapter = new SayUISurveyMenuAdapter(context,menuModel.getMenuItemList(),menuModel,this);
        menuListView.setAdapter(menuAdapter);
        menuListView.setBackgroundColor(menuModel.getColorForIdentifier("C5"));
        menuListView.setDivider(new ColorDrawable(menuModel.getColorForIdentifier("C6")));
        menuListView.setDividerHeight(1);

        validateAnswer();
    }

    /**
     * Always returns true after hiding the floating Next button. It is called once at the end of
     * initViews, so the button is already hidden when the screen first shows.
     */
    public boolean validateAnswer() {
        // "Next" button is never shown on the menu screen
        navigationContainer.getFabNextButton().hide();
        return true;
    }
    @Override
    public SayUIInterface getModel(){
        return menuModel;
    }
}
