package com.drabevan.say.ui.items;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.contentmodels.SayUIWebViewReactorModel;
import com.drabevan.say.ui.controllers.SayUIWebViewController;

/**
 * Base for web view toolbars. Subclasses inflate a layout holding the button ids and then call
 * addButtons; sayUIWebViewControl must be set before any button is clicked.
 */
public abstract class SayUIWebViewNavigationToolbar extends LinearLayout
{
    protected ImageButton backButton;
    protected ImageButton forwardButton;
    public ImageButton refreshButton;
    public ProgressBar progressBar;

    protected SayUIWebViewController sayUIWebViewControl;

    // on click listener handles whichever toolbar button is clicked and
    // executes the relevant action
    private android.view.View.OnClickListener onToolbarButtonClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            if (v.getId() == R.id.previous_button)
            {
                // navigate to the previous page shown in this web view
                sayUIWebViewControl.goBack();
            } else if (v.getId() == R.id.forward_button)
            {
                // navigate to the next page shown in this web view
                sayUIWebViewControl.goForward();
            } else if (v.getId() == R.id.refresh_button)
            {
                // reload the page shown in this web view
                sayUIWebViewControl.reload();
            }
        }
    };

    public SayUIWebViewNavigationToolbar(Context context)
    {
        super(context);
    }

    public SayUIWebViewNavigationToolbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SayUIWebViewNavigationToolbar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Retrieve and store instances of each button for use to reference the
     * button later.
     */
    protected void addButtons(SayUIWebViewReactorModel webViewSayUIModel)
    {
        if (webViewSayUIModel != null)
        {
            // find the previous button, if cannot find, return
            backButton = (ImageButton) findViewById(R.id.previous_button);
            if (backButton == null)
                return;
            // set color for the say ui model and set listener for previous
            // button
            Drawable chevron = getResources().getDrawable(R.drawable.chevron_thin_left);
            // MULTIPLY tints the chevron icon with the model colour while keeping its shape.
            chevron.setColorFilter(webViewSayUIModel.getColorForIdentifier("C8"), PorterDuff.Mode.MULTIPLY);
            backButton.setImageDrawable(chevron);
            backButton.setBackgroundColor(webViewSayUIModel.getColorForIdentifier("C6"));
            backButton.setOnClickListener(onToolbarButtonClickListener);

            // find the forward button, and set color, add onclick listener
            forwardButton = (ImageButton) findViewById(R.id.forward_button);
            chevron = getResources().getDrawable(R.drawable.chevron_thin_right);
            chevron.setColorFilter(webViewSayUIModel.getColorForIdentifier("C8"), PorterDuff.Mode.MULTIPLY);
            forwardButton.setImageDrawable(chevron);
            forwardButton.setBackgroundColor(webViewSayUIModel.getColorForIdentifier("C6"));
            forwardButton.setOnClickListener(onToolbarButtonClickListener);

            // set refresh view background with same color
            LinearLayout refreshViewRelativeLayout = (LinearLayout) findViewById(R.id.refresh_view);
            refreshViewRelativeLayout.setBackgroundColor(webViewSayUIModel.getColorForIdentifier("C6"));

            // find refresh button, and set refresh icon, color, onclick listener
            refreshButton = (ImageButton) findViewById(R.id.refresh_button);
            Drawable refresh = getResources().getDrawable(R.drawable.refresh);
            refreshButton.setImageDrawable(refresh);
            refreshButton.setBackgroundColor(webViewSayUIModel.getColorForIdentifier("C6"));
            refreshButton.setOnClickListener(onToolbarButtonClickListener);
            refreshButton.setVisibility(View.VISIBLE);

            // find progress bar, and set hidden
            progressBar = (ProgressBar) findViewById(R.id.progress_bar);
            progressBar.setVisibility(View.GONE);

            // set refresh view layout params
            LayoutParams refreshViewparams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.6f);
            refreshViewparams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

        }// end if
    }
}
