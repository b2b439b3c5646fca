package com.drabevan.say.ui.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabevan.lclib.LumiCompassLibNotificationList;
import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUINotificationCenterViewController;
import com.drabevan.say.ui.interfaces.SayUINotificationCenterInterface;
import com.dorvovik.util.HtmlHelper;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * List adapter for notifications. Each row is a JSONObject with "itemTitle", "itemDescription"
 * (HTML) and "is_read".
 */
public class SayUINotificationCenterAdapter extends BaseAdapter {
    private final Context context;
    private final SayUINotificationCenterInterface notificationCenterModel;
    private final SayUINotificationCenterViewController viewController;
    private List<JSONObject> itemList = Collections.emptyList();

    public SayUINotificationCenterAdapter (Context context, List<JSONObject> itemList, SayUINotificationCenterInterface notificationCenterModel, SayUINotificationCenterViewController viewController) {
        this.context = context;
        this.notificationCenterModel = notificationCenterModel;
        this.viewController = viewController;
        // Both models are assigned before this call, because updateItemList dereferences
        // notificationCenterModel.
        this.updateItemList(itemList);

        LumiCompassLibNotificationList.getInstance().validateCurrentNotifications();
    }

    public void updateItemList (List<JSONObject> itemList) {
        this.itemList = itemList;
        // Posts the change notification to the UI thread, which lets updateItemList be called from
        // a background thread. The list reference itself is swapped immediately, not on the UI
        // thread.
        notificationCenterModel.getRootActivity().runOnUiThread(this::notifyDataSetChanged);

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
        return position;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        View result;

        TextView itemTitle, itemDescription;
        ImageView itemBadgeView;

        if (convertView == null) {
            // Colours, fonts and the badge tint are applied only at inflation. Recycled rows keep
            // what they already have.
            convertView = LayoutInflater.from(this.context).inflate(R.layout.say_ui_notification_center_menu_item, parent, false);

            convertView.setBackgroundColor(this.notificationCenterModel.getColorForIdentifier("C5"));

            itemTitle = convertView.findViewById(R.id.notification_center_menuitem_title);

            itemTitle.setTextColor(this.notificationCenterModel.getColorForIdentifier("C3"));

            viewController.setCustomFontForView(context, itemTitle);

            itemDescription = convertView.findViewById(R.id.notification_center_menuitem_description);

            itemDescription.setTextColor(this.notificationCenterModel.getColorForIdentifier("C4"));

            viewController.setCustomFontForView(context, itemDescription);

            itemBadgeView = convertView.findViewById(R.id.notification_center_menuitem_badge);

            itemBadgeView.getDrawable().setColorFilter(this.notificationCenterModel.getColorForIdentifier("C4"), PorterDuff.Mode.MULTIPLY);

            final ViewHolder viewHolder = new ViewHolder(itemTitle, itemDescription, itemBadgeView);
            convertView.setTag(viewHolder);
        } else {
            final ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            itemTitle = viewHolder.menuItemTitle;
            itemDescription = viewHolder.menuItemDescription;
            itemBadgeView = viewHolder.menuItemBadge;
        }

        final JSONObject item = this.getItem(position);

        // A missing "is_read" defaults to false, so the row is shown as unread.
        boolean wasRead = item.optBoolean("is_read");
        String notificationTitle = item.optString("itemTitle");
        itemTitle.setText(notificationTitle);
        itemDescription.setText(HtmlHelper.fromHtml(item.optString("itemDescription"), true).toString());

        // Both branches set the typeface and badge visibility, so a recycled row never keeps the
        // previous item's read state.
        if (!wasRead) {
            itemTitle.setTypeface(null, Typeface.BOLD);
            itemDescription.setTypeface(null, Typeface.BOLD);
            itemBadgeView.setVisibility(View.VISIBLE);
        } else {
            itemTitle.setTypeface(null, Typeface.NORMAL);
            itemDescription.setTypeface(null, Typeface.NORMAL);
            itemBadgeView.setVisibility(View.GONE);
        }

        final TextView fItemTitle = itemTitle;
        final TextView fItemDescription = itemDescription;
        final ImageView fItemBadgeView = itemBadgeView;

        // The row is restyled as read immediately on tap, before the model handles the item. The
        // JSON "is_read" flag is left unchanged here.
        convertView.setOnClickListener((View v) -> {
            fItemTitle.setTypeface(null, Typeface.NORMAL);
            fItemDescription.setTypeface(null, Typeface.NORMAL);
            fItemBadgeView.setVisibility(View.GONE);
            this.notificationCenterModel.invokeNotificationItem(item);
        });

        result = convertView;
        return result;
    }

    /**
     * Cached child views for one notification row.
     */
    private static class ViewHolder {
        private final TextView menuItemTitle, menuItemDescription;
        private final ImageView menuItemBadge;

        private ViewHolder (TextView menuItemTitle, TextView menuItemDescription, ImageView menuItemBadge) {
            this.menuItemTitle = menuItemTitle;
            this.menuItemDescription = menuItemDescription;
            this.menuItemBadge = menuItemBadge;
        }
    }
}
