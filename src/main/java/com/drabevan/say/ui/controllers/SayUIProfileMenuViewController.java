/*
 * Builds a profile menu page: a full-screen RelativeLayout filled from a layout resource, a
 * ListView backed by an adapter over the model's menu items, and a title bar on top. The adapter
 * receives both the model and this controller, so menu handling can reach either one. Colors come
 * from the model by identifier, so the constructor sets the model before initViews.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.adapters.SayUIProfileMenuAdapter;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.interfaces.SayUIProfileMenuInterface;

public class SayUIProfileMenuViewController extends SayUIViewController {
    private ListView menuListView;
    /**
     * Public, so other code can reach the adapter that initViews creates.
     */
    public SayUIProfileMenuAdapter menuAdapter;
    public SayUIProfileMenuInterface profileModel;
    private View menuListContainer;

    public SayUIProfileMenuViewController(Context context, SayUIProfileMenuInterface profileMenuModel) {
        super(context);
        this.profileModel = profileMenuModel;
        this.initViews(context, null);
    }

    private void initViews(Context context, AttributeSet attrs) {
        this.rootView = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        this.rootView.setLayoutParams(layoutParams);
        this.rootView.setBackgroundColor(this.profileModel.getColorForIdentifier("C5"));


        // Inflating with rootView as the parent attaches the views, which is what lets the lookups
        // below on rootView succeed.
        LayoutInflater.from(context).inflate(R.layout.say_ui_profile_menu, this.rootView);

        this.menuListContainer = this.rootView.findViewById(R.id.profile_menulist_container);
        this.menuListView= this.rootView.findViewById(R.id.profile_menu_list);
        this.menuListView.setDivider(new ColorDrawable(this.profileModel.getColorForIdentifier("C6")));
        // Converting 1 dp to pixels keeps the divider the same physical thickness across screen
        // densities.
        int dividerSize = getDpInPx(context, 1);
        // Must follow setDivider, because setDivider resets the height to the drawable's intrinsic
        // height, and a ColorDrawable has none.
        this.menuListView.setDividerHeight(dividerSize);
        this.menuAdapter = new SayUIProfileMenuAdapter(context, this.profileModel.getMenuItemList(), this.profileModel, this) ;
        this.menuListView.setAdapter(this.menuAdapter);

        LinearLayout toolbarContainer = this.rootView.findViewById(R.id.top_toolbar_container);
        // The title bar is added into the inflated container after the list is set up, with null
        // for both optional arguments.
        toolbarContainer.addView(getTopTitleBar(context, null, null));
    }

    @Override
    public SayUIInterface getModel() {
        return this.profileModel;
    }

}
