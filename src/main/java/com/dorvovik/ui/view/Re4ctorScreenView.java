/*
 * LinearLayout subclass that adds only a context constructor, which passes the context to the base
 * class.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class Re4ctorScreenView extends LinearLayout{
	
	private View titleView;
	private View contentView;
	
	public Re4ctorScreenView(Context context) {
		super(context);
	}
	
	

}
