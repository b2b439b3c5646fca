/*
 * Shows the notification list with a toggle between current and archived notifications. initViews
 * builds the root layout and a list whose adapter starts with the model's unarchived items. It
 * also sets up a title bar that carries two toggle buttons instead of a title. The showingArchived
 * flag is the shared state. Each button click restyles both buttons, adds or removes the archived
 * header, sets the flag and calls updateNotificationCenterList, which fetches the matching items.
 * On API 33 and above, viewDidAppear requests the notification permission if it is not yet
 * granted.
 */
package com.drabevan.say.ui.controllers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.adapters.SayUINotificationCenterAdapter;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.interfaces.SayUINotificationCenterInterface;

public class SayUINotificationCenterViewController extends SayUIViewController {

    /**
     * Identifies this permission request in the activity's permission-result callback.
     */
    private static final int PERMISSION_POST_NOTIFICATIONS_REQUEST_CODE = 111;
    private SayUINotificationCenterAdapter menuAdapter = null;
    private ListView menuListView = null;
    private SayUINotificationCenterInterface notificationCenterModel = null;
    private ImageButton unarchivedNotificationsButton;
    private ImageButton archivedNotificationsButton;
    private View notificationCenterHeader;
    /**
     * Selects which list updateNotificationCenterList fetches; it starts as false (unarchived).
     */
    private boolean showingArchived;

    public SayUINotificationCenterViewController(Context context, SayUINotificationCenterInterface model) {
        super(context);
        this.notificationCenterModel = model;
        initViews(context);
    }

    private void initViews(Context context) {
        rootView = new RelativeLayout(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(lp);
        rootView.setBackgroundColor(notificationCenterModel.getColorForIdentifier("C5"));
        LayoutInflater.from(context).inflate(R.layout.say_ui_notification_center, rootView);
        menuListView = rootView.findViewById(R.id.notification_center_list);

        //header shown above the list while archived notifications are displayed
        notificationCenterHeader = LayoutInflater.from(context).inflate(R.layout.say_ui_notifications_header, menuListView, false);
        notificationCenterHeader.setBackgroundColor(notificationCenterModel.getColorForIdentifier("C8"));
        TextView headerTitle = notificationCenterHeader.findViewById(R.id.notification_center_header_txt);
        headerTitle.setText(notificationCenterModel.getStyleString("sayui-archived-txt", "Archived"));
        headerTitle.setTextColor(notificationCenterModel.getColorForIdentifier("C5"));

        menuListView.setDivider(new ColorDrawable(notificationCenterModel.getColorForIdentifier("C6")));
        int height = getDpInPx(context, 1);
        menuListView.setDividerHeight(height);
        // The adapter starts with the unarchived items, matching showingArchived being false.
        menuAdapter = new SayUINotificationCenterAdapter(context, notificationCenterModel.getItemList(false), notificationCenterModel, this);
        menuListView.setAdapter(menuAdapter);

        LinearLayout topToolbarLL = rootView.findViewById(R.id.top_toolbar_container);
        // Reuses the common title bar but hides its title, showing the archive toggle buttons in
        // its place.
        View topTitleView = getTopTitleBar(context, null, null);
        topToolbarLL.addView(topTitleView);
        View topTitle = rootView.findViewById(R.id.top_title_bar_title);
        topTitle.setVisibility(View.GONE);

        rootView.findViewById(R.id.top_title_bar_archive_buttons_container).setVisibility(View.VISIBLE);

        //needed for archive(arrow)-unarchive buttons seen on the title bar
        unarchivedNotificationsButton = rootView.findViewById(R.id.top_title_bar_unarchived);
        archivedNotificationsButton = rootView.findViewById(R.id.top_title_bar_archived);
        // The active button shows a C8 icon on its bordered background. The inactive one has a
        // solid C8 fill with a C6 icon, so it starts as the inactive one.
        unarchivedNotificationsButton.setColorFilter(notificationCenterModel.getColorForIdentifier("C8"));
        archivedNotificationsButton.setColorFilter(notificationCenterModel.getColorForIdentifier("C6"));
        archivedNotificationsButton.setBackgroundResource(R.drawable.archive_button_solid);
        setSolidButtonBackgroundColor(archivedNotificationsButton, notificationCenterModel.getColorForIdentifier("C8"));

        // Both buttons get a C8 stroke, but only when their backgrounds are GradientDrawables.
        setButtonStrokeColor(unarchivedNotificationsButton, notificationCenterModel.getColorForIdentifier("C8"));
        setButtonStrokeColor(archivedNotificationsButton, notificationCenterModel.getColorForIdentifier("C8"));
        showingArchived = false;
        unarchivedNotificationsButton.setOnClickListener(view -> {
            archivedNotificationsButton.setColorFilter(notificationCenterModel.getColorForIdentifier("C6"));
            archivedNotificationsButton.setBackgroundResource(R.drawable.archive_button_solid);
            setSolidButtonBackgroundColor(archivedNotificationsButton, notificationCenterModel.getColorForIdentifier("C8"));
            unarchivedNotificationsButton.setColorFilter(notificationCenterModel.getColorForIdentifier("C8"));
            // Swaps the styles so unarchived looks active. The solid fill is recolored after
            // setBackgroundResource, because the color applies to the background currently set.
            unarchivedNotificationsButton.setBackgroundResource(R.drawable.archive_button_border);
            showingArchived = false;
            // The count check keeps removeHeaderView from running when no header is present; the
            // archived handler likewise adds it only when absent, so it is never added twice.
            if (menuListView.getHeaderViewsCount() == 1) {
                //need to remove header since unarchived shows in the same list as notifications
                menuListView.removeHeaderView(notificationCenterHeader);
            }
            updateNotificationCenterList();
        });
        archivedNotificationsButton.setOnClickListener(view -> {
            archivedNotificationsButton.setColorFilter(notificationCenterModel.getColorForIdentifier("C8"));
            archivedNotificationsButton.setBackgroundResource(R.drawable.archive_button_border);
            unarchivedNotificationsButton.setColorFilter(notificationCenterModel.getColorForIdentifier("C6"));
            unarchivedNotificationsButton.setBackgroundResource(R.drawable.archive_button_solid);
            setSolidButtonBackgroundColor(unarchivedNotificationsButton, notificationCenterModel.getColorForIdentifier("C8"));
            showingArchived = true;
            if (menuListView.getHeaderViewsCount() == 0)
                menuListView.addHeaderView(notificationCenterHeader);
            updateNotificationCenterList();
        });
    }

    /**
     * Fills the current background only if it is a GradientDrawable; any other background is left
     * unchanged.
     */
    private void setSolidButtonBackgroundColor(ImageButton button, int bgColor) {
        Drawable drawable = button.getBackground();
        if (drawable instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) drawable;
            gradientDrawable.setColor(bgColor);
        }
    }

    private void setButtonStrokeColor(ImageButton button, int strokeColor) {
        Drawable drawable = button.getBackground();
        if (drawable instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) drawable;
            // Stroke width is 4 pixels.
            gradientDrawable.setStroke(4, strokeColor);
        }
    }

    @Override
    public void viewDidAppear() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
        // versions skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Activity rootActivity = notificationCenterModel.getRootActivity();
            //check if POST_NOTIFICATIONS access has been granted
            if (ContextCompat.checkSelfPermission(rootActivity.getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                //ask for post notifications access
                ActivityCompat.requestPermissions(rootActivity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_POST_NOTIFICATIONS_REQUEST_CODE);
            }
        }
    }

    /**
     * Replaces the adapter's items with the archived or unarchived list, chosen by
     * showingArchived.
     */
    public void updateNotificationCenterList() {
        menuAdapter.updateItemList(notificationCenterModel.getItemList(showingArchived));
    }

    @Override
    public SayUIInterface getModel() {
        return notificationCenterModel;
    }
}
