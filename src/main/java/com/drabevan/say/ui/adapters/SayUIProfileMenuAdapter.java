/*
 * Binds JSON profile menu items to list rows, each showing a title and a description taken from
 * the item's itemTitle and itemDescription strings. getView inflates a row or reuses one through a
 * ViewHolder kept in its tag. It then applies the controller's custom font to both text views and
 * sets the row background to the model's C5 color. Rows get no click handler here.
 */
package com.drabevan.say.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIProfileMenuViewController;
import com.drabevan.say.ui.interfaces.SayUIProfileMenuInterface;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class SayUIProfileMenuAdapter extends BaseAdapter {
    private final Context context;
    private final SayUIProfileMenuInterface profileMenuModel;
    private final SayUIProfileMenuViewController viewController;
    /**
     * updateItemList replaces this list without copying it. The list must be non-null because
     * getCount calls size().
     */
    private List<JSONObject> itemList = Collections.emptyList();

    public SayUIProfileMenuAdapter (Context context, List<JSONObject> itemList, SayUIProfileMenuInterface profileMenuModel, SayUIProfileMenuViewController viewController) {
        this.context = context;
        this.profileMenuModel = profileMenuModel;
        this.viewController = viewController;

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
        // The position doubles as the id, so ids change when the list is replaced or reordered.
        return position;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        View result;

        TextView itemTitle, itemDescription;
        this.getItemViewType(position);

        JSONObject menuItem = this.getItem(position);

        // Text colors C3 and C4 are set only when a row is inflated, so a recycled row keeps the
        // colors it was built with. Fonts and the background are applied on every bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.say_ui_profile_menu_item, parent, false);

            itemTitle = convertView.findViewById(R.id.profile_menuitem_title);

            itemTitle.setTextColor(this.profileMenuModel.getColorForIdentifier("C3"));

            viewController.setCustomFontForView(context, itemTitle);

            itemDescription = convertView.findViewById(R.id.profile_menuitem_description);

            itemDescription.setTextColor(this.profileMenuModel.getColorForIdentifier("C4"));

            viewController.setCustomFontForView(context, itemDescription);

            final ViewHolder viewHolder = new ViewHolder(itemTitle, itemDescription);
            convertView.setTag(viewHolder);
        } else {
            final ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            itemTitle = viewHolder.menuItemTitle;
            viewController.setCustomFontForView(context, itemTitle);
            itemDescription = viewHolder.menuItemDescription;
            viewController.setCustomFontForView(context, itemDescription);
        }

        // Missing keys show as empty text, because optString returns an empty string for them.
        itemTitle.setText(menuItem.optString("itemTitle"));
        itemDescription.setText(menuItem.optString("itemDescription"));
        convertView.setBackgroundColor(this.profileMenuModel.getColorForIdentifier("C5"));

        result = convertView;
        return result;

    }

    /**
     * Caches the two text views of each inflated row so reuse needs no lookups.
     */
    private static class ViewHolder {
        public final TextView menuItemTitle, menuItemDescription;

        public ViewHolder (TextView menuItemTitle, TextView menuItemDescription) {
            this.menuItemTitle = menuItemTitle;
            this.menuItemDescription = menuItemDescription;
        }
    }
}
