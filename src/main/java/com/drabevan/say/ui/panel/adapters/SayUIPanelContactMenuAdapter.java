/*
 * A list adapter that turns JSON contact-menu items into rows with a title, an optional
 * description and an optional right chevron, using the FAQ menu item layout. Rows are recycled
 * through a ViewHolder kept in the view tag. Text colours are set once per row at creation, while
 * fonts, content, visibility, background and click handling are reapplied on every bind. A tap
 * passes the row's position in this adapter's list to the model's invokeMenuItem.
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
import com.drabevan.say.ui.panel.controllers.SayUIPanelContactMenuViewController;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelContactMenuInterface;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class SayUIPanelContactMenuAdapter extends BaseAdapter {

    /**
     * Starts empty and is replaced by the list passed to the constructor; a null list would make
     * getCount throw.
     */
    private List<JSONObject> itemList = Collections.emptyList();

    private final Context context;
    private final SayUIPanelContactMenuInterface contactMenuModel;
    private final SayUIPanelContactMenuViewController viewController;

    public SayUIPanelContactMenuAdapter(Context context, List<JSONObject> items, SayUIPanelContactMenuInterface menuModel, SayUIPanelContactMenuViewController viewControl) {
        this.context = context;
        this.contactMenuModel = menuModel;
        this.viewController = viewControl;
        updateItemList(items);
    }

    /**
     * Keeps the given list itself rather than a copy, then tells the attached list view to redraw.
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
        // The id is just the position, so ids do not follow an item when the list is replaced.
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
            // Parent is passed for layout params, but rows are not attached because the list view
            // attaches them itself.
            rowView = inflater.inflate(R.layout.say_ui_panel_faq_menu_item, parent, false);

            // configure view holder
            TextView menuItemTitle = (TextView) rowView.findViewById(R.id.panelFaqMenuItemTitle);
            menuItemTitle.setTextColor(contactMenuModel.getColorForIdentifier("C3"));
            this.viewController.setCustomFontForView(context, menuItemTitle);

            TextView menuItemDescription = (TextView) rowView.findViewById(R.id.panelFaqMenuItemDescription);
            menuItemDescription.setTextColor(contactMenuModel.getColorForIdentifier("C4"));
            this.viewController.setCustomFontForView(context, menuItemDescription);

            ImageView menuIconAccessory = (ImageView) rowView.findViewById(R.id.panelFaqMenuAccessoryView);
            // The layout's own icon is tinted and hidden here; each bind below decides whether it
            // shows.
            menuIconAccessory.getDrawable().setColorFilter(contactMenuModel.getColorForIdentifier("C3"), PorterDuff.Mode.MULTIPLY);
            menuIconAccessory.setVisibility(View.GONE);

            viewHolder = new ViewHolder(menuItemTitle, menuIconAccessory, menuItemDescription);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
            // Fonts are reapplied on reuse, while text colours set at creation are kept.
            viewController.setCustomFontForView(context, viewHolder.menuItemTitle);
            viewController.setCustomFontForView(context, viewHolder.menuItemDescription);
        }

        // optString returns "" for a missing key, so an item without "itemTarget" or with an empty
        // one gets no chevron.
        if (!item.optString("itemTarget").equals("")) {
            // A fresh chevron drawable is loaded and tinted with C3 on each bind that shows it.
            viewHolder.menuIconAccessoryView.setImageDrawable(context.getResources().getDrawable(R.drawable.chevron_small_right));
            viewHolder.menuIconAccessoryView.getDrawable().setColorFilter(contactMenuModel.getColorForIdentifier("C3"), PorterDuff.Mode.MULTIPLY);
            viewHolder.menuIconAccessoryView.setVisibility(View.VISIBLE);
        } else{
            viewHolder.menuIconAccessoryView.setVisibility(View.GONE);
        }

        viewHolder.menuItemTitle.setText(item.optString("itemTitle"));

        String itemDescription = item.optString("itemDescription");
        // Hiding an empty description also keeps a recycled row from showing the previous item's
        // text.
        if(itemDescription.equals("")) {
            viewHolder.menuItemDescription.setVisibility(View.GONE);
        } else{
            viewHolder.menuItemDescription.setVisibility(View.VISIBLE);
            viewHolder.menuItemDescription.setText(itemDescription);
        }

        rowView.setBackgroundColor(contactMenuModel.getColorForIdentifier("C5"));

        // A new listener on each bind captures this position, replacing the one a recycled row
        // carried for its old item.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contactMenuModel.invokeMenuItem(position);
            }
        });
        return rowView;
    }

    /**
     * Holds the three child views found once at creation, so recycled rows skip findViewById.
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
