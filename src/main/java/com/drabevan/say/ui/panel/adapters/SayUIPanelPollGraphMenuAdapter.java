/*
 * Feeds a list with poll result rows built from JSON objects, where each object's "type" picks
 * either an inline title row showing the model's question text or a result row with a label, a
 * percentage and a bar sized to that percentage. getItemViewType classifies each position, and
 * getView builds or recycles a view for it and then binds the item's data. Colors come from the
 * model by identifier, and fonts and dp sizes come from the view controller. The item list is
 * replaced through the constructor or updateItemList, each of which refreshes the list.
 */
package com.drabevan.say.ui.panel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIViewController;
import com.drabevan.say.ui.panel.controllers.SayUIPanelPollGraphMenuViewController;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelPollGraphMenuInterface;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class SayUIPanelPollGraphMenuAdapter extends BaseAdapter {

    /**
     * These values must stay between 0 and VIEW_TYPE_COUNT - 1, because the list uses the view
     * type as an index into its per-type recycling pools.
     */
    private static final int VIEW_TYPE_INLINE_TITLE = 0;
    private static final int VIEW_TYPE_MENU_ITEM = 1;
    private static final int VIEW_TYPE_COUNT = 2;

    private final Context context;
    private List<JSONObject> itemList = Collections.emptyList();
    private final SayUIPanelPollGraphMenuInterface pollgraphMenuModel;
    private final SayUIPanelPollGraphMenuViewController viewController;

    /**
     * Public, and replaced by a new layout every time an inline title row is built, so it always
     * refers to the most recently built title row.
     */
    public LinearLayout inlineTitleView;

    public SayUIPanelPollGraphMenuAdapter(final Context context, final List<JSONObject> itemList,
                                          final SayUIPanelPollGraphMenuInterface pollgraphMenuModel,
                                          final SayUIPanelPollGraphMenuViewController viewController) {
        this.context = context;
        // The list is held by reference here, and getCount and getItem read it directly.
        this.itemList = itemList;
        this.pollgraphMenuModel = pollgraphMenuModel;
        this.viewController = viewController;
        notifyDataSetChanged();
    }

    public void updateItemList(final List<JSONObject> itemList) {
        this.itemList = itemList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public JSONObject getItem(final int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Positions double as IDs, so an ID only stays tied to an item while the list order is
        // unchanged.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public boolean isEnabled(final int position) {
        // Every row, inline title included, is reported as enabled for clicks and selection.
        return true;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        final int viewType = getItemViewType(position);
        final JSONObject item = getItem(position);

        TextView menuItemTitle = null;
        TextView menuItemDescription = null;
        TextView menuItemBar = null;
        View view = convertView;

        // Because getViewTypeCount returns 2, the list only hands back a convertView made for the
        // same view type, so a recycled menu row carries the ViewHolder set when it was inflated;
        // inline title rows are rebuilt on every call instead.
        if (view != null && viewType != VIEW_TYPE_INLINE_TITLE) {
            // ViewHolder pattern: only need to lookup subviews once
            final ViewHolder holder = (ViewHolder) view.getTag();
            menuItemTitle = holder.menuItemTitle;
            viewController.setCustomFontForView(context, menuItemTitle);
            menuItemDescription = holder.menuItemDescription;
            viewController.setCustomFontForView(context, menuItemDescription);
            menuItemBar = holder.menuItemBar;
        } else {
            if (viewType == VIEW_TYPE_INLINE_TITLE) {
                view = getInlineTitleView(item);
                view.setBackgroundColor(pollgraphMenuModel.getColorForIdentifier("C5"));
            } else if (viewType == VIEW_TYPE_MENU_ITEM) {
                final LayoutInflater layoutInflater = LayoutInflater.from(context);
                view = layoutInflater.inflate(R.layout.say_ui_panel_pollgraph_menu_item, parent, false);

                menuItemBar = (TextView) view.findViewById(R.id.pollgraph_item_bar);
                menuItemBar.setBackgroundColor(pollgraphMenuModel.getColorForIdentifier("C7"));
                // The bar width is the screen width times itemValue read as a percentage, for
                // example 1080 px * 40 / 100 = 432 px for "40"; Double.valueOf throws
                // NumberFormatException if itemValue is not a number.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (SayUIViewController.getScreenSize(context).x * (Double
                        .valueOf(item.optString("itemValue")) / 100)), FrameLayout.LayoutParams.MATCH_PARENT);
                menuItemBar.setLayoutParams(params);

                menuItemTitle = (TextView) view.findViewById(R.id.pollgraph_item_label);
                menuItemTitle.setTextColor(pollgraphMenuModel.getColorForIdentifier("C9"));
                menuItemTitle.setText(item.optString("itemLabel"));
                viewController.setCustomFontForView(context, menuItemTitle);

                menuItemDescription = (TextView) view.findViewById(R.id.pollgraph_item_value);
                menuItemDescription.setTextColor(pollgraphMenuModel.getColorForIdentifier("C9"));
                // The value is shown as it is with a percent sign appended, so "40" reads "40%".
                menuItemDescription.setText(item.optString("itemValue") + "%");
                viewController.setCustomFontForView(context, menuItemDescription);

                view.setBackgroundColor(pollgraphMenuModel.getColorForIdentifier("C5"));

                view.setTag(new ViewHolder(menuItemTitle, menuItemDescription, menuItemBar));
            }
        }

        // This binding runs for new and recycled menu rows alike, so a reused view shows the
        // current item's label, value, bar width and colors rather than those of the item it
        // showed before.
        if (viewType == VIEW_TYPE_MENU_ITEM) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (SayUIViewController.getScreenSize(context).x * (Double
                    .valueOf(item.optString("itemValue")) / 100)), FrameLayout.LayoutParams.MATCH_PARENT);
            menuItemBar.setLayoutParams(params);
            menuItemBar.setBackgroundColor(pollgraphMenuModel.getColorForIdentifier("C7"));

            menuItemTitle.setText(item.optString("itemLabel"));
            menuItemTitle.setTextColor(pollgraphMenuModel.getColorForIdentifier("C9"));

            menuItemDescription.setText(item.optString("itemValue") + "%");
            menuItemDescription.setTextColor(pollgraphMenuModel.getColorForIdentifier("C9"));

            view.setBackgroundColor(pollgraphMenuModel.getColorForIdentifier("C5"));
        }

        return view;
    }

    @Override
    public int getItemViewType(final int position) {

        // A missing or unknown "type" matches neither case and falls through to a menu item.
        final JSONObject jsonObject = getItem(position);
        if (jsonObject.optString("type").equals("menuitem")) {
            return VIEW_TYPE_MENU_ITEM;
        } else if (jsonObject.optString("type").equals("inline")) {
            return VIEW_TYPE_INLINE_TITLE;
        }

        /* The input for this adapter is not valid, so we pass it as a menu item. */
        return VIEW_TYPE_MENU_ITEM;
    }

    /**
     * Builds a vertical layout holding the model's question text, with 20 dp converted to px as
     * padding around the text and below the layout.
     */
    private View getInlineTitleView(final JSONObject jsonObject) {

        final int padding = viewController.getDpInPx(context, 20);

        inlineTitleView = new LinearLayout(context);
        inlineTitleView.setOrientation(LinearLayout.VERTICAL);
        inlineTitleView.setPadding(0, 0, 0, padding);

        final TextView textView = viewController.getQuestionTextView(context, pollgraphMenuModel.getQuestionText(),
                pollgraphMenuModel.getColorForIdentifier("C2"));
        textView.setPadding(padding, padding, padding, padding);
        inlineTitleView.addView(textView);

        return inlineTitleView;
    }

    /**
     * Caches the three subviews of an inflated menu row in the row's tag, so recycled rows skip
     * findViewById.
     */
    private static class ViewHolder {
        public final TextView menuItemTitle;
        public final TextView menuItemDescription;
        public final TextView menuItemBar;

        public ViewHolder(final TextView title, final TextView description, final TextView bar) {
            menuItemTitle = title;
            menuItemDescription = description;
            menuItemBar = bar;
        }
    }
}
