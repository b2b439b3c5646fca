/*
 * Binds JSON settings items to list rows showing a title, a description and an accessory image
 * whose form depends on the item. getView inflates or reuses a row through a ViewHolder and then
 * picks the accessory. GPS and notification items get an on/off switch from LumiCompassLibPlugin
 * data, and items naming a persistent checkbox property get an on/off switch from storage. Other
 * items get a chevron if they have a target, or nothing. A click hands the position to the model's
 * invokeMenuItem and then reloads the whole list from getMenuItemList, so a switch the action
 * flipped is redrawn from the new state.
 */
package com.drabevan.say.ui.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabevan.lclib.LumiCompassLibPlugin;
import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUISettingsMenuViewController;
import com.drabevan.say.ui.interfaces.SayUISettingsMenuInterface;
import com.dorvovik.Re4ctorApplication;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class SayUISettingsMenuAdapter extends BaseAdapter {
    private final Context context;
    private final SayUISettingsMenuInterface settingsMenuModel;
    private final SayUISettingsMenuViewController viewController;
    /**
     * updateItemList replaces this list without copying it. The list must be non-null because
     * getCount calls size().
     */
    private List<JSONObject> itemList = Collections.emptyList();

    public SayUISettingsMenuAdapter (Context context, List<JSONObject> itemList, SayUISettingsMenuInterface settingsMenuModel, SayUISettingsMenuViewController viewController) {
        this.context = context;
        this.settingsMenuModel = settingsMenuModel;
        this.viewController = viewController;

        // Runs after the model and controller are set; it stores the list and notifies any
        // observers.
        this.updateItemList(itemList);
    }

    public void updateItemList (List<JSONObject> itemList) {
        this.itemList = itemList;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount () {
        return this.itemList.size();
    }

    @Override
    public JSONObject getItem (int position) {
        return this.itemList.get(position);
    }

    @Override
    public long getItemId (int position) {
        // The position doubles as the id, so ids change when the click handler reloads the list
        // with a different order or length.
        return position;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        View result;

        TextView itemTitle, itemDescription;
        ImageView itemAccessoryView;
        this.getItemViewType(position);

        JSONObject menuItem = this.getItem(position);

        // Text colors C3 and C4 are set only when a row is inflated, so a recycled row keeps the
        // colors it was built with.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.say_ui_settings_menu_item, parent, false);

            itemTitle = convertView.findViewById(R.id.settingsMenuItemTitle);

            itemTitle.setTextColor(this.settingsMenuModel.getColorForIdentifier("C3"));

            viewController.setCustomFontForView(context, itemTitle);

            itemDescription = convertView.findViewById(R.id.settingsMenuItemDescription);

            itemDescription.setTextColor(this.settingsMenuModel.getColorForIdentifier("C4"));
            viewController.setCustomFontForView(context, itemDescription);

            itemAccessoryView = convertView.findViewById(R.id.settingsMenuAccessoryView);

            // The layout's default accessory drawable is tinted C3 and hidden. The per-item
            // branches below decide what it shows and whether it is visible.
            itemAccessoryView.getDrawable().setColorFilter(this.settingsMenuModel.getColorForIdentifier("C3"), PorterDuff.Mode.MULTIPLY);
            itemAccessoryView.setVisibility(View.GONE);
            final ViewHolder viewHolder = new ViewHolder(itemTitle, itemAccessoryView, itemDescription);
            convertView.setTag(viewHolder);
        } else {
            final ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            itemTitle = viewHolder.menuItemTitle;
            viewController.setCustomFontForView(context, itemTitle);
            itemDescription = viewHolder.menuItemDescription;
            viewController.setCustomFontForView(context, itemDescription);
            itemAccessoryView = viewHolder.menuIconAccessoryView;
        }

        itemTitle.setText(menuItem.optString("itemTitle"));
        itemDescription.setText(menuItem.optString("itemDescription"));

        // Reads the key "itemID" with this exact case. A missing key gives an empty string, which
        // matches neither the GPS nor the notification check.
        String itemID = menuItem.optString("itemID");
        String itemTarget = menuItem.optString("itemTarget");
        // The null fallback makes a missing key come back as null rather than an empty string. The
        // check below treats both as no checkbox.
        String checkBoxProperty = menuItem.optString("itemCheckboxProperty",null);

        // Branch order sets precedence: GPS, then notification (both by substring of itemID), then
        // checkbox property, then target. For example, itemID "settings_gps" shows the GPS switch
        // even if the item also names a checkbox property.
        if (itemID.indexOf("settings_gps")!=-1) {
            Integer accepted = LumiCompassLibPlugin.getData("gps_accepted");
            // Both a confirmed and a pending acceptance show the switch as on; any other value
            // shows it off.
            if (accepted==LumiCompassLibPlugin.ACCEPTED_YES || accepted==LumiCompassLibPlugin.ACCEPTED_YES_PENDING) {
                itemAccessoryView.setImageDrawable(context.getResources().getDrawable(R.drawable.on));
            }else{
                itemAccessoryView.setImageDrawable(context.getResources().getDrawable(R.drawable.off));
            }
            // The tint is reapplied to the drawable just set, so the switch matches the C3 color
            // like the other accessories.
            itemAccessoryView.getDrawable().setColorFilter(this.settingsMenuModel.getColorForIdentifier("C3"), PorterDuff.Mode.MULTIPLY);
            itemAccessoryView.setVisibility(View.VISIBLE);
        }else if (itemID.indexOf("settings_notification")!=-1) {
            Integer accepted = LumiCompassLibPlugin.getData("notification_accepted");
            if (accepted==LumiCompassLibPlugin.ACCEPTED_YES || accepted==LumiCompassLibPlugin.ACCEPTED_YES_PENDING) {
                itemAccessoryView.setImageDrawable(context.getResources().getDrawable(R.drawable.on));
            }else{
                itemAccessoryView.setImageDrawable(context.getResources().getDrawable(R.drawable.off));
            }
            itemAccessoryView.getDrawable().setColorFilter(this.settingsMenuModel.getColorForIdentifier("C3"), PorterDuff.Mode.MULTIPLY);
            itemAccessoryView.setVisibility(View.VISIBLE);
        }else
        if (checkBoxProperty!=null && !checkBoxProperty.equals("")) {
            // A stored value of "1" means on, and anything else means off. With no stored value,
            // "wifi-only" falls back to the app config's wifiOnlyEnabled, and any other property
            // shows off.
            String value = Re4ctorApplication.currentApp.getStorageManager().getPersistentProperty(checkBoxProperty);
            if (value == null) {
                if (checkBoxProperty.equals("wifi-only") ) {
                    // wifi only
                    if (Re4ctorApplication.currentApp.getRe4ctorConfig().wifiOnlyEnabled) {
                        itemAccessoryView.setImageDrawable(context.getResources().getDrawable(R.drawable.on));
                    } else {
                        itemAccessoryView.setImageDrawable(context.getResources().getDrawable(R.drawable.off));
                    }
                }else {
                    itemAccessoryView.setImageDrawable(context.getResources().getDrawable(R.drawable.off));
                }
            }else{
                if ("1".equals(value)) {
                    itemAccessoryView.setImageDrawable(context.getResources().getDrawable(R.drawable.on));
                } else {
                    itemAccessoryView.setImageDrawable(context.getResources().getDrawable(R.drawable.off));
                }
            }
            itemAccessoryView.getDrawable().setColorFilter(this.settingsMenuModel.getColorForIdentifier("C3"), PorterDuff.Mode.MULTIPLY);
            itemAccessoryView.setVisibility(View.VISIBLE);
        } else {
            // Plain items show a chevron only when itemTarget is non-empty. Otherwise the
            // accessory is hidden, which also clears a switch or chevron left on a recycled row.
            if (!itemTarget.equals("")) {
                itemAccessoryView.setImageDrawable(context.getResources().getDrawable(R.drawable.chevron_small_right));
                itemAccessoryView.getDrawable().setColorFilter(this.settingsMenuModel.getColorForIdentifier("C3"), PorterDuff.Mode.MULTIPLY);
                itemAccessoryView.setVisibility(View.VISIBLE);
            }else{
                itemAccessoryView.setVisibility(View.GONE);
            }
        }

        // The background is set on every bind, so recycled rows match the model's current C5
        // color.
        convertView.setBackgroundColor(this.settingsMenuModel.getColorForIdentifier("C5"));

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The model acts on the position first. The list is then re-fetched, and
                // notifyDataSetChanged redraws the rows so switches reflect the updated state.
                settingsMenuModel.invokeMenuItem(position);
                SayUISettingsMenuAdapter.this.updateItemList(
                    SayUISettingsMenuAdapter.this.settingsMenuModel.getMenuItemList()
                );
            }
        });

        result = convertView;
        return result;

    }

    /**
     * Caches the title, description and accessory views of each inflated row so reuse needs no
     * lookups.
     */
    private static class ViewHolder {
        public final TextView menuItemTitle, menuItemDescription;
        public final ImageView menuIconAccessoryView;

        public ViewHolder (TextView menuItemTitle, ImageView menuIconAccessoryView, TextView menuItemDescription) {
            this.menuItemTitle = menuItemTitle;
            this.menuItemDescription = menuItemDescription;
            this.menuIconAccessoryView = menuIconAccessoryView;
        }
    }
}
