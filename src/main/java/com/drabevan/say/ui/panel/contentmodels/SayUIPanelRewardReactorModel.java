/*
 * Supplies a rewards panel screen with its content by combining the form's items, resolved through
 * the reactor section, with the "rewards" JSON object held by the panel plugin. Title and logo
 * come from the form. Points, prize-draw text, reward list and perks visibility are read fresh
 * from the plugin's JSON on each call, so every getter reflects whatever data the plugin holds at
 * that moment. Button presses are turned into reactor targets by searching command ids on a named
 * form item first and then on the form itself.
 */
package com.drabevan.say.ui.panel.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;

import com.drabevan.say.ui.SayUIPanelPlugin;
import com.drabevan.say.ui.contentmodels.SayUIReactorModel;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelRewardInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.ImageItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class SayUIPanelRewardReactorModel extends SayUIReactorModel implements SayUIPanelRewardInterface, SayUIReactorInterface {

	public Form form;
	private SayUIPanelPlugin panelPlugin;
	
	public SayUIPanelRewardReactorModel(Form formObject, ReactorSection section){
		form = formObject;
		reactorSection = section;
		// Resolved once from the controller's registered plugins and shared by every data getter
		// below; reactorSection must be assigned first because the lookup goes through it.
		panelPlugin = (SayUIPanelPlugin) reactorSection.getReactorController().getRegisteredPlugin(SayUIPanelPlugin.class);
	}

	public String getModelObjectId() {
		return contentObject.objectId;
	}

	public Bitmap getLogo(Context context){
		Bitmap logo = null;
		// Returns the bitmap of the first form item whose content object is an ImageItem, or null
		// when no item resolves to one.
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
			// A null or empty title falls back to the form's "top-title" property, so a form whose
			// title is "" still shows a heading.
			if (form.objectTitle==null || form.objectTitle.equals("")){
				return reactorSection.getCompiledText(form.getProperty("top-title")).toString();
			} else {
				return reactorSection.getCompiledText(((DisplayableObject)form).objectTitle).toString();
			}
		} else {
			return "";
		}
	}
	
	public String getTotalPoints() {
		JSONObject data = panelPlugin.getData("rewards");
		// Read from the reactor config with a fallback; only an exact match on the code compared
		// below reads ls_points, any other value reads total_points, and either field defaults to
		// "0" when absent.
		String panelAppCompany = reactorSection.getReactorController().getReactorConfig().getProperty("panel_app_company", "gmi");
		if (panelAppCompany.equals("lsr"))
			return data.optString("ls_points", "0");
		return data.optString("total_points", "0");
	}
	
	public String getPrizeDrawText() {
		String seePrizeDrawsText = null;
		JSONObject data = panelPlugin.getData("rewards");
		String prize = data.optString("ls_prize", "0");
		// For example, ls_prize "0", "" or missing gives the no-entries text, while "3" picks the
		// has-prize-draw style, whose default text carries a ${ls_prize} placeholder handed to
		// getCompiledText.
		if (prize == null || prize.equals("") || prize.equals("0"))
			seePrizeDrawsText = reactorSection.getStyleString("no-prize-draw", "panel_text_attributes", "You have no prize draw entries.");
		else
			seePrizeDrawsText = reactorSection.getStyleString("has-prize-draw", "panel_text_attributes", "You also have ${ls_prize} prize draw entries.");
		return reactorSection.getCompiledText(seePrizeDrawsText).toString();
	}
	
	public JSONArray getRewardItems() {
		if (panelPlugin == null){
			return null;
		}
		JSONObject data = panelPlugin.getData("rewards");
		if (data != null){
			return data.optJSONArray("rewards");
		} else {
			return null;
		}
	}
	
	public boolean shouldShowPerksButton(){
		JSONObject data = panelPlugin.getData("rewards");
		// Only the exact string "1" shows the button; "0", a missing key or "true" all hide it.
		if (data.optString("perks_redemption", "0").equals("1"))
			return true;
		return false;
	}
	
	public boolean hasRewardsData(){
		JSONObject data = panelPlugin.getData("rewards");
		// optString without a default yields "" for a missing key, so a response without
		// total_points counts as having no rewards data.
		if (data.optString("total_points").equals(""))
			return false;
		return true;
	}

	public String getLoadingText() {
		return reactorSection.getReactorController().uiController.getLoadingMessage(form.getStyle()).toString();
	}
	
	public void perksButtonPressed() {
		String target = findCommandTarget("select_cmd", "myreward_form.perks");
		if (target != null)
			reactorSection.invokeTarget(target);
	}
	
	/**
	 * Returns the target at the same index as the matching command id, since commandIds and
	 * commandTargets are read as parallel arrays; null when nothing matches or the inherited
	 * contentObject is not a Form.
	 */
	private String findCommandTarget(String commandId, String formItemId){
		if (contentObject instanceof Form){
			Form form = (Form)contentObject;
			int i;
			for (i = 0; i < form.formItems.length; i++){
				if (form.formItems[i].objectId.equals(formItemId)){
					FormItem formItem = (FormItem) form.formItems[i];
					for (int j = 0; j < formItem.commandIds.length; j++){
						if (formItem.commandIds[j].equals(commandId)){
							return formItem.commandTargets[j];
						}
					}
				}
			}
			// Reached only when the named item has no matching command, so form-level commands act
			// as the fallback.
			DisplayableObject formDispObj = (DisplayableObject)contentObject;
			for (i = 0; i < formDispObj.commandIds.length; i++){
				if (formDispObj.commandIds[i].equals(commandId)){
					return formDispObj.commandTargets[i];
				}
			}
		}
		return null;
	}
	
	public boolean formContainsItem(String itemId){
		// Linear scan by objectId that stops at the first match.
		for (FormItem fi : form.formItems){
			if (fi.objectId.equals(itemId)){
				return true;
			}
		}
		return false;
	}

}
