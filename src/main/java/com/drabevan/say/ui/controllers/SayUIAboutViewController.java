/*
 * Builds the about screen. It inflates a layout into a full-size RelativeLayout, colours and fills
 * the title, privacy link and body text from the model's identifier lookups, and adds the top
 * title bar. It also shows version, branch and build number when the app's manifest metadata
 * enables SHOW_BUILD. The logo is taken from the model and falls back to the drawable given to the
 * constructor.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.interfaces.SayUIAboutInterface;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.dorvovik.Console;

public class SayUIAboutViewController extends SayUIViewController {
	
	// reference to View model
	public SayUIAboutInterface aboutModel;
	/**
	 * Fallback logo, used only when the model returns no bitmap.
	 */
	private final Drawable logoImage;
	/**
	 * Kept so that updateAboutLogo can load the model's logo after construction.
	 */
	private final Context aboutContext;

	public SayUIAboutViewController(Context context, SayUIAboutInterface model, Drawable logoImage) {
		super(context);
		aboutModel = model;
		this.logoImage = logoImage;
		aboutContext = context;
		// Must run after the fields are set, because it reads aboutModel and, through
		// updateAboutLogo, also logoImage and aboutContext.
		initViews(context, null);
	}
	
	private void initViews(Context context, AttributeSet attrs) {
		
		rootView = new RelativeLayout(context);
		RelativeLayout.LayoutParams rootparams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rootView.setLayoutParams(rootparams);
		rootView.setBackgroundColor(aboutModel.getColorForIdentifier("C5"));
	
		LayoutInflater inflater = LayoutInflater.from(context);
		
		// Inflating into rootView is what lets the findViewById calls below, including the one in
		// updateAboutLogo, find the layout's views.
		inflater.inflate(R.layout.say_ui_about_layout, rootView);
		
		updateAboutLogo();
		
		
		TextView tv = (TextView) rootView.findViewById(R.id.about_screen_title);
		tv.setTextColor(aboutModel.getColorForIdentifier("C3"));
		setCustomFontForView(context, tv);
		tv.setText(aboutModel.getTextForIdentifier("about.s1"));

		tv = (TextView) rootView.findViewById(R.id.about_terms_and_privacy);
		tv.setTextColor(aboutModel.getColorForIdentifier("C4"));
		setCustomFontForView(context, tv);
		String linkText = aboutModel.getTextForIdentifier("about.link_privacy_policy");
		tv.setText(linkText);
		
		// A tap hands colour C6 to the model, which opens the terms and privacy page.
		tv.setOnClickListener(view -> aboutModel.openTermsAndPrivacy(aboutModel.getColorForIdentifier("C6")));
		
		// Empty link text hides the view, so the listener set above cannot be reached.
		if(linkText.equals("")){
			tv.setVisibility(TextView.GONE);
		} else {
			tv.setVisibility(TextView.VISIBLE);
		}
		
		tv = (TextView) rootView.findViewById(R.id.about_screen_text);
	
		tv.setTextColor(aboutModel.getColorForIdentifier("C3"));
		setCustomFontForView(context, tv);
		tv.setText(aboutModel.getTextForIdentifier("about.s5"));
		
	
		LinearLayout topLayout = (LinearLayout) rootView.findViewById(R.id.top_toolbar_container);
		topLayout.addView(getTopTitleBar(context, null, null));
	
		// show version, branch and build number if the SHOW_BUILD meta-data flag is on
		try {
			PackageManager packageManager = context.getPackageManager();
			// GET_META_DATA is required for metaData to be filled. If the app declares no
			// meta-data the bundle is null, and the resulting exception is caught below like any
			// lookup failure.
			ApplicationInfo applicationinfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = applicationinfo.metaData;
			
			if (bundle.getBoolean("SHOW_BUILD", false)){
				String version = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
				// Missing keys show "N/A" for the branch and "0" for the build number.
				String branch  = bundle.getString("UI_BRANCH", "N/A");
				String buildNum= bundle.getString("UI_BUILD_NUMBER", "0");
				showBuild(version, branch, buildNum, context, (RelativeLayout) rootView);
				Console.println("YAY");
			}
		} catch (Exception e){
			// Any failure here only skips the build line, and the rest of the screen is already
			// built.
			Console.println("NAY");
			//eat this we get here if we can't retrieve the meta data for the build
		}
	}
	
	/**
	 * Asks the model again on each call, so calling this later refreshes the logo in place.
	 */
	public void updateAboutLogo(){
		Bitmap bm = aboutModel.getLogo(aboutContext);
		ImageView iv = (ImageView) rootView.findViewById(R.id.about_screen_logo);
		if (bm != null){
			iv.setImageBitmap(bm);
		} else {
			iv.setImageDrawable(scaleLogoImage(logoImage, aboutContext));
		}
	}
	
	
	@Override
	public SayUIInterface getModel() {
		return aboutModel;
	}
	
}
