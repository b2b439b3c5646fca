/*
 * Presents a settings menu built from the Menu content object: each menu item becomes a JSON row,
 * and itemTargets records the command each row runs. Items whose id contains
 * "settings_google_analytics" are hidden when the "enable-google-analytics" style flag is off, so
 * shown positions can differ from menu positions, and shownToMenuIndex maps between them when an
 * item is invoked. invokeMenuItem reads itemTargets, which only getMenuItemList fills, so the list
 * must be built before any item is invoked. The constructor also seeds the shared device id
 * setting when that feature is enabled.
 */
package com.drabevan.say.ui.contentmodels;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.interfaces.SayUISettingsMenuInterface;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.Menu;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.TargetedMenuItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SayUISettingsMenuReactorModel
        extends SayUIReactorModel
        implements SayUISettingsMenuInterface, SayUIReactorInterface {

    private static final String PERSISTENT_PROPERTY_SHARE_DEVICE_ID = "shared-device-id";
    public Menu menu;
    /**
     * Keyed by menu item id: a row with a checkbox property maps to a checkbox command, and any
     * other row maps to the item's own target.
     */
    private JSONObject itemTargets = new JSONObject();

    //
    //	Constructor(s).
    //
    public SayUISettingsMenuReactorModel(ReactorSection reactorSection, Menu menu) {
        this.reactorSection = reactorSection;

        this.menu = menu;
        this.contentObject = menu;

        // The persistent value is set to "1" only when it is unset, so an existing value is kept.
        if (reactorSection.getStyleFlag("enable-share-device-id", "", false)) {
            // Enable Share Device ID
            if (Re4ctorApplication.currentApp.getStorageManager().getPersistentProperty(PERSISTENT_PROPERTY_SHARE_DEVICE_ID) == null)
                Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty(PERSISTENT_PROPERTY_SHARE_DEVICE_ID, "1");
        }
    }

    //
    //	Communication tasks.
    //
    @Override
    public void invokeMenuItem(int _itemIndex) {
        // The check uses the full menu length, before the shown index is mapped to a menu index.
        if (_itemIndex < menu.menuItems.length) {
            TargetedMenuItem menuItem = menu.menuItems[shownToMenuIndex(_itemIndex)];

            // An id not yet in itemTargets gives "", the empty target.
            String itemTarget = itemTargets.optString(menuItem.itemId);
            reactorSection.invokeTarget(itemTarget);
        }
    }

    private int shownToMenuIndex(int shownIndex) {
        // When analytics items are shown, rows and menu items line up one to one.
        if (getStyleFlag("enable-google-analytics", true))
            return shownIndex;
        int shown = -1;
        for (int i = 0; i < menu.menuItems.length; i++) {
            MenuItem m = (MenuItem) reactorSection.getObject(menu.menuItems[i].itemId);
            // shown counts only visible items, and the && short-circuits so analytics items are
            // not counted; with items [a, settings_google_analytics, b] and the flag off, shown
            // index 1 skips the analytics item and maps to 2.
            if (!m.objectId.contains("settings_google_analytics") && ++shown == shownIndex)
                return i;
        }
        // If no visible item matches, the shown index is returned unchanged.
        return shownIndex;
    }

    //
    //	c.s.Model.Interfaces.SayUISettingsMenuInterface.
    //
    @Override
    public String getModelObjectId() {
        return contentObject.objectId;
    }

    @Override
    public String getTitleText() {
        if (menu != null) {
            if (menu.objectTitle != null && !menu.objectTitle.equals(""))
                return reactorSection.getCompiledText(menu.objectTitle).toString();
            else
                return reactorSection.getCompiledText(menu.getProperty("top-title")).toString();
        } else
            return "";
    }

    @Override
    public List<JSONObject> getMenuItemList() {
        List<JSONObject> menuItemList = new ArrayList();
        try {
            for (int i = 0; i < menu.menuItems.length; i++) {
                TargetedMenuItem menuItem = menu.menuItems[i];

                JSONObject linkItem = new JSONObject();
                MenuItem m = (MenuItem) reactorSection.getObject(menuItem.itemId);

                linkItem.put("type", "menuitem");
                linkItem.put("itemTitle", reactorSection.getCompiledText(m.itemLabel));

                Drawable itemImage = reactorSection.getDrawable(m.itemImage);

                // Only bitmap drawables go into the row; other drawable types and null leave
                // itemImage out.
                if (itemImage instanceof BitmapDrawable)
                    linkItem.put("itemImage", itemImage);

                linkItem.put("itemDescription", reactorSection.getCompiledText(m.itemText));
                linkItem.put("itemTarget", menuItem.itemTarget);

                linkItem.put("itemID", m.objectId);

            	String checkboxPropKey = m.getProperty( "lc-checkbox-property-key" );
                // With a null key, put drops itemCheckboxProperty from the row.
                linkItem.put( "itemCheckboxProperty", checkboxPropKey );

            	if ( checkboxPropKey != null )
				{
					// For example, the key "notify" gives "__lc_checkbox_property(notify)
					// __revalidate".
					String checkBoxTarget = "__lc_checkbox_property(" + checkboxPropKey + ")";
					checkBoxTarget += " __revalidate";

					itemTargets.put( menuItem.itemId, checkBoxTarget );
                }
				else
                    itemTargets.put(menuItem.itemId, menuItem.itemTarget);	// A command to the core to invoke the attached command

				// The target is recorded above even for a hidden analytics item, but its row is
				// added only when the flag is on.
				if ( m.objectId.contains( "settings_google_analytics" ) )
				{
					if ( getStyleFlag( "enable-google-analytics", true ) )
					{
						menuItemList.add(linkItem);
					}
				}
				else
				{
					menuItemList.add( linkItem );
				}
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return menuItemList;
    }

}
