package com.drabevan.say.ui.items;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.contentmodels.SayUIWebViewReactorModel;
import com.drabevan.say.ui.controllers.SayUIWebViewController;

/**
 * Bottom-aligned web view navigation bar. It is only built when a model is passed in; the
 * Context-only and XML constructors leave it empty.
 */
public class SayUIWebViewBottomToolbar extends SayUIWebViewNavigationToolbar
{
    private SayUIWebViewReactorModel webViewSayUIModel;

    public SayUIWebViewBottomToolbar(Context context, SayUIWebViewReactorModel webViewSayUIModel,
            SayUIWebViewController sayUIWebViewControl)
    {
        super(context);
        this.sayUIWebViewControl = sayUIWebViewControl;
        this.webViewSayUIModel = webViewSayUIModel;
        initToolbar(context);
    }

    public SayUIWebViewBottomToolbar(Context context)
    {
        super(context);
        initToolbar(context);
    }

    public SayUIWebViewBottomToolbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initToolbar(context);
    }

    /**
     * Creates the button toolbar view and sets the background colours of the
     * buttons.
     * 
     * @param context context
     */
    private void initToolbar(Context context)
    {
        // only proceed if the sayUIModel has been initialised
        if (webViewSayUIModel != null)
        {
            // set the linear layout as horizontal, aligned to the bottom
            setOrientation(HORIZONTAL);
            setGravity(Gravity.BOTTOM);
            setWeightSum(0);
            setBackgroundColor(Color.TRANSPARENT);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            setLayoutParams(params);

            // inflate the webpage kit toolbar view so the menu buttons can be
            // referenced later by calling findViewById().
            LayoutInflater.from(getContext()).inflate(R.layout.say_ui_web_view_bottom_toolbar, this, true);

            // set the background colour of the toolbar
            LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.web_view_bottom_toolbar_layout);
            toolbarLayout.setBackgroundColor(webViewSayUIModel.getColorForIdentifier("C6"));

            // update the button icons with the color from the webviewsayuimodel
            addButtons(webViewSayUIModel);
        }// end if
    }

    /**
     * While loading, the progress bar replaces the refresh button in the same place. Both are
     * null-checked because they only exist once the toolbar has been built.
     */
    public void setLoading(boolean showProgress)
    {
        if (showProgress)
        {
            // show progress indicator
            if (refreshButton != null)
            {
                refreshButton.setVisibility(View.GONE);
            }
            if (progressBar != null)
            {
                progressBar.setVisibility(View.VISIBLE);
            }
        } else
        {
            // We have finished loading
            if (refreshButton != null)
            {
                refreshButton.setVisibility(View.VISIBLE);
            }
            if (progressBar != null)
            {
                progressBar.setVisibility(View.GONE);
            }
        }// end if
    }
}
