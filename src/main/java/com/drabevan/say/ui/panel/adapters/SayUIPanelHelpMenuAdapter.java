/*
 * Builds rows for the help menu from JSON items using the help menu item layout, showing a title,
 * an optional description and a chevron for items with a target. Each new row gets a ViewHolder in
 * its tag, and recycled rows reuse it. Colours C3 and C4 go on the texts once at creation. Fonts,
 * content, visibility, the C5 background and a click listener are reapplied every bind, and a
 * click hands the row position to the model's invokeMenuItem.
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
import com.drabevan.say.ui.panel.controllers.SayUIPanelHelpMenuViewController;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelHelpMenuInterface;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class SayUIPanelHelpMenuAdapter extends BaseAdapter {

    /**
     * Empty until the constructor swaps in the given list; a null list would make getCount throw.
     */
    private List<JSONObject> itemList = Collections.emptyList();

    private final Context context;
    private final SayUIPanelHelpMenuInterface helpMenuModel;
    private final SayUIPanelHelpMenuViewController viewController;

    public SayUIPanelHelpMenuAdapter(Context context, List<JSONObject> items, SayUIPanelHelpMenuInterface menuModel, SayUIPanelHelpMenuViewController viewControl) {
        this.context = context;
        this.helpMenuModel = menuModel;
        this.viewController = viewControl;
        updateItemList(items);
    }

    /**
     * Holds the passed list by reference and asks the attached list view to redraw.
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
        // Ids equal positions, so they shift whenever the list is replaced.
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
            // Not attached to the parent here, because the list view does that when it places the
            // row.
            rowView = inflater.inflate(R.layout.say_ui_panel_help_menu_item, parent, false);

            // configure view holder
            TextView menuItemTitle = (TextView) rowView.findViewById(R.id.panelHelpMenuItemTitle);
            menuItemTitle.setTextColor(helpMenuModel.getColorForIdentifier("C3"));
            this.viewController.setCustomFontForView(context, menuItemTitle);

            TextView menuItemDescription = (TextView) rowView.findViewById(R.id.panelHelpMenuItemDescription);
            menuItemDescription.setTextColor(helpMenuModel.getColorForIdentifier("C4"));
            this.viewController.setCustomFontForView(context, menuItemDescription);

            ImageView menuIconAccessory = (ImageView) rowView.findViewById(R.id.panelHelpMenuAccessoryView);
            // The icon from the layout is tinted with C3 and hidden; each bind sets its final
            // visibility.
            menuIconAccessory.getDrawable().setColorFilter(helpMenuModel.getColorForIdentifier("C3"), PorterDuff.Mode.MULTIPLY);
            menuIconAccessory.setVisibility(View.GONE);

            viewHolder = new ViewHolder(menuItemTitle, menuIconAccessory, menuItemDescription);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
            // Reused rows get fonts reapplied but keep their creation-time colours.
            viewController.setCustomFontForView(context, viewHolder.menuItemTitle);
            viewController.setCustomFontForView(context, viewHolder.menuItemDescription);
        }

        // optString yields "" when "itemTarget" is absent, so such items show no chevron.
        if (!item.optString("itemTarget").equals("")) {
            // Each visible chevron is a freshly loaded drawable tinted with C3.
            viewHolder.menuIconAccessoryView.setImageDrawable(context.getResources().getDrawable(R.drawable.chevron_small_right));
            viewHolder.menuIconAccessoryView.getDrawable().setColorFilter(helpMenuModel.getColorForIdentifier("C3"), PorterDuff.Mode.MULTIPLY);
            viewHolder.menuIconAccessoryView.setVisibility(View.VISIBLE);
        } else{
            viewHolder.menuIconAccessoryView.setVisibility(View.GONE);
        }

        viewHolder.menuItemTitle.setText(item.optString("itemTitle"));
        viewHolder.menuItemDescription.setText(item.optString("itemDescription"));

        String itemDescription = item.optString("itemDescription");
        // An empty or absent description hides the view, so a reused row does not show stale text.
        if(itemDescription.equals("")) {
            viewHolder.menuItemDescription.setVisibility(View.GONE);
        } else{
            viewHolder.menuItemDescription.setVisibility(View.VISIBLE);
            viewHolder.menuItemDescription.setText(itemDescription);
        }

        rowView.setBackgroundColor(helpMenuModel.getColorForIdentifier("C5"));

        // The listener made here captures this bind's position, replacing whatever a reused row
        // carried.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helpMenuModel.invokeMenuItem(position);
            }
        });
        return rowView;
    }

    /**
     * Keeps references to the row's three child views so a recycled row skips findViewById.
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
