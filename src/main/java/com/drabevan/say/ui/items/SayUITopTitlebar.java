/*
 * Builds a horizontal title bar from an inflated layout: a back button on the left, a page title,
 * and an optional custom button on the right, all colored from the model's "C6" (background) and
 * "C8" (icons and text) identifiers. The constructor stores the model, controller, command and
 * listener, then initTitlebar builds the views, but only when the model is non-null. The title
 * text comes from whichever reactor model type the model matches. A back click looks up "back_cmd"
 * in the content object's command arrays, invokes that target through reactorSection and then
 * notifies the model.
 */
package com.drabevan.say.ui.items;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.contentmodels.SayUIAboutReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIFormReactorModel;
import com.drabevan.say.ui.contentmodels.SayUINotificationReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIProfileMenuReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIReactorModel;
import com.drabevan.say.ui.contentmodels.SayUISettingsMenuReactorModel;
import com.drabevan.say.ui.controllers.SayUIViewController;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.panel.contentmodels.SayUIPanelContactMenuReactorModel;
import com.drabevan.say.ui.panel.contentmodels.SayUIPanelFaqItemReactorModel;
import com.drabevan.say.ui.panel.contentmodels.SayUIPanelFaqMenuReactorModel;
import com.drabevan.say.ui.panel.contentmodels.SayUIPanelHelpMenuReactorModel;
import com.drabevan.say.ui.panel.contentmodels.SayUIPanelProfileMenuReactorModel;
import com.drabevan.say.ui.panel.contentmodels.SayUIPanelRewardReactorModel;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;

/**
 * In the sayUI implementation the top bar contains previous button and page title
 */
public class SayUITopTitlebar extends LinearLayout {

    private SayUIViewController sayUIViewController;
    private SayUIInterface sayUIModel;
    /**
     * Only tested for non-null: together with customClickListener it decides during init whether
     * the right-hand custom button is set up.
     */
    private String customCommand;
    private View.OnClickListener customClickListener;
    /**
     * Stays null unless both customCommand and customClickListener were non-null when initTitlebar
     * ran.
     */
    private ImageButton customButton;
    /**
     * Looked up whenever the model is non-null, independent of the custom command, and handed to
     * callers through getCustomTextButton.
     */
    private Button customTextButton;

    /**
     * Constructor
     * @param context current activity context
     * @param sayUIModel model of the say ui flow fragment content
     * @param sayUIViewController view controller
     * @param customCommand String representing button command
     * @param customClickListener onclick listener of the custom button
     */
    public SayUITopTitlebar(Context context, SayUIInterface sayUIModel, SayUIViewController sayUIViewController,
                            String customCommand, View.OnClickListener customClickListener) {
        super(context);

        this.sayUIModel = sayUIModel;
        this.sayUIViewController = sayUIViewController;
        this.customCommand = customCommand;
        this.customClickListener = customClickListener;

        // Runs after the fields are assigned because it reads all of them. The
        // onTopTitleBarButtonClickListener field initializer has already run after super(), so the
        // listener is non-null when it is attached.
        initTitlebar(context);
    }

    /**
     * Initializes title bar
     */
    private void initTitlebar(Context context) {

        // With a null model nothing is inflated: the bar stays an empty LinearLayout and
        // customButton and customTextButton remain null.
        if(sayUIModel != null) {
            setOrientation(HORIZONTAL);
            setBackgroundColor(Color.TRANSPARENT);

            // Full width and content height, given as RelativeLayout params.
            ViewGroup.LayoutParams containerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            setLayoutParams(containerParams);

            LayoutInflater objLayoutInflater = LayoutInflater.from(context);
            // attachToRoot is true, so the inflated views become children of this bar and the
            // findViewById calls below search that hierarchy.
            objLayoutInflater.inflate(R.layout.say_ui_top_titlebar, this, true);
            LinearLayout titleBarLayout = findViewById(R.id.top_title_bar);
            // "C6" is also used for every button and text background below, so the parts blend
            // into one strip.
            titleBarLayout.setBackgroundColor(sayUIModel.getColorForIdentifier("C6"));

            ImageButton topTitleBarButton = findViewById(R.id.top_title_bar_button);

            // creates left button for titlebar
            Drawable backIcon = getResources().getDrawable(R.drawable.baseline_arrow_back_white_24);
            // MULTIPLY tints the icon with "C8", the same color later given to the title text.
            backIcon.setColorFilter(sayUIModel.getColorForIdentifier("C8"), PorterDuff.Mode.MULTIPLY);
            topTitleBarButton.setImageDrawable(backIcon);
            topTitleBarButton.setBackgroundColor(sayUIModel.getColorForIdentifier("C6"));
            topTitleBarButton.setPadding(2, 2, 2, 2);
            topTitleBarButton.setOnClickListener(onTopTitleBarButtonClickListener);

            TextView topTitleBarText = findViewById(R.id.top_title_bar_title);
            topTitleBarText.setBackgroundColor(sayUIModel.getColorForIdentifier("C6"));

            // Stays empty when the model matches none of the types below.
            String titleText = "";

            // These are independent ifs, not else-ifs, so if a model matched more than one type,
            // the last matching check would set the title.
            if (sayUIModel instanceof SayUISettingsMenuReactorModel) {
                SayUISettingsMenuReactorModel settingsReactorModel = (SayUISettingsMenuReactorModel) sayUIModel;
                titleText = settingsReactorModel.getTitleText();
            }

            if (sayUIModel instanceof SayUIAboutReactorModel) {
                SayUIAboutReactorModel aboutReactorModel = (SayUIAboutReactorModel) sayUIModel;
                titleText = aboutReactorModel.getTitleText(context);
            }

            if (sayUIModel instanceof SayUIProfileMenuReactorModel) {
                SayUIProfileMenuReactorModel profileMenuReactorModel = (SayUIProfileMenuReactorModel) sayUIModel;
                titleText = profileMenuReactorModel.getTitleText(context);
            }

            if (sayUIModel instanceof SayUIPanelRewardReactorModel) {
                SayUIPanelRewardReactorModel rewardReactorModel = (SayUIPanelRewardReactorModel) sayUIModel;
                titleText = rewardReactorModel.getTitleText(context);
            }

            if (sayUIModel instanceof SayUIPanelProfileMenuReactorModel) {
                SayUIPanelProfileMenuReactorModel panelProfileMenuReactorModel = (SayUIPanelProfileMenuReactorModel) sayUIModel;
                titleText = panelProfileMenuReactorModel.getTitleText(context);
            }

            if (sayUIModel instanceof SayUIPanelHelpMenuReactorModel) {
                SayUIPanelHelpMenuReactorModel helpMenuReactorModel = (SayUIPanelHelpMenuReactorModel) sayUIModel;
                titleText = helpMenuReactorModel.getTitleText();
            }

            if (sayUIModel instanceof SayUIPanelFaqMenuReactorModel) {
                SayUIPanelFaqMenuReactorModel faqMenuReactorModel = (SayUIPanelFaqMenuReactorModel) sayUIModel;
                titleText = faqMenuReactorModel.getTitleText();
            }

            if (sayUIModel instanceof SayUIPanelFaqItemReactorModel) {
                SayUIPanelFaqItemReactorModel faqItemReactorModel = (SayUIPanelFaqItemReactorModel) sayUIModel;
                titleText = faqItemReactorModel.getTitleText(context);
            }

            if (sayUIModel instanceof SayUIPanelContactMenuReactorModel) {
                SayUIPanelContactMenuReactorModel contactMenuReactorModel = (SayUIPanelContactMenuReactorModel) sayUIModel;
                titleText = contactMenuReactorModel.getTitleText();
            }

            if (sayUIModel instanceof SayUIFormReactorModel) {
                SayUIFormReactorModel formReactorModel = (SayUIFormReactorModel) sayUIModel;
                titleText = formReactorModel.getTitleText();
            }

            if (sayUIModel instanceof SayUINotificationReactorModel) {
                SayUINotificationReactorModel notificationReactorModel = (SayUINotificationReactorModel) sayUIModel;
                titleText = notificationReactorModel.getTitleText(context);
            }

            // Every branch above has run by this point, so the text shown is the last assignment,
            // or the empty default.
            topTitleBarText.setText(titleText);
            topTitleBarText.setTextColor(sayUIModel.getColorForIdentifier("C8"));

            // Applied after the text and color are set, through the controller's shared font
            // handling.
            sayUIViewController.setCustomFontForView(context, topTitleBarText);

            // optional custom button on the right side
            if (customCommand != null && customClickListener != null) {
                customButton = findViewById(R.id.top_title_bar_button_custom);
                Drawable doneIcon = getResources().getDrawable(R.drawable.sharp_done_white_24);
                doneIcon.setColorFilter(sayUIModel.getColorForIdentifier("C8"), PorterDuff.Mode.MULTIPLY);
                customButton.setImageDrawable(doneIcon);
                customButton.setBackgroundColor(sayUIModel.getColorForIdentifier("C6"));
                customButton.setPadding(2, 2, 2, 2);
                customButton.setOnClickListener(customClickListener);
            }
            // Fetched unconditionally so callers can configure the text button themselves.
            customTextButton = findViewById(R.id.top_title_bar_custom_text_button);
        }
    }

    /**
     * Button listener method of top titlebar button
     */
    private View.OnClickListener onTopTitleBarButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only reactor models react to the back button; clicks with any other model do
            // nothing.
            if(sayUIModel instanceof SayUIReactorModel) {
                String backTarget = findCommandTarget("back_cmd");
                // With no "back_cmd" entry no target is invoked, but the model is still notified
                // below.
                if (backTarget != null) {
                    ((SayUIReactorModel) sayUIModel).reactorSection.invokeTarget(backTarget);
                }
                // Called after the target is invoked, so the model sees the click after the back
                // navigation was requested.
                sayUIModel.topTitleButtonClicked();
            }
        }
    };

    /**
     * Find command target
     * @param commandId command id
     * @return command target
     */
    private String findCommandTarget(String commandId) {
        // Scans the parallel commandIds and commandTargets arrays, so index i of one pairs with
        // index i of the other. The first match wins. For example, ids {"next_cmd","back_cmd"}
        // with targets {"a","b"} give "b" for "back_cmd".
        if (sayUIModel instanceof SayUIReactorModel) {
            SayUIReactorModel reactorModel = (SayUIReactorModel) sayUIModel;
            ContentObject obj = reactorModel.contentObject;

            if (obj instanceof DisplayableObject) {
                DisplayableObject displayableObject = (DisplayableObject) obj;
                // Walks the length of commandIds and reads commandTargets at the same index, so
                // commandTargets must be at least as long.
                for (int i = 0; i < displayableObject.commandIds.length; i++) {
                    if (displayableObject.commandIds[i].equals(commandId)) {
                        return displayableObject.commandTargets[i];
                    }
                }
            }
        }
        // Returned when the model is not a reactor model, the content is not a DisplayableObject,
        // or no id matches.
        return null;
    }

    /**
     * Sets visibility of custom button
     * @param isVisible true if the buttons should be shown, otherwise false
     */
    public void setCustomButtonVisibility(boolean isVisible) {
        // Does nothing when the custom button was never set up during init.
        if (customButton != null) {
            if (isVisible) {
                customButton.setVisibility(View.VISIBLE);
            } else {
                // GONE, unlike INVISIBLE, also releases the button's space, so the title can use
                // it.
                customButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets custom button icon
     * @param drawable new drawable
     */
    public void setCustomButtonIcon(Drawable drawable) {
        // Expects a non-null model and a customButton found during init. It repeats the init tint,
        // background and padding so the replacement icon matches the bar. The passed drawable's
        // own color filter is changed.
        drawable.setColorFilter(sayUIModel.getColorForIdentifier("C8"), PorterDuff.Mode.MULTIPLY);
        customButton.setImageDrawable(drawable);
        customButton.setBackgroundColor(sayUIModel.getColorForIdentifier("C6"));
        customButton.setPadding(2, 2, 2, 2);
    }

    /**
     * Getter for custom text button
     * @return custom text button
     */
    public Button getCustomTextButton() {
        // Null when the bar was built with a null model.
        return customTextButton;
    }
}
