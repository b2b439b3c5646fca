/*
 * Adapts a survey menu for the menu view. getMenuItemList turns each menu entry whose content
 * resolves and passes the state and visibility checks into a JSON row, and records which menu
 * entry each shown row came from. invokeMenuItem maps a tapped row back through that record and
 * invokes the entry's target through reactorSection. getMenuItemList must therefore run before
 * taps are handled for hidden entries to be skipped correctly, and an optional leading
 * inline-title row shifts every tapped position by one.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.interfaces.SayUISurveyMenuInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Menu;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.TargetedMenuItem;
import com.dorvovik.survey.SurveyController;
import com.dorvovik.util.HtmlHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SayUISurveyMenuReactorModel  extends SayUIReactorModel implements SayUISurveyMenuInterface, SayUIReactorInterface{
	
	public boolean                addInlineTitle = false;
	public Menu                   menu; 
	/**
	 * Rebuilt by each getMenuItemList call, so it reflects the state checks as of the last list
	 * build.
	 */
	public JSONObject             itemIndex = new JSONObject();          // maps displayed item index to menu item index
	
	
	@Override
	public void invokeMenuButton() {
		openSurveyOptionsMenu();
	}
	
	@Override
	public void invokePreviousButton() {
		srvController.previous(contentObject, false);
	}

	@Override
	public void invokeMenuItem(int i) {
			// if addInLine title, subtract 1 so proper selected item is used
			if(addInlineTitle) i--;
			// For example, entries A (hidden), B and C give itemIndex {"0":1,"1":2}; with an
			// inline title, tapping row 2 gives i 1, which maps to entry 2, C. The bound check is
			// made against all entries, not just the shown ones.
			if(i < menu.menuItems.length)
			{
				int targeteMenuItemIndex = getTargeteMenuItemIndex(i);
				TargetedMenuItem mi = menu.menuItems[targeteMenuItemIndex];
				reactorSection.invokeTarget(mi.itemTarget);
			}	
	}

	public SayUISurveyMenuReactorModel(ContentObject co, ReactorSection reactorSection, Menu menu, SurveyController srvController, boolean addInLineFlag) {
		this.contentObject = co;
		this.reactorSection = reactorSection;
		this.menu = menu;
		this.addInlineTitle = addInLineFlag;
		this.srvController = srvController; 
	}

	@Override
	public boolean isBackButtonDisabled() {
		if (menu.getBooleanProperty("disable_back_button", false)) {
			return true;
		}
		return srvController.isBackButtonDisabled();
	}

	@Override
	public Bitmap getQuestionImage(Context context) {
		return null;
	}

	@Override
	public String getQuestionText() {
		// Titles are compiled only for DisplayableObject menus; other menus show an empty
		// question.
		if( menu instanceof DisplayableObject )
			return reactorSection.getCompiledText(menu.objectTitle).toString();	
		else return "";
	}
	
	@Override
	public CharSequence getHtmlQuestionText() {
		if( menu instanceof DisplayableObject )
		{
			String plainText = HtmlHelper.removeAllHtmlExceptDefaults (menu.objectTitle);
			return reactorSection.getCompiledText(plainText);	
		}
		else return "";
	}

	@Override
	public String setInitialValueFromAnswerPacket() {
		return null;
	}
	
	/**
	 * utilities
	 */
	@Override
	public List<JSONObject> getMenuItemList(){
		List<JSONObject> menuItemList =new ArrayList<JSONObject>();
		
		// create new Index table
		itemIndex = new JSONObject();
		// iterate List create menu item for each index 
		try{
			// return type of Menu Item that adds inline title
			if(addInlineTitle){
				// This row gets no itemIndex entry, which is why invokeMenuItem subtracts one.
				JSONObject json = new JSONObject();
				json.put("type", "inline");
				menuItemList.add(json);
			}
			
			// actualIndex counts every menu entry, as it indexes menu.menuItems; displayedIndex
			// counts only shown rows.
			int actualIndex = 0;
			int displayedIndex = 0;
			for(TargetedMenuItem tmi :menu.menuItems)
			{
				JSONObject item = new JSONObject();
				MenuItem mItem = (MenuItem)reactorSection.getObject(tmi.itemId);
				// Entries whose id does not resolve are skipped, but still move actualIndex.
				if(mItem != null)
				{	
					if (shouldDisplayMenuItem(mItem)) {
			
						item.put("type", "menuitem");
						//  get menu item title and target
						item.put("itemTitle", reactorSection.getCompiledText(mItem.itemLabel));
						Drawable itemImage = reactorSection.getDrawable(mItem.itemImage);
						// Only bitmap drawables are stored; any other drawable leaves the row
						// without an itemImage key.
						if (itemImage!= null && itemImage instanceof BitmapDrawable)
							item.put("itemImage", itemImage);
						item.put("itemTarget", tmi.itemTarget);
						menuItemList.add(item);
						itemIndex.put(String.valueOf(displayedIndex++), actualIndex);
					}
				}
				actualIndex++;
			}
		}catch(JSONException j)
		{
			// On a JSON error, the rows built so far are returned.
			j.printStackTrace();
		}
		return menuItemList;
	}
	
	private int getTargeteMenuItemIndex(int i) 
	{
		// get Target item Index, falling back to i when no mapping exists
		int defaultTargetIndex = itemIndex.optInt(String.valueOf(i));
		// optInt gives 0 for a missing key. Because actualIndex never falls behind displayedIndex,
		// a stored 0 only occurs for row 0, where returning i yields the same value.
		if(defaultTargetIndex != 0) {
			return defaultTargetIndex;
		}
		return i;
	}
	
	public boolean shouldDisplayMenuItem(MenuItem mi) {
		boolean displayMenuItem = true;
		// The state check runs first, and the ls-visible property, which defaults to true, can
		// only hide an item that passed it.
		displayMenuItem = checkStates(mi);
		if (displayMenuItem) {
			boolean visible = mi.getBooleanProperty("ls-visible", true);
			if (!visible) displayMenuItem = false;
		}
		return displayMenuItem;
	}
	
	public boolean checkStates(MenuItem mi) {
		String menuId = mi.getProperty("ls-menu-id");
		String itemId = mi.getProperty("ls-item-id");
		String stateId = mi.getProperty("ls-state-id");
		String surveyStateId = srvController.getSurveyMenuItemStateFromAnswer(menuId, itemId,false);
		// A missing or empty survey state counts as state "1". An item with no ls-state-id always
		// passes; otherwise the ids must match ignoring case, so ls-state-id "2" with no saved
		// answer hides the item.
		if (surveyStateId == null || surveyStateId.equals("")) surveyStateId = "1";
		if (stateId == null || stateId.equalsIgnoreCase(surveyStateId)) {
			return true;
		}
		return false;
	}

	@Override
	public String getModelObjectId() {
		return null;
	}

	@Override
	public void invokeNextButton(Object objAnswer, String actionAnswerString) {
		// not supported
	}

	@Override
	public boolean showFullImage() {
		return false;
	}

	@Override
	public void setImageViewed(boolean b) {
		// not supported
	}
}
