/*
 * Shows either a bitmap or an indeterminate progress spinner, one child at a time, since each call
 * removes the current child before adding a new one. loadImage asks the section for the bitmap
 * under a key and shows it, or shows the spinner when none is returned.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dorvovik.ReactorSection;

public class Re4ctorImageView extends FrameLayout{
	
	public Re4ctorImageView(Context context) {
		super(context);
	}

	public void setImage(Bitmap image) {
		removeAllViews();
		
		ImageView iv = new ImageView(getContext());
		iv.setImageBitmap(image);
		addView(iv);
	}
	
	public void showLoadIndicator() {
		removeAllViews();
		
		ProgressBar pb = new ProgressBar(getContext());
		pb.setIndeterminate(true);
		pb.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		addView(pb);
	}

	public void loadImage(String sigKey, ReactorSection section) {	
		Bitmap bmp = section.getBitmapImage(sigKey);
		if(bmp!=null)
			setImage(bmp);
		else
			showLoadIndicator();
	}
	

}
