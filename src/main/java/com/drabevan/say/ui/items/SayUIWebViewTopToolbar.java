/*
 * A top toolbar view that inflates its own layout and colours the back button, question text and
 * optional top view from the model's identifier-keyed colours, then leaves the remaining buttons
 * to addButtons. A tap on the back button looks up a "back_cmd" target in the model. When one
 * exists, it locks the root activity to portrait and invokes that target through the model's
 * reactor section. On a configuration change the children are torn down and re-inflated,
 * initToolbar runs in reinit mode so it does not inflate a second time, and the saved loading flag
 * is reapplied.
 */
package com.drabevan.say.ui.items;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.contentmodels.SayUIWebViewReactorModel;
import com.drabevan.say.ui.controllers.SayUIWebViewController;
import com.dorvovik.ReactorController;

public class SayUIWebViewTopToolbar extends SayUIWebViewNavigationToolbar {

    /**
     * Source of colours, question text and command targets; only the first constructor sets it,
     * and while it is null initToolbar builds nothing.
     */
    private SayUIWebViewReactorModel webViewSayUIModel;

    /**
     * Controller and model are assigned before initToolbar because initToolbar reads both of them.
     */
    public SayUIWebViewTopToolbar(Context context, SayUIWebViewReactorModel webViewSayUIModel, SayUIWebViewController sayUIWebViewControl) {
        super(context);
        this.sayUIWebViewControl = sayUIWebViewControl;
        this.webViewSayUIModel = webViewSayUIModel;
        initToolbar(context);
    }

    /**
     * The model stays null here, so the initToolbar call below returns without inflating or
     * styling anything.
     */
    public SayUIWebViewTopToolbar(Context context) {
        super(context);
        initToolbar(context);
    }

    public SayUIWebViewTopToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initToolbar(context);
    }

    public SayUIWebViewTopToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initToolbar(context);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Inflation goes through the root activity rather than this view's own context.
        LayoutInflater mInflater = LayoutInflater.from(ReactorController.reactorController.getRootActivity());
        // Clearing first keeps the inflate below from appending a second copy of the layout to the
        // old children.
        this.removeAllViews();
        mInflater.inflate(R.layout.say_ui_web_view_top_toolbar, this);
        // Reinit mode skips the inflate inside initToolbar, since the layout was just inflated
        // above.
        reinitToolbar(this.getContext());
        // Restores refresh button and progress bar visibility from the last stored flag, so a
        // rotation mid-load still shows the progress bar.
        setLoading(isLoading);
    }

    private void reinitToolbar(Context context) {
        initToolbar(context, true);
    }

    private void initToolbar(Context context) {
        initToolbar(context, false);
    }

    /**
     * Last loading state, read back by onConfigurationChanged after the layout is rebuilt.
     */
    private boolean isLoading = false;

    /**
     * isReinit is true only when the caller has already inflated the layout into this view.
     */
    private void initToolbar(Context context, boolean isReinit) {
        if (webViewSayUIModel != null) {

            if (!isReinit) {
                LayoutInflater mInflater = LayoutInflater.from(context);
                mInflater.inflate(R.layout.say_ui_web_view_top_toolbar, this, true);
            }

            setOrientation(HORIZONTAL);
            setGravity(Gravity.TOP);
            setWeightSum(0);
            setBackgroundColor(Color.TRANSPARENT);

            // These params pin the toolbar to the top at full width and take effect only under a
            // RelativeLayout parent.
            RelativeLayout.LayoutParams layPar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layPar.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            this.setLayoutParams(layPar);

            LinearLayout toolbar_layout = (LinearLayout) findViewById(R.id.web_view_top_toolbar_layout);
            toolbar_layout.setBackgroundColor(webViewSayUIModel.getColorForIdentifier("C3"));

            ImageButton backButton = (ImageButton)findViewById(R.id.back_button);

            Drawable backButtonImage = getResources().getDrawable(R.drawable.chevron_back_x);
            // MULTIPLY tints the chevron image with colour C8 while keeping its transparency.
            backButtonImage.setColorFilter(webViewSayUIModel.getColorForIdentifier("C8"), PorterDuff.Mode.MULTIPLY);
            backButton.setImageDrawable(backButtonImage);
            backButton.setBackgroundColor(webViewSayUIModel.getColorForIdentifier("C6"));
            backButton.setOnClickListener(this.onToolbarButtonClickListener);


            TextView topText = (TextView)findViewById(R.id.top_text);
            topText.setText(webViewSayUIModel.getHtmlQuestionText());
            topText.setBackgroundColor(webViewSayUIModel.getColorForIdentifier("C6"));
            topText.setTextColor(webViewSayUIModel.getColorForIdentifier("C2"));
            sayUIWebViewControl.setCustomFontForView(context, topText);

            View topView = this.findViewById(R.id.top_view);
            // The layout may lack a top_view, so it is styled only when it is found.
            if(topView != null)
                topView.setBackgroundColor(webViewSayUIModel.getColorForIdentifier("C6"));

            // Runs last, after the layout and styling are in place.
            this.addButtons(webViewSayUIModel);
        }
    }

    /**
     * Shared by the back button; clicks from any other view id are ignored.
     */
    private OnClickListener onToolbarButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
           if(v.getId() == R.id.back_button) {
                String link = webViewSayUIModel.findCommandTarget("back_cmd");
                // With no "back_cmd" target in the model, the tap does nothing.
                if(link != null) {
                    //need to set the orientation manually
                    ReactorController.reactorController.getRootActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    //And now perform the back command
                    webViewSayUIModel.reactorSection.invokeTarget(link);
                }
            }
        }
    };

    /**
     * The null checks cover toolbars whose buttons were never created, for example when the model
     * was null.
     */
    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
        if(isLoading){
            if(refreshButton != null)
                refreshButton.setVisibility(View.GONE);
            if(progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
        }else{
            if(refreshButton != null)
                refreshButton.setVisibility(View.VISIBLE);
            if(progressBar != null)
                progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the flag without changing visibility, which takes effect only at the next
     * configuration change.
     */
    public void setIsLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }
}
