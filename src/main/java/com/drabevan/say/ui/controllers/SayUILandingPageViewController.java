/*
 * Builds the home screen by inflating a layout into a LinearLayout root and wiring up a
 * pull-to-refresh survey list, a side drawer menu, a notification badge, geo and network buttons,
 * and a folder breadcrumb bar, all tinted from the menu model's color identifiers. The survey list
 * model supplies the list items: the controller has it regenerate the list, then pushes the result
 * into whichever recycler adapter the column count selected. Model callbacks arrive through the
 * home interface and are posted to a view or run on the activity's UI thread before they touch
 * widgets. Folder state is held in folderLevel and in the children of folderNavigation, and
 * createFolderPath and destroyFolderPath keep the two in step.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.adapters.SayUILandingPageRecyclerAdapter;
import com.drabevan.say.ui.adapters.SayUIMenuAdapter;
import com.drabevan.say.ui.adapters.SayUISurveyListRecyclerAdapter;
import com.drabevan.say.ui.interfaces.SayUIHomeInterface;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.interfaces.SayUILandingPageInterface;
import com.drabevan.say.ui.interfaces.SayUIMenuInterface;
import com.drabevan.say.ui.interfaces.SayUISurveyListInterface;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the refresh listener for its own SwipeRefreshLayout and as the home interface that the
 * models and adapters call back into.
 */
public class SayUILandingPageViewController extends SayUIViewController implements
        SayUIHomeInterface, SwipeRefreshLayout.OnRefreshListener {

    private final SayUISurveyListInterface landingPageModel;
    private final SayUIMenuInterface menuModel;
    /**
     * Span count for the survey grid; it also decides, once in initViews, which adapter type is
     * used and whether sections are included.
     */
    private final int landingPageColumns;
    /**
     * When non-null, this always wins over the model's top bar background in
     * updateTopBarBackground.
     */
    private final Drawable topBarImage;

    private RecyclerView recyclerSurveyListView;
    private SayUILandingPageInterface landingPageRecyclerAdapter;
    /**
     * Public and replaced item lists are pushed into it by reloadSurveyList and menuListUpdated.
     */
    public SayUIMenuAdapter menuAdapter;
    private ListView menuListView;
    private DrawerLayout mDrawerLayout;
    private SwipeRefreshLayout swipeLayout;
    private LinearLayout homeContainer;

    private LinearLayout folderNavigation;

    /**
     * Set once in initViews from the column count, then passed to every list regeneration and
     * position lookup so the lists match the adapter type.
     */
    private boolean includeSections;
    /**
     * 0 means no breadcrumb is shown. After createFolderPath it equals the path length plus one (a
     * 2-folder path ends at 3). backSelected uses a value above 0 to route back presses to the
     * model.
     */
    private int folderLevel;

    private ImageView menuIndicator;
    private ImageView notificationCenterIndicator;
    private TextView notificationCenterNumber;
    private ImageButton geoButton;
    private ImageButton networkButton;

    public SayUILandingPageViewController(Context context,
            SayUISurveyListInterface landing_page_model, SayUIMenuInterface menu_model,
            int landing_page_columns, Drawable background_panel) {
        super(context);
        // rootView must exist before initViews, because the layout is inflated into it and every
        // findViewById runs against it.
        rootView = new LinearLayout(context);
        landingPageModel = landing_page_model;
        menuModel = menu_model;
        landingPageColumns = landing_page_columns;
        topBarImage = background_panel;
        folderLevel = 0;
        // Runs last because it reads the model, column and image fields assigned above.
        initViews(context, null);
    }

    private void initViews(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing rootView as the parent attaches the inflated views to it, which is why later
        // lookups on rootView find them.
        inflater.inflate(R.layout.say_ui_landing_page_layout, rootView);

        swipeLayout = rootView.findViewById(R.id.swipeContainer);
        // A pull gesture calls onRefresh on this controller.
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        recyclerSurveyListView = rootView.findViewById(R.id.recyclerSurveyList);
        recyclerSurveyListView.setBackgroundColor(menuModel.getColorForIdentifier("C10"));

        menuListView = rootView.findViewById(R.id.menuList);
        menuListView.setBackgroundColor(menuModel.getColorForIdentifier("C5"));
        menuListView.setDivider(new ColorDrawable(menuModel.getColorForIdentifier("C0")));
        menuListView.setDividerHeight(1);

        homeContainer = rootView.findViewById(R.id.homeContainer);

        // Relies on topBarImage already being set by the constructor.
        updateTopBarBackground();
        homeContainer.setBackgroundColor(menuModel.getColorForIdentifier("C10"));

        mDrawerLayout = rootView.findViewById(R.id.drawer_layout);
        ImageButton menuButton = rootView.findViewById(R.id.menuButton);
        menuButton.getDrawable().setColorFilter(
                menuModel.getColorForIdentifier("C1"),
                PorterDuff.Mode.MULTIPLY
        );
        menuButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        });

        menuIndicator = rootView.findViewById(R.id.menuIndicator);
        // Stays hidden until menuIndicatorUpdated(true) is called.
        menuIndicator.setVisibility(View.GONE);

        ImageButton notificationCenterButton = rootView.findViewById(R.id.notificationCenterButton);
        notificationCenterButton.getDrawable().setColorFilter(
                menuModel.getColorForIdentifier("C1"),
                PorterDuff.Mode.MULTIPLY
        );
        notificationCenterButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuModel.openNotificationCenter();
            }
        });

        notificationCenterIndicator = rootView.findViewById(R.id.notificationCenterIndicator);
        notificationCenterIndicator.getDrawable().setColorFilter(
                Color.parseColor("#E74242"),
                PorterDuff.Mode.MULTIPLY
        );
        // Badge and number stay hidden until updateNotificationBadge receives a positive count.
        notificationCenterIndicator.setVisibility(View.GONE);

        notificationCenterNumber = rootView.findViewById(R.id.notificationCenterNumber);
        notificationCenterNumber.setVisibility(View.GONE);

        geoButton = rootView.findViewById(R.id.geoButton);
        networkButton = rootView.findViewById(R.id.networkButton);

        geoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                landingPageModel.invokeGeoTarget();
            }
        });

        networkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                landingPageModel.invokeNoNetworkTarget();
            }
        });

        geoButton.getDrawable().setColorFilter(
                menuModel.getColorForIdentifier("C1"),
                PorterDuff.Mode.MULTIPLY
        );
        networkButton.getDrawable().setColorFilter(
                menuModel.getColorForIdentifier("C1"),
                PorterDuff.Mode.MULTIPLY
        );

        // This controller is also handed to the menu adapter, alongside the menu model and its
        // current item list.
        menuAdapter = new SayUIMenuAdapter(context, menuModel.getMenuItemList(), menuModel, this);
        menuListView.setAdapter(menuAdapter);

        folderNavigation = rootView.findViewById(R.id.folder_navigation);

        // Landing Page Adapter
        if (landingPageColumns > 1) {
            // A column count above 1 uses the flat landing page adapter. A count of 1 or less uses
            // the survey list adapter with section entries. For example, landingPageColumns = 2
            // gives includeSections = false.
            includeSections = false;
            landingPageRecyclerAdapter = new SayUILandingPageRecyclerAdapter(
                    context,
                    generateJSONArraySurveyListForAdapter(includeSections),
                    landingPageModel,
                    this
            );
        } else {
            includeSections = true;
            landingPageRecyclerAdapter = new SayUISurveyListRecyclerAdapter(
                context,
                generateJSONArraySurveyListForAdapter(includeSections),
                landingPageModel,
                this
            );
        }

        // The field is typed as the landing page interface, so it is cast to reach RecyclerView
        // methods. Both adapters built above are used as RecyclerView adapters through this cast
        // here and below.
        recyclerSurveyListView.setAdapter((RecyclerView.Adapter) landingPageRecyclerAdapter);

        // The span count equals landingPageColumns, so a value of 1 lays the survey list out as a
        // single vertical column.
        StaggeredGridLayoutManager sLayoutManager =
                new StaggeredGridLayoutManager(landingPageColumns,
                        StaggeredGridLayoutManager.VERTICAL
                );

        recyclerSurveyListView.setLayoutManager(sLayoutManager);

        // Shows or hides the geo button for the initial list. It does nothing if the model is
        // still creating the list.
        updateGeoButton();

    }

    /**
     * generateSurveyList is called first so that each item list handed out reflects the model's
     * current state. Every call rebuilds the list rather than reusing a previous one.
     */
    private List<JSONObject> generateJSONArraySurveyListForAdapter(boolean includeSections) {
        landingPageModel.generateSurveyList();
        return landingPageModel.getLandingPageItemListForAdapter(includeSections);
    }

    @Override
    public void toggleMessageView(final boolean show) {
        // Posted so that the network button changes on the UI thread. When show is true (for
        // example, connected), the network button is hidden.
        homeContainer.post(new Runnable() {
            @Override
            public void run() {
                updateNetworkButton(show);
            }
        });
    }

    @Override
    public void updateItemWithSurveyId(final String survey_id, final double survey_completed) {
        // Runs later from the view's queue, so the model is read when the runnable executes, not
        // when the update was requested.
        recyclerSurveyListView.post(new Runnable() {
            @Override
            public void run() {

                // If the adapter has no items yet, the update is dropped. A later full reload
                // repopulates the list.
                if (landingPageRecyclerAdapter.getItemCount() == 0) return;

                // The model item is updated before the list is regenerated, so the entry taken at
                // the computed position carries the new data.
                landingPageModel.updateItemInSurveyList(survey_id);
                updateViewWithSurveyId(survey_id);

                // After a single-item update, the network button is set from the model's current
                // connection state.
                toggleMessageView(landingPageModel.getReactorSection()
                        .getReactorController()
                        .isConnected()
                );

            }

            private void updateViewWithSurveyId(String survey_id) {
                List<JSONObject> surveyList =
                    generateJSONArraySurveyListForAdapter(includeSections);
                int position_to_update =
                    landingPageModel.getPositionToUpdateBySurveyId(survey_id, includeSections);
                // The update is skipped when the id is not found (a negative position) or when the
                // new list size differs from the adapter's current item count. Refreshing stays
                // active in that case.
                if (position_to_update >= 0 && surveyList.size() == landingPageRecyclerAdapter.getItemCount() ) {
                    // Only the affected row is replaced and rebound, leaving the other rows
                    // untouched.
                    landingPageRecyclerAdapter.updateSurveyListIndex(position_to_update,
                            surveyList.get(position_to_update));
                    ((RecyclerView.Adapter) landingPageRecyclerAdapter).notifyItemChanged(position_to_update);

                    swipeLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void reloadSurveyList() {
        // Does a full reload: the survey items and the menu items are both replaced, and the
        // refresh spinner is stopped.
        recyclerSurveyListView.post(new Runnable() {
            @Override
            public void run() {
                List<JSONObject> surveyList =
                    generateJSONArraySurveyListForAdapter(includeSections);
                landingPageRecyclerAdapter.updateSurveyList(surveyList);
                menuAdapter.updateItemList(menuModel.getMenuItemList());
                menuAdapter.notifyDataSetChanged();
                swipeLayout.setRefreshing(false);
                ((RecyclerView.Adapter) landingPageRecyclerAdapter).notifyDataSetChanged();
                // Connection state decides the network button again, undoing the hide that
                // onRefresh applied.
                toggleMessageView(landingPageModel.getReactorSection()
                                .getReactorController()
                                .isConnected()
                );
            }
        });
    }

    @Override
    public void scrollSurveyListToTop() {
        // Not posted, unlike the other list updates, so it acts on the calling thread immediately.
        recyclerSurveyListView.scrollToPosition(0);
    }

    @Override
    public void stopSurveyListRefresh() {
        recyclerSurveyListView.post(new Runnable() {
            @Override
            public void run() {
                // Only stops the spinner; the list contents are left as they are.
                swipeLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onRefresh() {
        // Hides the network button while the refresh begins. Later reloads restore it from the
        // connection state.
        toggleMessageView(true);
        landingPageModel.refreshSurveyList();
    }

    @Override
    public void menuListUpdated() {
        // Uses the activity's runOnUiThread instead of posting to a view, so it runs immediately
        // if already on the UI thread.
        menuModel.getRootActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                menuAdapter.updateItemList(menuModel.getMenuItemList());
            }
        });
    }

    @Override
    public void menuIndicatorUpdated(boolean menu_indicator_visible) {
        // Both branches only toggle visibility on the UI thread; the flag is read on the caller's
        // thread.
        if (menu_indicator_visible) {
            menuModel.getRootActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    menuIndicator.setVisibility(View.VISIBLE);
                }
            });
        } else {
            menuModel.getRootActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    menuIndicator.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void updateNotificationBadge(final int number_of_new_notifications) {
        // A count of 0 or less hides the badge. INVISIBLE keeps the badge's layout space, unlike
        // the GONE used at setup. A count of 3 shows the text "3".
        if (number_of_new_notifications > 0) {
            menuModel.getRootActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notificationCenterIndicator.setVisibility(View.VISIBLE);
                    notificationCenterNumber.setVisibility(View.VISIBLE);
                    notificationCenterNumber.setText(
                            String.valueOf(number_of_new_notifications)
                    );
                }
            });
        } else {
            menuModel.getRootActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notificationCenterIndicator.setVisibility(View.INVISIBLE);
                    notificationCenterNumber.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Fades alpha from 0.2 to 1.0 over 300 ms after a 300 ms start offset. The fade reverses on
     * each repeat and repeats 20 times, so it plays 21 passes before stopping.
     */
    private Animation getBlinkingAnimation() {
        Animation animation = new AlphaAnimation(0.2f, 1.0f);
        animation.setDuration(300);
        animation.setStartOffset(300);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(20);
        return animation;
    }

    @Override
    public void updateGeoButton() {
        // Skipped while the model is building the survey list; the button is left as it was.
        if (landingPageModel.isCreatingSurveyList()) return;
        if (landingPageModel.hasGeoSurveys()) {
            geoButton.setVisibility(View.VISIBLE);
            // Only starts blinking if no animation is attached, so repeated calls do not restart
            // it. clearAnimation in the else branch and in viewWillDisappear detaches it, so the
            // next visible call starts a fresh blink.
            if (geoButton.getAnimation() == null) {
                geoButton.startAnimation(getBlinkingAnimation());
            }
        } else {
            geoButton.clearAnimation();
            geoButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setCurrentFolderID(int folder_id) {
        landingPageModel.setCurrentFolderID(folder_id);
    }

    /**
     * The flag is inverted: true hides the network button and false shows it.
     */
    private void updateNetworkButton(boolean show) {
        if (show) {
            networkButton.setVisibility(View.INVISIBLE);
        } else {
            networkButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void viewWillDisappear() {
        // Stops any running blink on both buttons before the base class handles disappearance.
        if (geoButton != null) {
            geoButton.clearAnimation();
        }
        if (networkButton != null) {
            networkButton.clearAnimation();
        }
        super.viewWillDisappear();
    }

    @Override
    public void setFolderNavigation(int folderID) {
        // Closes the drawer first, since the folder selection can arrive while the menu is open.
        mDrawerLayout.closeDrawer(Gravity.START);
        // A folder id that is not a key in the model's folders JSON is treated as the root, 0.
        if (landingPageModel.getFoldersJSON().optJSONObject(String.valueOf(folderID)) == null) {
            folderID = 0;
        }
        if (folderID > 0) {
            folderNavigation.setVisibility(View.VISIBLE);
            // The breadcrumb is rebuilt from scratch for the new folder.
            createFolderPath(folderID);
        } else {
            // At the root, the model's current folder is reset to 0 and the breadcrumb is cleared
            // and collapsed.
            setCurrentFolderID(0);
            destroyFolderPath();
            folderNavigation.setVisibility(View.GONE);
        }
    }

    private void createFolderPath(int folderID) {
        destroyFolderPath();
        List<Integer> folderPath = landingPageModel.getFolderPath(folderID);
        // Reverses the model's path order before building. The first entry gets the home icon.
        // Tracing a reversed path [A, B]: level 1 adds home(A), a separator and text(A); level 2
        // removes text(A) and adds image(B), a separator and text(B). Only the last folder shows
        // its name, and earlier ones stay as clickable icons.
        Collections.reverse(folderPath);
        folderLevel = 1;
        for (Integer entryFolderID: folderPath) {
            if (folderLevel == 1) {
                addFolderHomeItem(entryFolderID);
                addFolderSeparator();
                addFolderTextItem(entryFolderID);
            } else
            if (folderLevel > 1) {
                // Drops the previous folder's name text, which is always the last child, before
                // the next icon replaces it.
                folderNavigation.removeViewAt(folderNavigation.getChildCount() - 1);
                addFolderImageItem(entryFolderID);
                addFolderSeparator();
                addFolderTextItem(entryFolderID);
            }
            folderLevel++;
        }
    }

    private void destroyFolderPath() {
        folderLevel = 0;
        folderNavigation.removeAllViews();
    }

    private void addFolderHomeItem(Integer entryFolderID) {
        View folderHome = View.inflate(
                rootView.getContext(),
                R.layout.say_ui_folder_home_item,
                null
        );
        ImageButton folderHomeButton = folderHome.findViewById(R.id.folder_home_button);
        folderHomeButton.setColorFilter(
                menuModel.getColorForIdentifier("C1"),
                PorterDuff.Mode.MULTIPLY
        );
        // The tag carries the folder id, and folderBackButtonClicked parses it back out on click.
        folderHome.setTag(entryFolderID);
        folderHome.setOnClickListener(getFolderBackOnClickListener());
        folderNavigation.addView(folderHome);
    }

    private void addFolderImageItem(Integer entryFolderID) {
        View folderImage = View.inflate(
                rootView.getContext(),
                R.layout.say_ui_folder_image_item,
                null
        );
        ImageButton folderImageButton = folderImage.findViewById(R.id.folder_image);
        folderImageButton.setColorFilter(
                menuModel.getColorForIdentifier("C1"),
                PorterDuff.Mode.MULTIPLY
        );
        folderImage.setTag(entryFolderID);
        folderImage.setOnClickListener(getFolderBackOnClickListener());
        folderNavigation.addView(folderImage);
    }

    private void addFolderTextItem(Integer entryFolderID) {
        View folderText = View.inflate(
                rootView.getContext(),
                R.layout.say_ui_folder_text_item,
                null
        );
        TextView textView = folderText.findViewById(R.id.folder_name);
        textView.setText(landingPageModel.getFolderName(entryFolderID));
        // Text and separator colors come from the landing page model, while the icon tints come
        // from the menu model.
        textView.setTextColor(landingPageModel.getColorForIdentifier("C1"));
        folderNavigation.addView(folderText);
    }

    private void addFolderSeparator() {
        View folderSeparator = View.inflate(
                rootView.getContext(),
                R.layout.say_ui_folder_separator_item,
                null
        );
        TextView separator = folderSeparator.findViewById(R.id.folder_separator);
        separator.setTextColor(landingPageModel.getColorForIdentifier("C1"));
        folderNavigation.addView(folderSeparator);
    }

    private View.OnClickListener getFolderBackOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                folderBackButtonClicked(v);
            }
        };
    }

    private void folderBackButtonClicked(View v) {
        // Tags are set as Integer, so toString followed by parseInt returns the same id.
        landingPageModel.folderBack(Integer.parseInt(v.getTag().toString()));
    }

    @Override
    public boolean backSelected() {
        // Inside a folder, back navigates the model up from the current folder and returns false.
        // At the root, the base class decides.
        if (folderLevel > 0) {
            landingPageModel.folderBack(landingPageModel.getCurrentFolderID());
            return false;
        }
        return super.backSelected();
    }

    @Override
    public void updateTopBarBackground() {
        // The model's background is always fetched but is used only when no image was supplied to
        // the constructor.
        Drawable background_panel = landingPageModel.getTopBarBackground();
        LinearLayout linearLayout = rootView.findViewById(R.id.homeTopBar);
        if (topBarImage != null) {
            linearLayout.setBackground(topBarImage);
        } else {
            linearLayout.setBackground(background_panel);
        }
    }

    @Override
    public void updateTheme() {
        // Mirrors the color setup in initViews. Any widget tinted there needs the same line here
        // to follow theme changes.
        recyclerSurveyListView.setBackgroundColor(menuModel.getColorForIdentifier("C10"));
        menuListView.setBackgroundColor(menuModel.getColorForIdentifier("C5"));
        menuListView.setDivider(new ColorDrawable(menuModel.getColorForIdentifier("C0")));
        homeContainer.setBackgroundColor(menuModel.getColorForIdentifier("C10"));
        ImageButton menuButton = rootView.findViewById(R.id.menuButton);
        menuButton.getDrawable().setColorFilter(
                menuModel.getColorForIdentifier("C1"),
                PorterDuff.Mode.MULTIPLY
        );
        ImageButton notificationCenterButton = rootView.findViewById(R.id.notificationCenterButton);
        notificationCenterButton.getDrawable().setColorFilter(
                menuModel.getColorForIdentifier("C1"),
                PorterDuff.Mode.MULTIPLY
        );
        geoButton.getDrawable().setColorFilter(
                menuModel.getColorForIdentifier("C1"),
                PorterDuff.Mode.MULTIPLY
        );
        networkButton.getDrawable().setColorFilter(
                menuModel.getColorForIdentifier("C1"),
                PorterDuff.Mode.MULTIPLY
        );
        updateTopBarBackground();
    }

    @Override
    public SayUIInterface getModel() {
        return landingPageModel;
    }

}
