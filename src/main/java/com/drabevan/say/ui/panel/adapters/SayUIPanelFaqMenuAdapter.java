/*
 * Binds JSON FAQ-menu items to rows from the FAQ menu item layout, each with a title, an optional
 * description and a right chevron shown only for items that have a target. Created rows store a
 * ViewHolder in their tag for reuse. Title and description colours (C3, C4) are fixed when the row
 * is made, while fonts, texts, visibility and the C5 background are set again on every bind.
 * Tapping a row sends its list position to the model's invokeMenuItem.
 */
package com.drabevan.say.ui.panel.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.panel.controllers.SayUIPanelFaqMenuViewController;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelFaqMenuInterface;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class SayUIPanelFaqMenuAdapter extends BaseAdapter {

    /**
     * Replaced by the constructor's list; passing null would make getCount throw.
     */
    private List<JSONObject> itemList = Collections.emptyList();

    private final Context context;
    private final SayUIPanelFaqMenuInterface faqMenuModel;
    private final SayUIPanelFaqMenuViewController viewController;

    public SayUIPanelFaqMenuAdapter(Context context, List<JSONObject> items, SayUIPanelFaqMenuInterface menuModel, SayUIPanelFaqMenuViewController viewControl) {
        this.context = context;
        this.faqMenuModel = menuModel;
        this.viewController = viewControl;
        updateItemList(items);
    }

    /**
     * Stores the caller's list as is, not a copy, and triggers a redraw of the attached list.
     */
    public void updateItemList(List<JSONObject> items){
        this.itemList = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public JSONObject getItem(int i) {
        return itemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Position doubles as the id, so the same item can get a different id after an update.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        getItemViewType(position);
        View rowView = view;
        ViewHolder viewHolder;
        JSONObject item = getItem(position);

        // reuse views
        if (rowView == null) {

            LayoutInflater inflater = LayoutInflater.from(context);
            // attachToRoot is false because the list view adds the row to its parent itself.
            rowView = inflater.inflate(R.layout.say_ui_panel_faq_menu_item, parent, false);

            // configure view holder
            TextView menuItemTitle = (TextView) rowView.findViewById(R.id.panelFaqMenuItemTitle);
            menuItemTitle.setTextColor(faqMenuModel.getColorForIdentifier("C3"));
            this.viewController.setCustomFontForView(context, menuItemTitle);

            TextView menuItemDescription = (TextView) rowView.findViewById(R.id.panelFaqMenuItemDescription);
            menuItemDescription.setTextColor(faqMenuModel.getColorForIdentifier("C4"));
            this.viewController.setCustomFontForView(context, menuItemDescription);

            ImageView menuIconAccessory = (ImageView) rowView.findViewById(R.id.panelFaqMenuAccessoryView);
            // Tints the layout's built-in icon and hides it until a bind finds a target.
            menuIconAccessory.getDrawable().setColorFilter(faqMenuModel.getColorForIdentifier("C3"), PorterDuff.Mode.MULTIPLY);
            menuIconAccessory.setVisibility(View.GONE);

            viewHolder = new ViewHolder(menuItemTitle, menuIconAccessory, menuItemDescription);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
            // Only fonts are refreshed for reused rows; their colours remain from creation.
            viewController.setCustomFontForView(context, viewHolder.menuItemTitle);
            viewController.setCustomFontForView(context, viewHolder.menuItemDescription);
        }

        // A missing "itemTarget" reads as "" via optString, so both missing and empty targets hide
        // the chevron.
        if (!item.optString("itemTarget").equals("")) {
            // The chevron drawable is reloaded and tinted with C3 each time it is shown.
            viewHolder.menuIconAccessoryView.setImageDrawable(context.getResources().getDrawable(R.drawable.chevron_small_right));
            viewHolder.menuIconAccessoryView.getDrawable().setColorFilter(faqMenuModel.getColorForIdentifier("C3"), PorterDuff.Mode.MULTIPLY);
            viewHolder.menuIconAccessoryView.setVisibility(View.VISIBLE);
        } else{
            viewHolder.menuIconAccessoryView.setVisibility(View.GONE);
        }

        viewHolder.menuItemTitle.setText(item.optString("itemTitle"));

        String itemDescription = item.optString("itemDescription");
        // Gone when empty, so a reused row never keeps the old item's description visible.
        if(itemDescription.equals("")) {
            viewHolder.menuItemDescription.setVisibility(View.GONE);
        } else{
            viewHolder.menuItemDescription.setVisibility(View.VISIBLE);
            viewHolder.menuItemDescription.setText(itemDescription);
        }

        rowView.setBackgroundColor(faqMenuModel.getColorForIdentifier("C5"));

        // Each bind installs a listener bound to the current position, overriding the reused row's
        // earlier one.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                faqMenuModel.invokeMenuItem(position);
            }
        });
        return rowView;
    }

    /**
     * Caches title, description and accessory views so reused rows avoid looking them up again.
     */
    private static class ViewHolder {
        public final TextView menuItemTitle;
        public final TextView menuItemDescription;
        public final ImageView menuIconAccessoryView;

        public ViewHolder(TextView menuItemTitle, ImageView menuIconAccessoryView, TextView menuItemDescription) {
            this.menuItemTitle = menuItemTitle;
            this.menuItemDescription = menuItemDescription;
            this.menuIconAccessoryView = menuIconAccessoryView;
        }
    }
}
