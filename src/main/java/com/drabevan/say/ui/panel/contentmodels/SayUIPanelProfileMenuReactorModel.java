/*
 * Builds a panel profile menu from a Menu. It shows a single loading row until the panel plugin
 * holds profile data, and one JSON row per menu item after that. Each item's label and text are
 * compiled through the ReactorSection. A key written in braces in the raw text is exposed as
 * itemKey, and the "editable" property marks rows as editable.
 */
package com.drabevan.say.ui.panel.contentmodels;

import android.content.Context;

import com.drabevan.say.ui.SayUIPanelPlugin;
import com.drabevan.say.ui.contentmodels.SayUIReactorModel;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelProfileMenuInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Menu;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.TargetedMenuItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SayUIPanelProfileMenuReactorModel extends SayUIReactorModel implements
		SayUIPanelProfileMenuInterface, SayUIReactorInterface {

	public SayUIPanelProfileMenuReactorModel(Menu menu, ReactorSection reactorSection) {
		this.menu = menu;
		this.reactorSection = reactorSection;
		this.contentObject = menu;
		
		panelPlugin = (SayUIPanelPlugin)reactorSection.getReactorController().getRegisteredPlugin(SayUIPanelPlugin.class);
	}
	public Menu menu;
	private SayUIPanelPlugin panelPlugin;
	/**
	 * Nothing in this class writes to this map, so invokeMenuItem gets the empty string from
	 * optString unless a caller has filled it.
	 */
	public JSONObject itemTargets = new JSONObject();
	
	@Override
	public void invokeMenuItem(int location) {
		if(location<menu.menuItems.length)
		{
			TargetedMenuItem mi = menu.menuItems[location];
			String targetId = itemTargets.optString(mi.itemId);
			reactorSection.invokeTarget(targetId);
		}
		
	}
	
	public String getModelObjectId() {
		return contentObject.objectId;
	}
	
	@Override
	public String getTitleText(Context ctx) {
		
	
		if(menu instanceof DisplayableObject)
		{
			DisplayableObject dispObj = (DisplayableObject)menu;
			if(dispObj.objectTitle != null && !dispObj.objectTitle.equals(""))
				return reactorSection.getCompiledText(dispObj.objectTitle).toString();
			else
				return reactorSection.getCompiledText(dispObj.getProperty("top-title")).toString();
		}
		return "";
	}
	@Override
	public List<JSONObject> getMenuItemList() {
		
		List<JSONObject> menuList = new ArrayList<JSONObject>();
		
		try {
			// The placeholder row carries itemID "loading", which sets it apart from real items.
			if(!hasProfileData())
			{
				JSONObject jso = new JSONObject();
				jso.put("type", "menuitem");
				jso.put("itemTitle", getLoadingText());
				jso.put("itemDescription", "");
				jso.put("itemID", "loading");
				
				menuList.add(jso);
			}
			else
				for(TargetedMenuItem menuItem: menu.menuItems)
				{
					JSONObject jso = new JSONObject();
					MenuItem mi = (MenuItem) reactorSection.getObject(menuItem.itemId);
					
					jso.put("type", "menuitem");
					jso.put("itemTitle", reactorSection.getCompiledText(mi.itemLabel));
					CharSequence text = reactorSection.getCompiledText(mi.itemText);
					// Compiled text that begins with "$" is shown as an empty description.
					if(text !=null && text.toString().startsWith("$"))
					{
						text = "";
					}
					jso.put("itemDescription", text);
					jso.put("itemID", mi.objectId);
					jso.put("itemEditable", mi.getBooleanProperty("editable", false));
					
					// The key is read from the raw itemText between the first "{" and the first
					// "}". For example, "Name: {name}" gives begin 6 and key "name". A "{" at
					// index 0, or no "{" at all, adds no itemKey.
					int begin = mi.itemText.indexOf("{");
					int end = mi.itemText.indexOf("}");
					if(begin> 0)
						jso.put("itemKey",mi.itemText.substring(begin+1, end));
					menuList.add(jso);
				}
	
		} catch (JSONException e1) {
            e1.printStackTrace();
        }
		
		return menuList;
	}

	@Override
	public boolean hasProfileData() {
		// Profile data counts as present once the plugin's "profile" object has at least one key.
		Iterator<?> itr = panelPlugin.getData("profile").keys();
		if(!itr.hasNext())
		{
			return false;
		}
		return true;
	}

	@Override
	public String getLoadingText() {
		// The loading message is chosen by the menu's style.
		return reactorSection.getReactorController().uiController.getLoadingMessage(menu.getStyle()).toString();
	}	

	@Override
	public ReactorSection getReactorSection() {
		return reactorSection;
	}
	
}
