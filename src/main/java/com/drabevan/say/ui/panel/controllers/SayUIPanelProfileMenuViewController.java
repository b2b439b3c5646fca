/*
 * Builds the profile menu screen: a full-screen RelativeLayout coloured from the model, the
 * inflated profile menu layout with a list bound to the model's items, and a top title bar whose
 * custom button toggles the adapter between edit and save states. Each press flips the adapter
 * state and the button icon, reloading the item list when entering SAVE. When the press returns to
 * EDIT the editProfile target is invoked. profileUpdated lets outside code refresh the list from
 * any thread.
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
import com.drabevan.say.ui.items.SayUITopTitlebar;
import com.drabevan.say.ui.panel.adapters.SayUIPanelProfileMenuAdapter;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelProfileMenuInterface;

public class SayUIPanelProfileMenuViewController extends SayUIViewController {
	
	private View menuListContainer;
	public SayUIPanelProfileMenuAdapter menuAdapter;
	private ListView menuListView;
	private SayUITopTitlebar topTitleBar;
	public SayUIPanelProfileMenuInterface profileModel;
	/**
	 * Kept so the click listener can load icon drawables after construction.
	 */
	private Context currentContext;
	
	public SayUIPanelProfileMenuViewController(Context context, SayUIPanelProfileMenuInterface profileModel) {
		super(context);
		this.profileModel = profileModel;
		currentContext = context;
		// Builds the root view and its contents
		initViews(context,null);
	}

	private void initViews(Context context, AttributeSet attrs) {
		rootView = new RelativeLayout(context);
		RelativeLayout.LayoutParams pageViewParams = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		rootView.setLayoutParams(pageViewParams);
		rootView.setBackgroundColor(profileModel.getColorForIdentifier("C5"));
		// Inflates the menu layout into the root view
		LayoutInflater.from(context).inflate(R.layout.say_ui_panel_profile_menu, (RelativeLayout) rootView);
		menuListContainer = rootView.findViewById(R.id.profile_menulist_container);
		menuListView = (ListView) rootView.findViewById(R.id.profile_menu_list);
		menuAdapter = new SayUIPanelProfileMenuAdapter(context, profileModel.getMenuItemList(), profileModel, this);
		menuListView.setAdapter(menuAdapter);
		// The title bar is created with ok_cmd and the edit listener, and its icon starts as the
		// edit drawable.
		topTitleBar = getTopTitleBar(context, "ok_cmd", onTopTitleBarEditButtonClickListener);
		topTitleBar.setCustomButtonIcon(currentContext.getResources().getDrawable(R.drawable.edit));
		rootView.addView(topTitleBar);
	}
	
	/**
	 * Instance field initialisers run before the constructor body, so this listener already exists
	 * when initViews passes it to the title bar.
	 */
	private View.OnClickListener onTopTitleBarEditButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// onClick is delivered on the UI thread, where runOnUiThread runs the runnable at
			// once, so the state check below sees the already toggled state.
			profileModel.getRootActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// EDIT switches to SAVE with the check icon and reloads items from the model;
					// any other state returns to EDIT with the edit icon.
					if (menuAdapter.getCustomTextButtonState() == SayUIPanelProfileMenuAdapter.CustomTextButtonState.EDIT) {
						menuAdapter.setCustomTextButtonState(SayUIPanelProfileMenuAdapter.CustomTextButtonState.SAVE);
						topTitleBar.setCustomButtonIcon(currentContext.getResources().getDrawable(R.drawable.check));
						menuAdapter.updateItemList(profileModel.getMenuItemList());
					} else {
						menuAdapter.setCustomTextButtonState(SayUIPanelProfileMenuAdapter.CustomTextButtonState.EDIT);
						topTitleBar.setCustomButtonIcon(currentContext.getResources().getDrawable(R.drawable.edit));
					}
				}
			});
			// After the toggle, EDIT means this press left SAVE mode, so editProfile is invoked
			// only on that second press.
			if (menuAdapter.getCustomTextButtonState() == SayUIPanelProfileMenuAdapter.CustomTextButtonState.EDIT) {
				profileModel.getReactorSection().invokeTarget("editProfile");
			}
		}
	};
	
	/**
	 * Callable from any thread; the list refresh is posted to the UI thread of the model's root
	 * activity.
	 */
	public void profileUpdated() {
		profileModel.getRootActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				menuAdapter.updateItemList(profileModel.getMenuItemList());
			}
		});
	}

	@Override
	public SayUIInterface getModel() {
		return profileModel;
	}

}
