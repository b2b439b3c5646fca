/*
 * Stacks three full-width children from top to bottom: a title TextView, an ImageView and a
 * subtitle TextView. The image and the subtitle start hidden. setImageDrawable shows or hides the
 * image, and callers reach the text views through the getters to set their text and visibility.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * this is the view that we put on top of the menu list when the title is set to be inline
 * 
 */
public class InlineTitleView extends LinearLayout {

	private TextView textView;
	private ImageView imageView;
	private TextView subtitleView;
	
	public InlineTitleView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);

		LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		this.textView = new TextView(context);
		lp.gravity = Gravity.FILL;
		this.addView(this.textView, lp);
		
		this.imageView = new ImageView(context);
		// Each child gets its own LayoutParams object instead of sharing one.
		lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.FILL;
		this.addView(this.imageView, lp);
		this.imageView.setVisibility(View.GONE);

		this.subtitleView = new TextView(context);
		lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.FILL;
		this.addView(this.subtitleView, lp);
		this.subtitleView.setVisibility(View.GONE);
	}
	
	public void setImageDrawable(Drawable drawable) {
		// A null drawable hides the image and clears it, so the image takes no space.
		if (drawable == null) {
			this.imageView.setVisibility(View.GONE);
			this.imageView.setImageDrawable(null);
			return;
		}
		// Adjusting the bounds keeps the drawable's aspect ratio as it scales to the full width.
		this.imageView.setAdjustViewBounds(true);
		this.imageView.setVisibility(View.VISIBLE);
		this.imageView.setImageDrawable(drawable);
	}
	
	public ImageView getImageView() {
		return this.imageView;
	}
	
	public TextView getSubtitle() {
		return this.subtitleView;
	}
	
	public TextView getTextView() {
		return this.textView;
	}
}
