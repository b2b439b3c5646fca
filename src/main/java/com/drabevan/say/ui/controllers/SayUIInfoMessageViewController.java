/*
 * Shows an informational survey screen with question text and, when the model provides them, an
 * image, a banner and a countdown; the next button is set to Next and never re-checked. initViews
 * assembles these inside the navigation container. getBannerView builds the banner either from a
 * view returned by the "getAdMobView" hook or from a survey resource image that opens a URL when
 * tapped. The countdown is computed from the "compass_timer" minutes minus the time elapsed since
 * the survey started. The inner Timer rewrites timerTextView every second, and viewWillDisappear
 * cancels it.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.contentmodels.SayUIInfoMessageReactorModel;
import com.drabevan.say.ui.interfaces.SayUIInfoMessageInterface;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.items.SayUINavigationContainer;
import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.content.StringItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class SayUIInfoMessageViewController extends SayUIViewController {
    /**
     * Stays null unless a countdown view was created.
     */
    private Timer timer;
    public SayUIInfoMessageInterface infoMessageModel;
    public View imageView;
    public TextView timerTextView;
    /**
     * Kept for the banner's click handler, which starts activities after initViews has returned.
     */
    private Context currentActivityContext;


    public SayUIInfoMessageViewController(Context currentActivityContext, SayUIInfoMessageInterface model) {
        super(currentActivityContext);
        infoMessageModel = model;
        initViews(currentActivityContext, null);
    }

    private void initViews(Context currentActivityContext, AttributeSet attrs) {
        this.currentActivityContext = currentActivityContext;
        rootView = getNavigationContainer(currentActivityContext);

        //  add the info message layout to the navigation container
        View infoMessageReactorLayoutView = LayoutInflater.from(currentActivityContext).inflate(R.layout.say_ui_info_message_layout, null);
        ViewGroup navigationContainerView = rootView.findViewById(R.id.navigation_container_view);
        navigationContainerView.addView(infoMessageReactorLayoutView);

        //  add the ad-banner (if present)
        if(getBannerView() != null) {
            // Full width; height is the ad height in dp converted to pixels.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    getDPInPixels(getAdHeightInDP(currentActivityContext), currentActivityContext)
            );

            bannerView.setLayoutParams(layoutParams);
            // Inserted at index 2 of the navigation container.
            navigationContainerView.addView(bannerView, 2);
        }

        //  add the header text
        LinearLayout textLayout = rootView.findViewById(R.id.text_layout);
        TextView questionTextView = getQuestionTextView(currentActivityContext,
                                                        infoMessageModel.getHtmlQuestionText(),
                                                        infoMessageModel.getColorForIdentifier("C2"));

        // Adds 20 dp on the left and 15 dp on the right to the padding the view already has, and
        // keeps its top and bottom padding.
        questionTextView.setPadding(getDpInPx(currentActivityContext, 20) + questionTextView.getPaddingLeft(),
                                    questionTextView.getPaddingTop(),
                                    getDpInPx(currentActivityContext, 15) + questionTextView.getPaddingRight(),
                                    questionTextView.getPaddingBottom());

        setCustomFontForView(currentActivityContext, questionTextView);
        textLayout.addView(questionTextView, 0);

        //if there is an image to show, display it below the question
        Bitmap questionImage = infoMessageModel.getQuestionImage(currentActivityContext);
        // The bitmap only decides whether an image view is added; getImageView receives the
        // question text view, not this bitmap.
        if(questionImage != null) {
            imageView = getImageView(currentActivityContext, questionTextView);
            textLayout.addView(imageView);
        }

        //get count down string item if available
        StringItem countDownStringItem = infoMessageModel.getCountDownStringItem();
        if (countDownStringItem != null)
            textLayout.addView(getCountDownView(currentActivityContext, countDownStringItem));

        // No validation runs, so the screen always offers Next.
        navigationContainer.updateNextButton(null, SayUINavigationContainer.NavigationState.StateNext);
    }

    /**
     * Acts only for SayUIInfoMessageReactorModel, compiling each property through reactorSection
     * first. A non-empty ad_unit_id takes priority and uses the hook. Otherwise a URL starting
     * with "http" in any letter case and a digits-only ad_resource build a local image banner. If
     * neither path produces a view, the current bannerView value is returned.
     */
    @Override
    protected View getBannerView(){
        if (infoMessageModel instanceof SayUIInfoMessageReactorModel) {
            SayUIInfoMessageReactorModel infoMessageReactorModel = (SayUIInfoMessageReactorModel) infoMessageModel;
            String adUnitID = infoMessageReactorModel.contentObject.getProperty("ad_unit_id");

            if (adUnitID != null) {
                adUnitID = infoMessageReactorModel.reactorSection.getCompiledText(adUnitID).toString();
            }

            String adLinkURL = infoMessageReactorModel.contentObject.getProperty("ad_url");
            if (adLinkURL != null) {
                adLinkURL = infoMessageReactorModel.reactorSection.getCompiledText(adLinkURL).toString();
            }

            String adImageName = infoMessageReactorModel.contentObject.getProperty("ad_resource");
            if (adImageName != null) {
                adImageName = infoMessageReactorModel.reactorSection.getCompiledText(adImageName).toString();
            }

            if (adUnitID != null && !adUnitID.equals("")) {
                //get AdMob view and use this
                HashMap<String, Object> hookParameters = new HashMap<>();
                hookParameters.put("ad_unit_id", adUnitID);
                // The hook is expected to put its view into the same map under "admob_view"; if
                // that key is absent, bannerView becomes null.
                ReactorController.reactorController.getHookManager().throwHook("getAdMobView", hookParameters);

                bannerView = (View) hookParameters.get("admob_view");
                if (bannerView != null) {
                    bannerView.setBackgroundColor(infoMessageModel.getColorForIdentifier("C5"));
                    // A generated id makes the banner addressable within the layout.
                    bannerView.setId(generateViewId());
                }

            } else {
                //if no AdMob, we can use internal customizable banner
                if (adLinkURL != null && !adLinkURL.equals("") &&
                        adLinkURL.toLowerCase().startsWith("http") &&
                        adImageName != null && TextUtils.isDigitsOnly(adImageName)) {
                    String surveyId = infoMessageModel.getSurveyInstance().getSurveyObject().getSurveyId();
                    Bitmap adImage = infoMessageReactorModel.getSurveyResourceImage(surveyId, adImageName);

                    if (adImage != null) {
                        LinearLayout adLayout = new LinearLayout(currentActivityContext);
                        adLayout.setBackgroundColor(infoMessageModel.getColorForIdentifier("C5"));

                        ImageView imageLayout = new ImageView(currentActivityContext);
                        imageLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                        imageLayout.setImageBitmap(adImage);
                        adLayout.addView(imageLayout);

                        // Copied into a final local so the anonymous listener can capture it.
                        final String resolvedAdUrl = adLinkURL;
                        adLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(resolvedAdUrl));
                                // NEW_TASK is added because the intent may be started from a
                                // non-activity context.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                // Checking resolveActivity first avoids ActivityNotFoundException
                                // when no app can open the URL; that case is only logged.
                                if (intent.resolveActivity(ReactorController.reactorController.rootActivity.getPackageManager()) != null) {
                                    currentActivityContext.startActivity(intent);
                                } else {
                                    Console.println("No app to handle Intent.ACTION_VIEW, URI intent on this device.");
                                }
                            }
                        });

                        bannerView = adLayout;
                        bannerView.setId(generateViewId());
                    }

                }
            }
        }

        return bannerView;
    }

    /**
     * compass_timer is in minutes; Long.parseLong throws NumberFormatException if the property is
     * missing or not numeric. For example, "30" gives 1,800,000 ms; with 600,000 ms elapsed the
     * countdown is 1,200,000 ms, shown as 00:20:00. Once elapsed time reaches the limit, the
     * countdown is 0.
     */
    private TextView getCountDownView(Context currentActivityContext, StringItem countDownStringItem) {
        String compassTimerString = countDownStringItem.getProperty("compass_timer");
        long compassTimeInMillis = Long.parseLong(compassTimerString) * 60 * 1000L;

        // surveyStartTime is subtracted from Date.getTime(), so it is treated as epoch
        // milliseconds.
        long surveyElapsedTime = new Date().getTime() - infoMessageModel.getSurveyInstance().surveyStartTime;
        long countdownMillis = 0;

        if (surveyElapsedTime < compassTimeInMillis) {
            countdownMillis = compassTimeInMillis - surveyElapsedTime;
        }

        // Ticks once per second.
        timer =  new Timer(countdownMillis, 1000);

        timerTextView = new TextView(currentActivityContext);
        timerTextView.setMovementMethod(LinkMovementMethod.getInstance());

        //set the style, as for question text
        timerTextView.setTextColor(infoMessageModel.getColorForIdentifier("C2"));
        setCustomFontForView(currentActivityContext, timerTextView);

        float timerSizeInPixels = currentActivityContext.getResources().getDimension(R.dimen.text_size_extra_extra_extra_large);
        timerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (timerSizeInPixels));

        // Placeholder shown until the first tick.
        timerTextView.setText("00:00:00");

        LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Weight 1 with centre gravity lets the timer take the remaining space in text_layout.
        textViewLayoutParams.weight = 1;
        textViewLayoutParams.gravity = Gravity.CENTER;
        timerTextView.setLayoutParams(textViewLayoutParams);

        // Starts at creation time, before the screen appears.
        timer.start();

        return timerTextView;
    }

    public class Timer extends CountDownTimer {

        public Timer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Resets to zeros in case the last tick showed a value above zero.
            timerTextView.setText("00:00:00");
            cancel();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            timerTextView.setText(getTimeString(millisUntilFinished));
        }

        /**
         * The millisecond count is formatted as a UTC time of day, so local offsets do not shift
         * it; for example, 3,725,000 ms becomes 01:02:05. Because HH is an hour of day, counts of
         * 24 hours or more wrap.
         */
        private String getTimeString(long millis) {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            format.setTimeZone(TimeZone.getTimeZone("UTC"));

            return format.format(millis);
        }
    }

    @Override
    public void viewWillDisappear() {
        // The timer is cancelled here, and viewWillAppear does not restart it.
        if (timer != null)
            timer.cancel();

        super.viewWillDisappear();
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
    }

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
    }

    @Override
    public SayUIInterface getModel() {
        return infoMessageModel;
    }
}
