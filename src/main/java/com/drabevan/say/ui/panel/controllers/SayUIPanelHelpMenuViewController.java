/*
 * Builds the help menu screen as a full-screen RelativeLayout coloured from the model, inflates
 * the help menu layout into it, binds a list adapter to the model's menu items and adds a top
 * title bar last. The adapter holds both the model and this controller, and getModel returns the
 * model to the shared view-controller code.
 */
package com.drabevan.say.ui.panel.controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIViewController;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.panel.adapters.SayUIPanelHelpMenuAdapter;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelHelpMenuInterface;

public class SayUIPanelHelpMenuViewController extends SayUIViewController {
	
	private View menuListContainer;
	/**
	 * Created once in initViews from the model's item list as it was at construction time.
	 */
	public SayUIPanelHelpMenuAdapter menuAdapter;
	private ListView menuListView;
	public SayUIPanelHelpMenuInterface helpMenuModel;
	
	public SayUIPanelHelpMenuViewController(Context context, SayUIPanelHelpMenuInterface helpMenuModel) {
		super(context);
		this.helpMenuModel = helpMenuModel;
		// Builds the root view and its contents
		initViews(context,null);
	}

	private void initViews(Context context, AttributeSet attrs) {
		rootView = new RelativeLayout(context);
		RelativeLayout.LayoutParams pageViewParams = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		rootView.setLayoutParams(pageViewParams);
		rootView.setBackgroundColor(helpMenuModel.getColorForIdentifier("C5"));
		// Inflates the menu layout into the root view
		LayoutInflater.from(context).inflate(R.layout.say_ui_panel_help_menu, (RelativeLayout) rootView);
		menuListContainer = rootView.findViewById(R.id.panelHelpMenuListContainer);
		// The list id must exist in say_ui_panel_help_menu; the cast and setAdapter call below
		// depend on it.
		menuListView = (ListView) rootView.findViewById(R.id.panelHelpMenuList);
		menuAdapter = new SayUIPanelHelpMenuAdapter(context, helpMenuModel.getMenuItemList(), helpMenuModel, this);
		menuListView.setAdapter(menuAdapter);
		// Adds the top title bar to the top of the menu view
		rootView.addView(getTopTitleBar(context, null, null));
	}

	@Override
	public SayUIInterface getModel() {
		return helpMenuModel;
	}

}
