/*
 * Builds the settings menu screen from a layout resource inflated into a full-size relative
 * layout, with a list and a top title bar. The model supplies colors by identifier and the menu
 * item list. The list adapter is given both the model and this controller.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.adapters.SayUISettingsMenuAdapter;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.interfaces.SayUISettingsMenuInterface;

public class SayUISettingsMenuViewController extends SayUIViewController {

    /**
     * Public so other code can reach the adapter; it is created once in initViews.
     */
    public SayUISettingsMenuAdapter menuAdapter;
    private SayUISettingsMenuInterface settingsMenuModel;

    public SayUISettingsMenuViewController(Context context, SayUISettingsMenuInterface settingsMenuModel) {
        super(context);
        this.settingsMenuModel = settingsMenuModel;
        initViews(context, null);
    }

    private void initViews(Context context, AttributeSet attrs) {
        this.rootView = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(layoutParams);
        rootView.setBackgroundColor(settingsMenuModel.getColorForIdentifier("C5"));
        LayoutInflater inflator = LayoutInflater.from(context);
        inflator.inflate(R.layout.say_ui_settings_menu, rootView);

        rootView.findViewById(R.id.settingsMenuListContainer);
        ListView settingsMenuList = rootView.findViewById(R.id.settingsMenuList);

        settingsMenuList.setDivider(new ColorDrawable(settingsMenuModel.getColorForIdentifier("C6")));
        // The divider is 1 dp converted to pixels and is drawn in the model's divider color.
        settingsMenuList.setDividerHeight(getDpInPx(context, 1));

        // Besides the model and its item list, the adapter also receives this controller.
        menuAdapter = new SayUISettingsMenuAdapter(context, settingsMenuModel.getMenuItemList(), settingsMenuModel, this);

        settingsMenuList.setAdapter(menuAdapter);

        LinearLayout toolbarLinearLayout = rootView.findViewById(R.id.top_toolbar_container);
        // The title bar is built with null for both of its extra arguments and added to the
        // toolbar container from the layout.
        toolbarLinearLayout.addView(getTopTitleBar(context, null, null));
        
    }

    @Override
    public SayUIInterface getModel() {
        return this.settingsMenuModel;
    }
}
