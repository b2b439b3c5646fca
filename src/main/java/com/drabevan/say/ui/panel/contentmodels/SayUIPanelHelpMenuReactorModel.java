/*
 * Adapts a Menu for a panel help menu. Each TargetedMenuItem is resolved to its MenuItem via the
 * ReactorSection and emitted as a JSON row, and its target is kept in itemTargets. invokeMenuItem
 * fetches the target for a row position from that map and hands it to the ReactorSection, so
 * getMenuItemList has to run first or the target is the empty string.
 */
package com.drabevan.say.ui.panel.contentmodels;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.drabevan.say.ui.contentmodels.SayUIReactorModel;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelHelpMenuInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Menu;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.TargetedMenuItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SayUIPanelHelpMenuReactorModel extends SayUIReactorModel implements
		SayUIPanelHelpMenuInterface, SayUIReactorInterface {

	public SayUIPanelHelpMenuReactorModel(ReactorSection reactorSection, Menu menu) {
		this.reactorSection = reactorSection;
		this.menu = menu;
		this.contentObject = menu;
	}
	public Menu menu;
	/**
	 * Holds itemId to itemTarget pairs recorded by getMenuItemList; a repeated itemId overwrites
	 * the earlier target.
	 */
	public JSONObject itemTargets = new JSONObject();
	
	@Override
	public void invokeMenuItem(int location) {
		// Row positions match menu.menuItems indices because getMenuItemList adds one row per item
		// in array order.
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
	public String getTitleText() {
		if(menu instanceof DisplayableObject)
		{	
			DisplayableObject dispObj = (DisplayableObject)menu;
			// When objectTitle is null or empty, the compiled "top-title" property is used
			// instead.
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
			
			for(TargetedMenuItem menuItem: menu.menuItems)
			{
				JSONObject jso = new JSONObject();
				MenuItem mi = (MenuItem) reactorSection.getObject(menuItem.itemId);
				
				jso.put("type", "menuitem");
				jso.put("itemTitle", reactorSection.getCompiledText(mi.itemLabel));
				Drawable itemImage = reactorSection.getDrawable(mi.itemImage);
				if(itemImage!=null)
				{
					// Only a BitmapDrawable is put in the row; a Drawable of any other kind gives
					// no itemImage entry.
					if(itemImage instanceof BitmapDrawable)
					{
						jso.put("itemImage", itemImage);
					}

				}
				jso.put("itemDescription", reactorSection.getCompiledText(mi.itemText));
				
				jso.put("itemTarget", menuItem.itemTarget);
				jso.put("itemID", mi.objectId);
				
				itemTargets.put(menuItem.itemId, menuItem.itemTarget);
				menuList.add(jso);
			}
	
		} catch (JSONException e1) {
            // After a JSONException, only the rows finished before it are in the returned list.
            e1.printStackTrace();
        }
		
		return menuList;
	}

}
