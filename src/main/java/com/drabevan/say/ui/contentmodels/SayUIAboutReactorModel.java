package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;

import com.drabevan.say.ui.interfaces.SayUIAboutInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.ImageItem;
import com.dorvovik.util.CustomTabsHelper;

/**
 * Model behind the "about" form: title, logo and the terms-and-privacy link. The factory sets
 * contentObject and reactorSection after construction, so the constructor only keeps the form.
 */
public class SayUIAboutReactorModel extends SayUIReactorModel implements SayUIAboutInterface, SayUIReactorInterface {

	public Form form;

	public SayUIAboutReactorModel(Form formObject){
		form = formObject;
	}

	public String getModelObjectId() {
		return contentObject.objectId;
	}

	/**
	 * Returns the bitmap of the first form item that resolves to an ImageItem, or null when the
	 * form holds no image item.
	 */
	public Bitmap getLogo(Context context){
		Bitmap logo = null;
		for (int i = 0; i < form.formItems.length; i++){
			FormItem fi = form.formItems[i];
			ContentObject object = reactorSection.getObject(fi.objectId);
			if (object instanceof ImageItem){
				ImageItem ii = (ImageItem) object;
				logo = reactorSection.getBitmapImage(ii.itemImage);
				break;
			}
		}
		return logo;
	}

	public String getTitleText(Context context) {
		if (form instanceof DisplayableObject){
			// An empty or missing title falls back to the form's "top-title" property.
			if (form.objectTitle==null || form.objectTitle.equals("")){
				return reactorSection.getCompiledText(form.getProperty("top-title")).toString();
			} else {
				return reactorSection.getCompiledText(((DisplayableObject)form).objectTitle).toString();
			}
		} else {
			return "";
		}
	}

	/**
	 * Opens the page behind the "about.link_privacy_policy" item (its select_cmd target) in a
	 * Custom Tab; the argument is the toolbar colour of the tab.
	 */
	@Override
	public void openTermsAndPrivacy(int toolbarColor) {
		String url = reactorSection.getCompiledText(findTargetFromId("about.link_privacy_policy")).toString();
		Context context = getRootActivity();
		CustomTabsHelper.launchCustomTabsUrl(context, CustomTabsHelper.getPackageNameToUse(context), url, toolbarColor);
	}
}
