/*
 * Builds a poll graph menu as a full-screen RelativeLayout coloured from the model, inflates the
 * poll graph menu layout and binds its list to an adapter built from the model's menu items. No
 * title bar is added here, and the list is exposed through getChoiceListView for callers that need
 * it.
 */
package com.drabevan.say.ui.panel.controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIViewController;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.panel.adapters.SayUIPanelPollGraphMenuAdapter;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelPollGraphMenuInterface;

public class SayUIPanelPollGraphMenuViewController extends SayUIViewController {
	
	public SayUIPanelPollGraphMenuInterface pollgraphModel;
	
	private SayUIPanelPollGraphMenuAdapter pollgraphAdapter;
	private ListView choiceListView;
	
	public SayUIPanelPollGraphMenuViewController(Context context, SayUIPanelPollGraphMenuInterface pollgraphModel) {
		super(context);
		this.pollgraphModel = pollgraphModel;
		initViews(context,null);
	}
	
	public SayUIPanelPollGraphMenuViewController(Context context) {
		super(context);
		initViews(context,null);
	}
	
	private void initViews(Context context, AttributeSet attrs) {
		rootView = new RelativeLayout(context);
		RelativeLayout.LayoutParams pageViewParams = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		rootView.setLayoutParams(pageViewParams);
		// The model is read immediately, so a model must be set before initViews runs.
		rootView.setBackgroundColor(pollgraphModel.getColorForIdentifier("C5"));
		LayoutInflater.from(context).inflate(R.layout.say_ui_panel_pollgraph_menu, (RelativeLayout) rootView);
		choiceListView = (ListView) rootView.findViewById(R.id.pollgraph_menu_list);
		// The true argument is passed through to the model as it stands; the adapter also receives
		// this controller.
		pollgraphAdapter = new SayUIPanelPollGraphMenuAdapter(context, pollgraphModel.getMenuItemList(true), pollgraphModel, this);
		choiceListView.setAdapter(pollgraphAdapter);
	}
	
	/**
	 * Returns the list found in initViews, which both constructors call, so it is set once
	 * construction finishes and the layout holds the id.
	 */
	public ListView getChoiceListView() {
		return choiceListView;
	}
	
	@Override
	public SayUIInterface getModel() {
		return pollgraphModel;
	}

}
