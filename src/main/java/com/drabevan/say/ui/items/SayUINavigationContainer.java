package com.drabevan.say.ui.items;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.drabevan.say.ui.R;
import com.drabevan.say.ui.contentmodels.SayUIChoiceInputReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIMultitypeBarcodeInputReactorModel;
import com.drabevan.say.ui.controllers.SayUIViewController;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.survey.SurveyInstance;

/**
 * Say UI Navigation Container class
 */
public class SayUINavigationContainer extends FrameLayout {

    /**
     * Number of milliseconds in which a repeated click on the same button is ignored
     */
    private static final int NR_OF_MILLIS_TO_WAIT = 2000;
    /**
     * Section property read once in the constructor. Only the exact string "1" turns the separate
     * action button on, and any other value or null leaves it off.
     */
    private static final String PROPERTY_USE_SEPARATE_ACTION_BUTTON = "use-separate-action-button";
    /**
     * Style key for the separate action button label. When the model has no value for it, the
     * label falls back to "MORE".
     */
    private static final String SAY_UI_SEPARATE_ACTION_BUTTON_TEXT = "sayui-separate-action-button-text";

    /**
     * Id of the last clicked button
     */
    private int buttonClicked = -1;

    /**
     * Time of the last click
     */
    private long buttonClickedTimestamp = 0;

    /**
     * Flag to represent if a show/hide extended fab animation is in progress
     */
    private boolean isAnimatingExtendedFab = false;

    /**
     * Flag to represent if static extended fab text is showing
     */
    private boolean isStaticExtendedFabShowing = false;

    /**
     * Flag to indicate if a separate action button should be used
     */
    private boolean useSeparateActionButton = false;

    /**
     * Flag to represent if a extended fab is showing
     */
    private boolean isExtendedFabShowing = false;

    /**
     * Toolbar view
     */
    private View navigationToolbarView;

    /**
     * The model reference
     */
    private final SayUIInterface sayUIModel;

    /**
     * The ViewController reference
     */
    private final SayUIViewController sayUIViewControl;

    /**
     * Reference to the separate action button fab
     */
    private ExtendedFloatingActionButton actionButtonFab;

    /**
     * Reference to the next fab
     */
    private FloatingActionButton fabNextButton;

    /**
     * Reference to the fab container
     */
    private LinearLayout fabContainer;

    /**
     * Text fab, used instead of the next fab for multitype barcode questions
     */
    private ExtendedFloatingActionButton extendedTextFab;

    /**
     * Extended fab showing the tooltip text
     */
    private TextView extendedFab;

    /**
     * These four animations are loaded only when a model is present. With a null model they stay
     * null, and so do the views below.
     */
    private Animation shakeAnimation;
    private Animation showAndHideExtendedFab;
    private Animation showExtendedFab;
    private Animation hideExtendedFab;

    /**
     * Flag to indicate state of navigation container
     */
    private NavigationState currentNavigationState = NavigationState.StateInfo;

    /**
     * Store next button tooltip
     */
    private String tooltip;

    /**
     * Listener for show/hide extended fab
     */
    private final Animation.AnimationListener showAndHideextendedFabAnimationListener = new Animation.AnimationListener() {
        // Marks the fade-in-then-out animation as running, so a click in the info state shakes the
        // tooltip instead of starting it again.
        @Override
        public void onAnimationStart(Animation animation) {
            isAnimatingExtendedFab = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The combined animation ends with the tooltip hidden, so the showing flag is cleared
            // here and not by the caller.
            isAnimatingExtendedFab = false;
            isExtendedFabShowing = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Listener for hide extended fab
     */
    private final Animation.AnimationListener hideExtendedFabAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // Hiding also counts as animating. Taps during the fade-out do not restart the show
            // animation.
            isAnimatingExtendedFab = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Both flags are cleared when the hide ends, even though hideExtendedFab already
            // cleared the showing flag.
            isAnimatingExtendedFab = false;
            isExtendedFabShowing = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Listener for shake animation
     */
    private final Animation.AnimationListener shakeAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // The shake sets the same busy flag as the show and hide animations, so taps during a
            // shake are not treated as a new show.
            isAnimatingExtendedFab = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // A shake only moves the tooltip, so unlike the other listeners it leaves the showing
            // flag alone.
            isAnimatingExtendedFab = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * States of the next button. StateInfo is the initial state: a tap shows the tooltip and does
     * not advance. StateJumpInsideQuestion both shows the tooltip and advances, and it bypasses
     * the double-click filter.
     */
    public enum NavigationState {
        StateNext, StateSkip, StateInfo, StateJumpInsideQuestion
    }

    /**
     * Constructor for the navigation container
     *
     * @param context       Context
     * @param sayUIModel    Model reference
     * @param sayUIViewControl ViewControl reference
     */
    public SayUINavigationContainer(Context context, SayUIInterface sayUIModel, SayUIViewController sayUIViewControl) {
        super(context);

        this.sayUIModel = sayUIModel;
        this.sayUIViewControl = sayUIViewControl;

        // The current section must already exist when this view is built, because its property is
        // read before any views are inflated.
        if ("1".equals(ReactorController.reactorController.getCurrentSection().getPropertyValue(PROPERTY_USE_SEPARATE_ACTION_BUTTON))) {
            this.useSeparateActionButton = true;
        }

        // Inflation and all view lookups happen in here. Every later method assumes those lookups
        // succeeded.
        initNavigationContainer(context);
    }

    private void initNavigationContainer(Context context) {
        // With a null model nothing is inflated and every view field stays null. Calling the
        // update or show methods in that case would throw.
        if (sayUIModel != null) {
            // The inflater comes from the root activity rather than the given context, so the
            // layout takes the activity theme.
            LayoutInflater inflater = LayoutInflater.from(ReactorController.reactorController.getRootActivity());
            inflater.inflate(R.layout.say_ui_navigation_container, this, true);

            navigationToolbarView = this.findViewById(R.id.navigation_top_toolbar_layout);

            ImageButton topBackButton = this.findViewById(R.id.top_back_button);
            ImageButton topPauseButton = this.findViewById(R.id.top_pause_button);
            View navigationBarDivider = this.findViewById(R.id.navigation_bar_divider);

            // Main navigation bar buttons
            fabContainer = this.findViewById(R.id.fab_container);
            // The fab and the text fab share one click listener. Barcode-style models use the text
            // fab in place of the round next button.
            fabNextButton = this.findViewById(R.id.fab);
            extendedTextFab = this.findViewById(R.id.text_fab);
            extendedFab = this.findViewById(R.id.extended_fab);
            actionButtonFab = this.findViewById(R.id.separate_action_button_fab);

            // Listeners
            topBackButton.setOnClickListener(onBackButtonClickListener);
            topPauseButton.setOnClickListener(onPauseButtonClickListener);
            fabNextButton.setOnClickListener(onFabNextButtonClickListener);
            actionButtonFab.setOnClickListener(onActionButtonClickListener);
            extendedTextFab.setOnClickListener(onFabNextButtonClickListener);

            // Color
            this.setBackgroundColor(sayUIModel.getColorForIdentifier("C5"));
            navigationToolbarView.setBackgroundColor(sayUIModel.getColorForIdentifier("C5"));

            topBackButton.setColorFilter(sayUIModel.getColorForIdentifier("C8"));
            topPauseButton.setColorFilter(sayUIModel.getColorForIdentifier("C8"));

            fabNextButton.setBackgroundTintList(ColorStateList.valueOf(sayUIModel.getColorForIdentifier("C8")));
            actionButtonFab.setBackgroundTintList(ColorStateList.valueOf(sayUIModel.getColorForIdentifier("C8")));
            extendedTextFab.setBackgroundTintList(ColorStateList.valueOf(sayUIModel.getColorForIdentifier("C8")));
            extendedTextFab.setTextColor(this.getResources().getColor(R.color.white));
            navigationBarDivider.setBackgroundColor(sayUIModel.getColorForIdentifier("C8"));
            ((GradientDrawable) extendedFab.getBackground()).setColor(this.getResources().getColor(R.color.grey));
            extendedFab.setTextColor(this.getResources().getColor(R.color.white));
            actionButtonFab.setTextColor(this.getResources().getColor(R.color.white));
            actionButtonFab.setIconTint(ColorStateList.valueOf(this.getResources().getColor(R.color.white)));
            // The label is set even when the button is later hidden, so it is ready if
            // updateNextButton shows the button.
            actionButtonFab.setText(sayUIModel.getStyleString(SAY_UI_SEPARATE_ACTION_BUTTON_TEXT, "MORE"));

            // Configure the different items
            configureNextButton(context);
            configureSeparateActionButton();
            configureBackButton(topBackButton);

            // Load animations
            shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake);
            showAndHideExtendedFab = AnimationUtils.loadAnimation(context, R.anim.extended_fab);
            showExtendedFab = AnimationUtils.loadAnimation(context, R.anim.extended_fab_show);
            hideExtendedFab = AnimationUtils.loadAnimation(context, R.anim.extended_fab_hide);

            // Listeners for animations
            showAndHideExtendedFab.setAnimationListener(showAndHideextendedFabAnimationListener);
            shakeAnimation.setAnimationListener(shakeAnimationListener);
            hideExtendedFab.setAnimationListener(hideExtendedFabAnimationListener);
        }
    }

    /**
     * Sets visibility of back button container
     *
     * @param topBackButton Back button
     */
    private void configureBackButton(ImageButton topBackButton) {
        if (sayUIModel.isBackButtonDisabled()) {
            topBackButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets visibility of separate action button
     */
    private void configureSeparateActionButton() {
        // If a separate action button should be used, configure it
        if (useSeparateActionButton && sayUIViewControl.actionButton != null) {
            this.actionButtonFab.setVisibility(VISIBLE);
        } else {
            this.actionButtonFab.setVisibility(GONE);
        }
    }

    /**
     * Executes the define "nextbutton" rule. Makes the next button in the
     * bottom bar appear
     *
     * @param context Context
     */
    private void configureNextButton(Context context) {
        // Get the current question from the model and check if answered:
        SurveyInstance mSurveyInstance = sayUIModel.getSurveyInstance();
        if (mSurveyInstance != null) {
            // If a survey is present, it must have a currently showing question. "0" means
            // unanswered; any other count, including a non-numeric one, counts as answered.
            String correspondingSurveyAnswerCount = mSurveyInstance.getAnswerCount(mSurveyInstance.getCurrentlyShowingQuestion().getSurveyItem().alias);
            boolean questionHasBeenAnswered = !correspondingSurveyAnswerCount.equals("0");

            // An answered question shows its next control at once and skips every delay rule
            // below.
            if (questionHasBeenAnswered) {
                if (sayUIModel instanceof SayUIMultitypeBarcodeInputReactorModel) {
                    fabNextButton.setVisibility(View.GONE);
                    extendedTextFab.setVisibility(View.VISIBLE);
                } else {
                    fabNextButton.setVisibility(View.VISIBLE);
                }

                return;
            }
        }

        // Get the original value configured in definition or survey
        int showNextAfterSeconds = sayUIModel.getNextButtonOptions();

        // If this has not been specified to the individual question, use instant mode for auto-advancing choice questions
        if (showNextAfterSeconds == Integer.MIN_VALUE) {
            if (sayUIModel instanceof SayUIChoiceInputReactorModel && ((SayUIChoiceInputReactorModel) sayUIModel).getChoiceInput() != null && sayUIModel.isAutoAdvance())
                showNextAfterSeconds = -1;
            else
                showNextAfterSeconds = 0;
        }

        if (showNextAfterSeconds == -1) {
            // The button is hidden only for a required choice question that auto-advances. An
            // optional one keeps the button so the respondent can skip it.
            if (sayUIModel instanceof SayUIChoiceInputReactorModel && ((SayUIChoiceInputReactorModel) sayUIModel).getChoiceInput() != null && sayUIModel.isAutoAdvance() && ((((SayUIChoiceInputReactorModel) sayUIModel)).isOptionalResponse() == false)) {
                fabNextButton.setVisibility(View.GONE);
            }
            // Next button already visible, no action needed
        } else if (showNextAfterSeconds == 0) {
            if (sayUIModel instanceof SayUIMultitypeBarcodeInputReactorModel) {
                fabNextButton.setVisibility(View.GONE);
                extendedTextFab.setVisibility(View.VISIBLE);
            }
        } else if (showNextAfterSeconds > 0) {
            if (sayUIModel instanceof SayUIMultitypeBarcodeInputReactorModel) {
                fabNextButton.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the layout space, so the fade-in later does not
                // shift other views.
                extendedTextFab.setVisibility(View.INVISIBLE);
            } else {
                fabNextButton.setVisibility(View.INVISIBLE);
            }

            // The delayed task is never cancelled. If this view is removed before it runs, it
            // still fades in the detached button.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation button_fade_in = AnimationUtils.loadAnimation(context, R.anim.button_fade_in);
                    if (sayUIModel instanceof SayUIMultitypeBarcodeInputReactorModel) {
                        extendedTextFab.startAnimation(button_fade_in);
                        extendedTextFab.setVisibility(View.VISIBLE);
                    } else {
                        fabNextButton.startAnimation(button_fade_in);
                        fabNextButton.setVisibility(View.VISIBLE);
                    }
                }
            }, sayUIModel.getNextButtonOptions() * 1000);

        }
    }

    /**
     * OnClickListener for the back button
     */
    private final View.OnClickListener onBackButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Repeated back taps within 2000 ms are dropped, so one press cannot step back more
            // than one question.
            if (isButtonAlreadyClicked(System.currentTimeMillis(), v.getId()))
                return;

            // Else, go to previous question
            if (!sayUIModel.isBackButtonDisabled()) {
                sayUIViewControl.invokePreviousButton();
            }
        }
    };

    /**
     * OnClickListener for the pause button
     */
    private final View.OnClickListener onPauseButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isButtonAlreadyClicked(System.currentTimeMillis(), v.getId()))
                return;

            ReactorSection currentReactorSection = ReactorController.reactorController.getCurrentSection();
            // Hands control to the section through a fixed target name, passing the UI that is
            // currently shown.
            currentReactorSection.invokeTarget("compass_pause_msg_txt", currentReactorSection.getCurrentUI());
        }
    };

    /**
     * OnClickListener for the custom button
     */
    private final View.OnClickListener onActionButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // This listener has no double-click filter, so every tap invokes the custom button.
            sayUIViewControl.invokeCustomButton();
        }
    };

    /**
     * OnClickListener for the fab next button
     */
    private final View.OnClickListener onFabNextButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The filter is keyed by view id, so a tap on the fab and a tap on the text fab within
            // 2000 ms are both accepted.
            if (isButtonAlreadyClicked(System.currentTimeMillis(), v.getId())) {
                return;
            }

            // If there is a custom action button
            if (sayUIViewControl.actionButton != null && currentNavigationState != NavigationState.StateJumpInsideQuestion && currentNavigationState != NavigationState.StateInfo && !useSeparateActionButton) {
                sayUIViewControl.invokeCustomButton();
            } else if (currentNavigationState == NavigationState.StateJumpInsideQuestion) {
                // In this state the tooltip is shown and the question advances, both on the same
                // tap.
                extendedFab.setText(tooltip);

                if (!isStaticExtendedFabShowing && !isAnimatingExtendedFab) {
                    showExtendedFab();
                }

                sayUIViewControl.invokeNextButton();
            } else if (currentNavigationState == NavigationState.StateNext || currentNavigationState == NavigationState.StateSkip) {
                sayUIViewControl.invokeNextButton();
            } else if (currentNavigationState == NavigationState.StateInfo) {
                // With no tooltip set, a tap in the info state does nothing.
                if (tooltip != null) {
                    extendedFab.setText(tooltip);

                    if (!isStaticExtendedFabShowing && !isAnimatingExtendedFab) {
                        // If the tooltip is already up or animating, shake it instead of
                        // restarting the fade.
                        showAndHideExtendedFab();                    } else {
                        startExtendedFabShakeAnimation();
                    }
                }
            }
        }
    };

    /**
     * Use this method to filter out a time period to prevent double/accidental clicks
     *
     * @param currentTimestamp Time in millisecond
     * @param buttonID         ID of the button that was clicked
     * @return True if this view and button was clicked in the last 2000 ms, else false
     */
    private boolean isButtonAlreadyClicked(long currentTimestamp, int buttonID) {
        // If question jump button is clicked with answer fab, allow it
        if (currentNavigationState == NavigationState.StateJumpInsideQuestion) {
            return false;
        }

        // A click on a different button is always accepted and becomes the new reference for the
        // 2000 ms window.
        if (this.buttonClicked == buttonID) {
            long millisSinceLastClick = currentTimestamp - this.buttonClickedTimestamp;
            if (millisSinceLastClick < NR_OF_MILLIS_TO_WAIT) {
                return true;
            }
        }

        // The timestamp is only updated on accepted clicks, so a rejected click does not extend
        // the window.
        this.buttonClicked = buttonID;
        this.buttonClickedTimestamp = currentTimestamp;
        return false;
    }

    /**
     * Updates the next fab button color and set the tooltip
     *
     * @param tooltip                Tooltip for next button
     * @param currentNavigationState Set the new state for the next button (see NavigationState class for types)
     */
    public void updateNextButton(String tooltip, NavigationState currentNavigationState) {
        this.tooltip = tooltip;

        // If we are in Multitype Barcode question, show the tooltip
        if (sayUIModel instanceof SayUIMultitypeBarcodeInputReactorModel) {
            // The tooltip text is set even when the fab is missing. With a null model,
            // extendedTextFab is null and this line throws.
            extendedTextFab.setText(tooltip);
        }

        // The state is stored only when the views were inflated. Otherwise the previous state is
        // kept.
        if (fabNextButton != null) {
            this.currentNavigationState = currentNavigationState;

            if (currentNavigationState == NavigationState.StateNext || this.currentNavigationState == NavigationState.StateSkip) {
                fabNextButton.setBackgroundTintList(ColorStateList.valueOf(sayUIModel.getColorForIdentifier("C8")));

                // Show the separate action button (if it should be shown)
                if (sayUIViewControl.actionButton != null && useSeparateActionButton) {
                    actionButtonFab.setVisibility(VISIBLE);
                }

                // If the tooltip fab is visible, hide it
                hideExtendedFab();
            } else if (this.currentNavigationState == NavigationState.StateInfo) {
                // Hide the action button fab if we are in an info state
                actionButtonFab.setVisibility(GONE);

                // Grey tint marks the next button as not ready in the info state.
                fabNextButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.grey)));
            } else if (this.currentNavigationState == NavigationState.StateJumpInsideQuestion) {
                // Hide the action button (but only if a custom button is specified and we are using a separate action button)
                if (sayUIViewControl.actionButton != null && useSeparateActionButton) {
                    actionButtonFab.setVisibility(GONE);
                }

                fabNextButton.setBackgroundTintList(ColorStateList.valueOf(sayUIModel.getColorForIdentifier("C8")));
            }
        }
    }

    /**
     * An empty tooltip still sets the text but never shows the static tooltip. The flag prevents
     * running the show animation twice.
     */
    public void showStaticExtendedFab(String tooltipText) {
        extendedFab.setText(tooltipText);

        if (!isStaticExtendedFabShowing && !"".equals(tooltipText)) {
            isStaticExtendedFabShowing = true;
            extendedFab.startAnimation(showExtendedFab);
            extendedFab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * No-op unless the static tooltip is showing. It is set INVISIBLE so its layout space is kept.
     */
    public void hideStaticExtendedFab() {
        if (isStaticExtendedFabShowing) {
            isStaticExtendedFabShowing = false;
            extendedFab.startAnimation(hideExtendedFab);
            extendedFab.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The visibility is not changed here. The view only becomes visible by other means, such as
     * the static show.
     */
    public void showExtendedFab() {
        if (!isExtendedFabShowing) {
            isExtendedFabShowing = true;
            extendedFab.startAnimation(showExtendedFab);
        }
    }

    /**
     * Clears the flag before the hide animation's listener clears it again. Safe to call
     * repeatedly.
     */
    public void hideExtendedFab() {
        if (isExtendedFabShowing) {
            isExtendedFabShowing = false;
            extendedFab.startAnimation(hideExtendedFab);
            extendedFab.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A show that fades back out by itself. Its listener clears the showing flag when it ends.
     */
    public void showAndHideExtendedFab() {
        if (!isExtendedFabShowing) {
            isExtendedFabShowing = true;
            extendedFab.startAnimation(showAndHideExtendedFab);
        }
    }

    /**
     * Shakes only a tooltip that is already showing. Otherwise the call does nothing.
     */
    public void startExtendedFabShakeAnimation() {
        if (isExtendedFabShowing) {
            extendedFab.startAnimation(shakeAnimation);
        }
    }

    /**
     * Returns the current navigation state
     *
     * @return NavigationState
     */
    public NavigationState getCurrentNavigationState() {
        return currentNavigationState;
    }

    /**
     * Returns the fab container
     *
     * @return LinearLayout container for fabs
     */
    public LinearLayout getFabContainer() {
        return fabContainer;
    }

    /**
     * Returns the fab next button
     *
     * @return FloatingActionButton Next button
     */
    public FloatingActionButton getFabNextButton() {
        return fabNextButton;
    }

    /**
     * Returns the navigation toolbar view
     *
     * @return View
     */
    public View getNavigationToolbarView() {
        return navigationToolbarView;
    }

    /**
     * Sets a new navigation container state
     *
     * @param navigationState NavigationState
     */
    public void setCurrentNavigationState(NavigationState navigationState) {
        this.currentNavigationState = navigationState;
    }

    /**
     * Exposes the tooltip view directly. Changes made through it bypass the showing and animating
     * flags kept here.
     */
    public TextView getExtendedFab() {
        return extendedFab;
    }

    public boolean useSeparateActionButton() {
        return useSeparateActionButton;
    }
}
