/*
 * Builds the contact menu screen as a full-screen RelativeLayout coloured from the model, fills it
 * with the FAQ menu layout and a list whose adapter is fed the model's menu items, then lays a top
 * title bar over it. The adapter receives both the model and this controller, and getModel hands
 * the same model back to the shared view-controller code.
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
import com.drabevan.say.ui.panel.adapters.SayUIPanelContactMenuAdapter;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelContactMenuInterface;

public class SayUIPanelContactMenuViewController extends SayUIViewController {
	
	private View menuListContainer;
	/**
	 * Created once in initViews with the model's item list as it was at construction time.
	 */
	public SayUIPanelContactMenuAdapter menuAdapter;
	private ListView menuListView;
	public SayUIPanelContactMenuInterface contactMenuModel;
	
	public SayUIPanelContactMenuViewController(Context context, SayUIPanelContactMenuInterface contactMenuModel) {
		super(context);
		this.contactMenuModel = contactMenuModel;
		// Builds the root view and its contents
		initViews(context,null);
	}

	private void initViews(Context context, AttributeSet attrs) {
		rootView = new RelativeLayout(context);
		RelativeLayout.LayoutParams pageViewParams = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		rootView.setLayoutParams(pageViewParams);
		// Colours are looked up by identifier; C5 is the background colour here as in the other
		// panel screens.
		rootView.setBackgroundColor(contactMenuModel.getColorForIdentifier("C5"));
		// Inflates the menu layout into the root view
		LayoutInflater.from(context).inflate(R.layout.say_ui_panel_faq_menu, (RelativeLayout) rootView);
		// The FAQ menu layout and its ids are reused for this screen, so edits to that layout or
		// its ids change the contact menu too.
		menuListContainer = rootView.findViewById(R.id.panelFaqMenuListContainer);
		menuListView = (ListView) rootView.findViewById(R.id.panelFaqMenuList);
		menuAdapter = new SayUIPanelContactMenuAdapter(context, contactMenuModel.getMenuItemList(), contactMenuModel, this);
		menuListView.setAdapter(menuAdapter);
		// Adds the top title bar to the top of the menu view
		rootView.addView(getTopTitleBar(context, null, null));
	}

	@Override
	public SayUIInterface getModel() {
		return contactMenuModel;
	}

}
