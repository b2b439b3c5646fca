/*
 * Tab host built in code: each constructor puts a TabWidget with id android.R.id.tabs and a
 * FrameLayout with id android.R.id.tabcontent into one RelativeLayout, adds that layout, then
 * calls setup(). setTabLayout adds RelativeLayout rules to the two shared params objects to place
 * the tabs above or below the content.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

public class Re4ctorTabHost extends TabHost {

	 RelativeLayout.LayoutParams TabParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	 RelativeLayout.LayoutParams TabContentParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

	 /**
	  * Field initializers run after the superclass constructor, so getContext() already returns
	  * the host's context here.
	  */
	 RelativeLayout TabLayout = new RelativeLayout(getContext());
	 FrameLayout contentFrame;
	 
	public Re4ctorTabHost(Context context) {
		// TabHost(Context) leaves the tab indicator layout unset, so a text tab could not be made.
		super(context, null);
		
		TabWidget tw = new TabWidget(getContext());
		tw.setId(android.R.id.tabs);
		TabLayout.addView(tw, TabParams);
		
		contentFrame = new FrameLayout(getContext());
		contentFrame.setId(android.R.id.tabcontent);
		
		TabLayout.addView(contentFrame, TabContentParams);
		
		addView(TabLayout, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// setup() must come after the addView calls, because it finds the tab widget and the
		// content frame by their ids and throws when they are missing.
		setup();
	}

	public Re4ctorTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
		TabWidget tw = new TabWidget(getContext());
		tw.setId(android.R.id.tabs);
		TabLayout.addView(tw, TabParams);
		
		contentFrame = new FrameLayout(getContext());
		contentFrame.setId(android.R.id.tabcontent);
		
		TabLayout.addView(contentFrame, TabContentParams);
		
		addView(TabLayout, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		setup();
	}

	public void setTabLayout(String tabLayout) {		
		// Rules are only added, never removed, so a later call with the other value keeps the
		// earlier rules; any value other than "top" or "bottom" changes nothing.
		if("top".equals(tabLayout)) {
			TabParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			TabContentParams.addRule(RelativeLayout.BELOW, android.R.id.tabs);
		} 
		else if("bottom".equals(tabLayout)) {
			TabParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			TabContentParams.addRule(RelativeLayout.ABOVE, android.R.id.tabs);
			TabContentParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}

	}
	

}
