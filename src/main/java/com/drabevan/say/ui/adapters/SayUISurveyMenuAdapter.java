/*
 * Backs a list widget with menu rows built from JSON objects. Each row is either an inline title
 * (type "inline") or a menu item. The inline title is assembled in code from the model's HTML
 * question text. A menu item is inflated from a layout and shows its "itemTitle", an optional
 * image and an accessory view that appears only when "itemTarget" is set. Tapping a menu item
 * calls invokeMenuItem on the model with the row's position, then reloads the rows from
 * getMenuItemList. updateItemList notifies the widget. Colors come from the model by identifiers
 * such as "C5".
 */
package com.drabevan.say.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUISurveyMenuViewController;
import com.drabevan.say.ui.interfaces.SayUISurveyMenuInterface;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class SayUISurveyMenuAdapter extends BaseAdapter {

    /**
     * Holds the most recently built inline title layout. It is reassigned each time an inline row
     * is created.
     */
    public LinearLayout inlineTitleView;

    /**
     * Caches a menu item row's child views. It is stored as the row's tag so that recycled rows
     * skip findViewById.
     */
    private static class ViewHolder {
        public final ImageView menuIconImageView;
        public final TextView menuItemTitle;
        public final ImageView menuIconAccessoryView;

        public ViewHolder(TextView menuItemTitle, ImageView menuIconImageView, ImageView menuIconAccessoryView) {

            this.menuIconImageView = menuIconImageView;
            this.menuItemTitle = menuItemTitle;
            this.menuIconAccessoryView = menuIconAccessoryView;
        }
    }

    private final Context context;
    private final SayUISurveyMenuViewController viewController;
    /**
     * Starts empty and is replaced by updateItemList in the constructor. The list is kept as
     * given.
     */
    private List<JSONObject> itemList = Collections.emptyList();
    private final SayUISurveyMenuInterface menuModel;
    private static final int VIEW_TYPE_INLINE_TITLE = 0;
    private static final int VIEW_TYPE_MENU_ITEM = 1;
    private static final int VIEW_TYPE_COUNT = 2;

    public SayUISurveyMenuAdapter(Context context, List<JSONObject> itemList, SayUISurveyMenuInterface survey, SayUISurveyMenuViewController viewController) {
        this.context = context;
        this.menuModel = survey;
        this.viewController = viewController;
        updateItemList(itemList);
    }

    public void updateItemList(List<JSONObject> itemList) {
        this.itemList = itemList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public JSONObject getItem(int index) {
        // An index outside the list throws from List.get.
        return itemList.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The id equals the position, so ids shift whenever the list changes.
        return index;
    }

    /**
     * Inline title rows are never recycled; menu item rows reuse their ViewHolder.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        int viewType = getItemViewType(position);
        JSONObject data = getItem(position);

        View view = convertView;
        TextView menuItemTitle = null;
        ImageView menuIconImageView = null;
        ImageView menuIconAccessoryView = null;

        // With two view types, a recycled convertView passed in is of the same type. For menu
        // items its tag is therefore a ViewHolder. Inline rows ignore convertView and are rebuilt
        // on every call.
        if (view != null && viewType != VIEW_TYPE_INLINE_TITLE) {
            final SayUISurveyMenuAdapter.ViewHolder viewHolder = (SayUISurveyMenuAdapter.ViewHolder) view.getTag();
            menuItemTitle = viewHolder.menuItemTitle;
            viewController.setCustomFontForView(context, menuItemTitle);
            menuIconImageView = viewHolder.menuIconImageView;
            menuIconAccessoryView = viewHolder.menuIconAccessoryView;
        } else {
            switch (viewType) {

                case VIEW_TYPE_INLINE_TITLE:
                    view = getInlineTitleView(data);
                    view.setBackgroundColor(menuModel.getColorForIdentifier("C5"));
                    break;

                case VIEW_TYPE_MENU_ITEM:
                    view = LayoutInflater.from(context).inflate(R.layout.say_ui_survey_menu_item, parent, false);
                    view.setBackgroundColor(menuModel.getColorForIdentifier("C5"));

                    menuItemTitle = (TextView) view.findViewById(R.id.surveyMenuItemTitle);
                    menuItemTitle.setTextColor(menuModel.getColorForIdentifier("C9"));
                    viewController.setCustomFontForView(context, menuItemTitle);
                    menuIconImageView = (ImageView) view.findViewById(R.id.surveyMenuIconImageView);

                    // Both image views start hidden. Their visibility is decided per row in the
                    // binding block below.
                    menuIconImageView.setVisibility(View.GONE);

                    menuIconAccessoryView = (ImageView) view.findViewById(R.id.surveyMenuAccessoryView);
                    menuIconAccessoryView.getDrawable().setColorFilter(
                            menuModel.getColorForIdentifier("C6"),
                            PorterDuff.Mode.MULTIPLY);

                    menuIconAccessoryView.setVisibility(View.GONE);
                    view.setTag(new SayUISurveyMenuAdapter.ViewHolder(menuItemTitle, menuIconImageView, menuIconAccessoryView));
                    break;
            }
        }
        // Binding runs for both new and recycled menu item rows. Every visibility is set
        // explicitly, so nothing left over from a previous row leaks through.
        if (viewType == VIEW_TYPE_MENU_ITEM) {

            menuItemTitle.setText(data.optString("itemTitle"));

            // A Bitmap under "itemIcon" is set but does not change visibility. The "itemImage"
            // check that follows decides visibility: a BitmapDrawable there replaces the icon and
            // shows the view, and anything else hides it, even if a bitmap was just set.
            Object itemIcon = data.opt("itemIcon");
            if (itemIcon != null && itemIcon instanceof Bitmap) {
                menuIconImageView.setImageBitmap((Bitmap) itemIcon);
            }

            Object itemImage = data.opt("itemImage");
            if (itemImage != null && itemImage instanceof BitmapDrawable) {
                menuIconImageView.setImageDrawable((Drawable) itemImage);
                menuIconImageView.setVisibility(View.VISIBLE);
            } else {
                menuIconImageView.setVisibility(View.GONE);
            }

            // optString yields "" when "itemTarget" is absent, which hides the accessory view.
            String itemTarget = data.optString("itemTarget");
            if (!itemTarget.equals("")) {
                menuIconAccessoryView.setVisibility(View.VISIBLE);
            } else {
                menuIconAccessoryView.setVisibility(View.GONE);
            }

            view.setBackgroundColor(menuModel.getColorForIdentifier("C5"));

            // A new listener is attached on every bind and captures this call's position. The
            // reload after invokeMenuItem redraws the list with the model's current items.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    menuModel.invokeMenuItem(position);
                    updateItemList(menuModel.getMenuItemList());
                }
            });
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return SayUISurveyMenuAdapter.VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {

        // Any type other than "inline", including a missing one, maps to a menu item. Both values
        // stay within the range that getViewTypeCount declares.
        JSONObject data = getItem(position);
        String type = data.optString("type");

        if (type.equals("inline")) {
            return SayUISurveyMenuAdapter.VIEW_TYPE_INLINE_TITLE;
        } else
            return SayUISurveyMenuAdapter.VIEW_TYPE_MENU_ITEM;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row counts as enabled, including inline titles, which get no click listener here.
        return true;
    }

    /**
     * The title comes from the model's getHtmlQuestionText, not from the row data. A 20dp value
     * converted to pixels pads all four sides of the text view.
     */
    private View getInlineTitleView(JSONObject data) {

        int padding = viewController.getDpInPx(context, 20);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(0, 0, 0, 0);

        TextView dashboardTitleTextView = viewController.getQuestionTextView(context, menuModel.getHtmlQuestionText(),
                menuModel.getColorForIdentifier("C2"));

        dashboardTitleTextView.setPadding(padding, padding, padding, padding);
        viewController.setCustomFontForView(context, dashboardTitleTextView);
        linearLayout.addView(dashboardTitleTextView);
        inlineTitleView = linearLayout;

        return linearLayout;
    }
}
