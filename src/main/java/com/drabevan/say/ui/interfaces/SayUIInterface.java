/*
 * Base UI source contract: style lookups by key, images by id or name, text compilation and HTML
 * conversion, navigation flags, and activity results routed to listeners.
 */
package com.drabevan.say.ui.interfaces;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.drabevan.say.ui.items.SayUIActionButton;
import com.dorvovik.content.ContentObject;
import com.dorvovik.survey.SurveyInstance;

public interface SayUIInterface {

	/**
	 * Returns an int; SayUIActivityResultListener declares the matching onActivityResult callback.
	 */
	int startActivityWithListener(Intent intent, SayUIActivityResultListener listener);
	void onActivityResult(int requestCode, int resultCode, Intent data);

	int getNextButtonOptions();

	/**
	 * Colors are looked up by short identifiers; SurveyItemSetupHelper asks for C3, C4 and C5.
	 */
	int getColorForIdentifier(String ident);
	/**
	 * SurveyItemSetupHelper passes English fallback texts as defValue, for example "Downloading".
	 */
	String getStyleString(String key, String defValue);
	String getStyleValue(java.lang.String key);
	boolean getStyleFlag(String key, boolean defValue);

	Drawable getResourceImageFromId(String image_id);

	SayUIActionButton getActionButton();

	Drawable getDrawable(String imageName);
	String getTextForIdentifier(String ident);
	String getToolbarText(String text);
	CharSequence getHtmlText(String text);
	public SurveyInstance getSurveyInstance();

	public ContentObject getContentObject();

	public Activity getRootActivity();

	public Application getCurrentApplication();

	 /**
	  * SurveyItemSetupHelper compiles survey names, folder names and descriptions through this
	  * before display.
	  */
	 CharSequence getCompiledText(String original_text);

	public boolean isBackButtonDisabled();

	public boolean isOptionButtonDisabled();

    void resetActivityToInitialRequestedOrientation();

    boolean isAutoAdvance();

	void topTitleButtonClicked();

	void openUrl(String urlString);
}
