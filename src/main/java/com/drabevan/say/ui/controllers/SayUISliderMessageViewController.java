/*
 * Builds a slider question screen whose range is the number of choices times 30, so each choice
 * owns a band of 30 progress steps. The constructor reads the model's choice lists and inflates
 * either an icons-only or a text-label layout into the navigation container. It then styles the
 * seek bar and places the thumb at an initial position. Each progress change stores the raw
 * progress in sliderQuestionIndex, refreshes the Next button and moves the label or icon shown
 * above the thumb. Work that needs measured layout, such as line counts and the thumb's x
 * position, is posted to the top text view so it runs after layout.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.interfaces.SayUISliderMessageInterface;
import com.drabevan.say.ui.items.SayUINavigationContainer;
import com.dorvovik.content.MenuItem;

import java.util.List;

public class SayUISliderMessageViewController extends SayUIViewController implements SeekBar.OnSeekBarChangeListener {
    public SayUISliderMessageInterface sliderMessageModel;

    public View imageView;
    private TextView textviewTop;
    private ImageView imageviewTop;
    private SeekBar seekBar;
    private View viewTop;
    private List<String> choiceListString;
    private List<MenuItem> choiceList;

    /**
     * Width of each choice's band in progress units: for example, 5 choices give a seek bar max of
     * 150, and choice 2 covers 60 to 89.
     */
    private static final int INCREASE_SLIDER_MAX_BY = 30;
    /**
     * Greatest line count found across all choice labels. Shorter labels are padded up to this
     * count so the label above the thumb keeps a constant height.
     */
    private int topTextNrOFLines = 0;

    /**
     * Holds the raw seek bar progress, not a choice index, once the slider is set or moved. A
     * value of -1 means nothing is selected, which keeps getAnswer null and the top label hidden.
     */
    public int sliderQuestionIndex = -1;
    private int screenWidth;

    public SayUISliderMessageViewController(Context context, SayUISliderMessageInterface mdl) {
        super(context);
        sliderMessageModel = mdl;
        choiceListString = sliderMessageModel.getChoiceListString();
        choiceList = sliderMessageModel.getChoiceList();
        initViews(context,null);
    }

    /**
     * Gives the thumb's x coordinate in the parent by scaling progress over the track between
     * twice the padding on each side. Example: left 0, right 1000, padding 20 gives w = 960 - 40 =
     * 920, and progress 75 of 150 gives 460 + 40 = 500.
     */
    private int getSliderPosition(){
        int w = (seekBar.getRight() - seekBar.getPaddingRight() * 2) - (seekBar.getLeft() + seekBar.getPaddingLeft() * 2);
        return (w * seekBar.getProgress())  / seekBar.getMax()  +  (seekBar.getLeft() + seekBar.getPaddingLeft() * 2);
    }

    private void initViews(Context context, AttributeSet attrs) {
        // load main layout
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // The floating label is a third of this width, both when first laid out and in the margin
        // clamping in validateSlider.
        screenWidth = dm.widthPixels;

        rootView = getNavigationContainer(context);
        ViewGroup container = rootView.findViewById(R.id.navigation_container_view);
        // The flag picks the layout, so only imageviewTop or only textviewTop is ever assigned.
        // Later code branches on the same flag to pick the one that exists.
        if(sliderMessageModel.displayChoiceIconsOnly()){
            container.addView(LayoutInflater.from(context).inflate(R.layout.say_ui_slider_icon_only_layout, null));
        }else {
            container.addView(LayoutInflater.from(context).inflate(R.layout.say_ui_slider_message_layout, null));
        }

        int defaultPadding = getDpInPx(context, 20);
        LinearLayout linearLayoutText = rootView.findViewById(R.id.text_layout);
        TextView tv_question = getQuestionTextView(context, sliderMessageModel.getHtmlQuestionText(), sliderMessageModel.getColorForIdentifier("C2"));
        int tv_question_left_right_padding = getDpInPx(context, 15);
        tv_question.setPadding(
                tv_question.getPaddingLeft() + defaultPadding,
                tv_question.getPaddingTop(),
                tv_question.getPaddingRight() + tv_question_left_right_padding,
                tv_question.getPaddingBottom());
        linearLayoutText.addView(tv_question, 0);

        // instruction text in line with regular text - part of the scrolling text view
        if (! sliderMessageModel.isOptionalResponse()) {
            TextView tv_instruction = getSubtitleTextView(context, sliderMessageModel.getInstructionText(), sliderMessageModel.getColorForIdentifier("C9"));
            tv_instruction.setPadding(defaultPadding, 0, defaultPadding, defaultPadding);
            linearLayoutText.addView(tv_instruction, 1);
        }

        // optional image
        if (sliderMessageModel.getQuestionImage(context) != null) {
            imageView = getImageView(context);

            if (! sliderMessageModel.isOptionalResponse())
                linearLayoutText.addView(imageView, 2);
            else
                linearLayoutText.addView(imageView, 1);
        }

        // setup slider
        seekBar = rootView.findViewById(R.id.slider1);
        seekBar.setOnSeekBarChangeListener(this);

        //Custom SeekBar Thumb
        Drawable thumb = context.getResources().getDrawable(R.drawable.slider_thumb);
        // MULTIPLY tints the thumb drawable with colour C7 while keeping its shading.
        thumb.setColorFilter(new PorterDuffColorFilter(sliderMessageModel.getColorForIdentifier("C7"), PorterDuff.Mode.MULTIPLY));
        seekBar.setThumb(thumb);

        //Custom SeekBar Progress
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {sliderMessageModel.getColorForIdentifier("C9"),sliderMessageModel.getColorForIdentifier("C9")});
        seekBar.setProgressDrawable(drawable);

        LinearLayout.LayoutParams textviewLayoutParams = new LinearLayout.LayoutParams(screenWidth / 3, ViewGroup.LayoutParams.WRAP_CONTENT);

        viewTop = rootView.findViewById(R.id.view_top);

        if(sliderMessageModel.displayChoiceIconsOnly()){
            ImageView imageviewLeft = rootView.findViewById(R.id.imageview_left);
            ImageView imageviewRight = rootView.findViewById(R.id.imageview_right);
            imageviewLeft.setImageBitmap(sliderMessageModel.getSliderLeftImage());
            imageviewRight.setImageBitmap(sliderMessageModel.getSliderRightImage());

            imageviewTop = rootView.findViewById(R.id.imageview_current);
        }else {

            textviewTop = rootView.findViewById(R.id.textview_top);
            int textColor = sliderMessageModel.getColorForIdentifier("C9");
            TextView textViewLeft = rootView.findViewById(R.id.textview_left);
            TextView textViewRight = rootView.findViewById(R.id.textview_right);

            setCustomFontForView(context, textviewTop);
            setCustomFontForView(context, textViewLeft);
            setCustomFontForView(context, textViewRight);

            // setup slider description
            textviewTop.setLayoutParams(textviewLayoutParams);
            textviewTop.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_normal));
            textviewTop.setTextColor(textColor);

            textViewLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_normal));
            textViewRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_normal));
            textViewLeft.setText(sliderMessageModel.getHtmlText(sliderMessageModel.getSliderLeftLabel()));
            textViewRight.setText(sliderMessageModel.getHtmlText(sliderMessageModel.getSliderRightLabel()));
            textViewLeft.setTextColor(textColor);
            textViewRight.setTextColor(textColor);

            // Only the text layout needs the line count. This posted task is queued before the one
            // from setInitialLayout, so the maximum is known before the first label is placed.
            validateTextViewMaxNrOfLines();
        }

        // The max must be set before setInitialLayout, because setProgress is clamped to it.
        int max = sliderMessageModel.getNumOfChoices();
        max*=INCREASE_SLIDER_MAX_BY;
        seekBar.setMax(max);

        // initial slider position
        setInitialLayout();
    }

    /**
     * A stored value of 0 or more puts the thumb in the middle of that choice's band: value 2
     * gives 2 * 30 + 15 = 75. Otherwise the thumb is centred on the track (5 choices give 75) and
     * the labels are hidden. setProgress fires onProgressChanged, which overwrites
     * sliderQuestionIndex, so the reset to -1 must come after it.
     */
    private void setInitialLayout(){
        int minIndex = 0;
        int maxIndex = sliderMessageModel.getNumOfChoices();
        int initialSliderPosition = sliderMessageModel.setInitialIntValueFromAnswerPacket();

        if (initialSliderPosition >= minIndex) {
            int position = (INCREASE_SLIDER_MAX_BY * initialSliderPosition) + 15;
            seekBar.setProgress(position);
            validateSlider(position);
        } else {
            int position = (INCREASE_SLIDER_MAX_BY * maxIndex) / 2;
            seekBar.setProgress(position);
            validateSlider(position);
            sliderQuestionIndex = -1;
            LinearLayout topTextLayout = rootView.findViewById(R.id.top_text_layout);
            topTextLayout.setVisibility(View.INVISIBLE);
            if(imageviewTop != null){
                imageviewTop.setVisibility(View.INVISIBLE);
            }
        }

        // Sets the Next button for the starting state, whether a stored answer or none.
        validateAnswer();
    }

    /**
     * The task runs after layout so getLineCount gives real values. Each label is put into the
     * hidden view in turn to keep the largest count, and the last label is left in place until
     * validateSlider replaces it.
     */
    private void validateTextViewMaxNrOfLines() {
        textviewTop.post(new Runnable() {
            @Override
            public void run() {
                textviewTop.setVisibility(View.INVISIBLE);
                for(int i = 0; i < choiceListString.size(); i++){
                    textviewTop.setText(sliderMessageModel.getHtmlText(choiceListString.get(i)));
                    if(topTextNrOFLines < textviewTop.getLineCount()){
                        topTextNrOFLines = textviewTop.getLineCount();
                    }
                }
                textviewTop.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Returns early when there are no labels. Otherwise it shows the picture or text for the band
     * that progress falls in, and reveals it only once an answer exists.
     */
    private void validateSlider(final int progress){
        if(choiceListString == null || choiceListString.size() == 0){
            return;
        }
        if(sliderMessageModel.displayChoiceIconsOnly()){
            int index = getIndexFromProgress(progress);
            imageviewTop.setImageBitmap(sliderMessageModel.getSliderImageForIndex(index));

            if(!imageviewTop.isShown() && sliderQuestionIndex >= 0){
                imageviewTop.setVisibility(View.VISIBLE);
            }
        }else{
            // This task is posted because it needs the label's line count and the seek bar's
            // measured position.
            textviewTop.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout topTextLayout = rootView.findViewById(R.id.top_text_layout);
                    if (topTextLayout != null && !topTextLayout.isShown() && sliderQuestionIndex >= 0) {
                        topTextLayout.setVisibility(View.VISIBLE);
                    }
                    int index = getIndexFromProgress(progress);
                    textviewTop.setText(sliderMessageModel.getHtmlText(choiceListString.get(index)));
                    // The leading newlines are written back into choiceListString. A padded choice
                    // therefore already has full height when the thumb returns to it. Example: a
                    // maximum of 3 lines and a 1-line label gives two newlines.
                    if (textviewTop.getLineCount() < topTextNrOFLines) {
                        for (int i = 0; i < topTextNrOFLines - textviewTop.getLineCount(); i++) {
                            choiceListString.set(index, "\n" + choiceListString.get(index));
                        }
                        textviewTop.setText(sliderMessageModel.getHtmlText(choiceListString.get(index)));
                    }
                    // The margin is the width of the spacer viewTop, which places the label
                    // centred over the thumb. It is clamped so the label ends at the track's right
                    // edge and never starts before 0. Example: a 900 px screen gives a 300 px
                    // label, so a thumb at 100 gives -50, which becomes 0.
                    int margin = getSliderPosition() - screenWidth / 3 / 2;
                    if (margin + screenWidth / 3 > (seekBar.getRight() - seekBar.getPaddingRight())) {
                        margin = seekBar.getRight() - seekBar.getPaddingRight() - screenWidth / 3;
                    }
                    if (margin < 0) {
                        margin = 0;
                    }
                    // Resizing the spacer in the row shifts the label after it to the computed
                    // position.
                    LinearLayout.LayoutParams textviewLayoutParams = new LinearLayout.LayoutParams(margin, ViewGroup.LayoutParams.WRAP_CONTENT);
                    viewTop.setLayoutParams(textviewLayoutParams);
                }
            });
        }
    }

    /**
     * Returns null until something is selected, then the answer id for the stored progress.
     */
    @Override
    public Object getAnswer() {
        if (sliderQuestionIndex >= 0){
            return getAnswerIdFromProgress(sliderQuestionIndex);
        }
        return null;
    }

    /**
     * Checks in order: a selection gives Next, an optional response gives Skip, and a failed model
     * check gives Info with the error text. Anything else gives Next. The return value says
     * whether the user may go on.
     */
    public boolean validateAnswer() {
        // option selected - "Next" button is enabled
        if (sliderQuestionIndex >= 0) {
            navigationContainer.updateNextButton(null, SayUINavigationContainer.NavigationState.StateNext);
            return true;
        }

        // special case: message with no result - "Next" button is enabled
        if (sliderMessageModel.isOptionalResponse()) {
            navigationContainer.updateNextButton(null, SayUINavigationContainer.NavigationState.StateSkip);
            return true;
        }

        // error state
        if ( ! sliderMessageModel.validateAnswer()) {
            navigationContainer.updateNextButton(sliderMessageModel.getValidationErrorString(), SayUINavigationContainer.NavigationState.StateInfo);
            return false;
        }

        navigationContainer.updateNextButton(null, SayUINavigationContainer.NavigationState.StateNext);
        return true;
    }

    @Override
    public void viewWillDisappear(){
        super.viewWillDisappear();
    }
    @Override
    public void viewWillAppear(){
        super.viewWillAppear();
    }
    @Override
    public void viewDidAppear(){
        super.viewDidAppear();
    }

    /**
     * Integer division maps progress to its band. Progress equal to max lands one past the end and
     * is clamped: with 5 choices, 150 / 30 = 5 becomes 4. Returns -1 when there is no label list.
     */
    public int getIndexFromProgress(int progress) {
        if(choiceListString == null){
            return -1;
        }
        int index =  progress / INCREASE_SLIDER_MAX_BY;
        if(index >  choiceListString.size() - 1){
            index = choiceListString.size() - 1;
        }
        return index;
    }

    /**
     * Uses the same band mapping over choiceList. The id is the choice's objectId parsed as an
     * int; if it is not numeric, the 1-based position is used instead. Example: index 2 with a
     * non-numeric id gives 3.
     */
    public int getAnswerIdFromProgress(int progress) {
        if(choiceList == null){
            return -1;
        }
        int index =  progress / INCREASE_SLIDER_MAX_BY;
        if(index >  choiceList.size() - 1){
            index = choiceList.size() - 1;
        }
        String choiceId = choiceList.get(index).objectId;
        int answerId = index + 1;
        try{
            answerId = Integer.parseInt(choiceId);
        }catch (NumberFormatException e){
            e.printStackTrace();
        }
        return answerId;
    }

    /**
     * Programmatic setProgress calls also arrive here, so any change counts as a selection before
     * the button and label are refreshed.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
        sliderQuestionIndex = progress;
        validateAnswer();
        validateSlider(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
    @Override
    public SayUIInterface getModel(){
        return sliderMessageModel;
    }
}
