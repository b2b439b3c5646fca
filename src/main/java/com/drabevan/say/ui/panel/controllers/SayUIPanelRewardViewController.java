/*
 * Builds the rewards panel as a RelativeLayout rootView filled from a SayUIPanelRewardInterface
 * model, which supplies every text, color, data row and visibility decision. The constructor shows
 * a loading layout with a title bar when the model has no rewards data yet, and otherwise builds
 * the full rewards screen straight away. rewardsUpdated later reruns updateRewardsData on the root
 * activity's UI thread. That rebuild clears rootView and recreates every child from the model's
 * current state, so no views from the previous pass are kept.
 */
package com.drabevan.say.ui.panel.controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIViewController;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelRewardInterface;

import org.json.JSONArray;
import org.json.JSONObject;

public class SayUIPanelRewardViewController extends SayUIViewController {

    /**
     * Source of all colors, texts and reward data; it is read again on every rebuild.
     */
    public SayUIPanelRewardInterface rewardModel;
    /**
     * Kept so updateRewardsData and getNewSeparator can inflate and create views after the
     * constructor returns, including rebuilds posted through rewardsUpdated.
     */
    public Context context;

    public SayUIPanelRewardViewController(Context context, SayUIPanelRewardInterface model) {
        super(context);
        rewardModel = model;
        this.context = context;
        // onButtonClickListener is an instance field initializer, so it is already assigned when
        // the constructor body reaches this call, and the perks button gets a non-null listener.
        initViews(context, null);
    }

    private void initViews(Context context, AttributeSet attributeSet) {
        rootView = new RelativeLayout(context);
        RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(mParams);

        // The panel background uses C5, and most texts use C3; the total points row, the perks
        // button and the separators use C1.
        rootView.setBackgroundColor(rewardModel.getColorForIdentifier("C5"));

        if (!rewardModel.hasRewardsData()) {
            // Passing rootView as the root attaches the inflated loading layout to it, so
            // findViewById on rootView finds the loading text.
            LayoutInflater.from(context).inflate(R.layout.say_ui_panel_loading_layout, rootView);

            TextView loadingTextView = rootView.findViewById(R.id.say_ui_panel_loading_text);
            loadingTextView.setTextColor(rewardModel.getColorForIdentifier("C3"));
            setCustomFontForView(context, loadingTextView);

            loadingTextView.setText(rewardModel.getLoadingText());
            // The title bar is added after the layout, so as the later child of the RelativeLayout
            // it is drawn on top of it.
            rootView.addView(getTopTitleBar(context, null, null));
        } else {
            updateRewardsData();
        }
    }

    public void updateRewardsData() {
        // Clears the loading views or the previous rewards screen, including the earlier title
        // bar, so repeated calls never stack copies.
        rootView.removeAllViews();
        LayoutInflater.from(context).inflate(R.layout.say_ui_panel_reward_layout, rootView);

        TextView textViewTotalPointsText = rootView.findViewById(R.id.reward_total_points_text);
        textViewTotalPointsText.setTextColor(rewardModel.getColorForIdentifier("C5"));
        setCustomFontForView(context, textViewTotalPointsText);
        textViewTotalPointsText.setText(rewardModel.getTextForIdentifier("myreward_form.total_points"));
        textViewTotalPointsText.setBackgroundColor(rewardModel.getColorForIdentifier("C1"));

        TextView textViewTotalPoints = rootView.findViewById(R.id.reward_total_points);
        textViewTotalPoints.setTextColor(rewardModel.getColorForIdentifier("C5"));
        setCustomFontForView(context, textViewTotalPoints);
        textViewTotalPoints.setText(rewardModel.getTotalPoints());
        textViewTotalPoints.setBackgroundColor(rewardModel.getColorForIdentifier("C1"));
        // The total points label and value are shown or hidden together, based only on the
        // total_points form item; their texts are set either way.
        if(rewardModel.formContainsItem("myreward_form.total_points")) {
            textViewTotalPointsText.setVisibility(View.VISIBLE);
            textViewTotalPoints.setVisibility(View.VISIBLE);
        } else {
            textViewTotalPointsText.setVisibility(View.GONE);
            textViewTotalPoints.setVisibility(View.GONE);
        }

        TextView textViewSummary = rootView.findViewById(R.id.reward_summary);
        textViewSummary.setTextColor(rewardModel.getColorForIdentifier("C3"));
        setCustomFontForView(context, textViewSummary);
        textViewSummary.setText(rewardModel.getTextForIdentifier("myreward_form.summary"));

        if(rewardModel.formContainsItem("myreward_form.summary")) {
            textViewSummary.setVisibility(View.VISIBLE);
        } else {
            textViewSummary.setVisibility(View.GONE);
        }

        Button perksButton = rootView.findViewById(R.id.reward_redeem_btn);
        perksButton.setText(rewardModel.getTextForIdentifier("myreward_form.perks"));
        perksButton.setTextColor(rewardModel.getColorForIdentifier("C5"));
        perksButton.setOnClickListener(onButtonClickListener);
        setCustomFontForView(context, perksButton);
        // Passing C1 as both gradient colors gives the button one uniform color.
        setGradientColorsWithShadow(perksButton,
                rewardModel.getColorForIdentifier("C1"),
                rewardModel.getColorForIdentifier("C1"));
        // Padding is in pixels: 20 on the left and right, none on the top and bottom.
        perksButton.setPadding(20,0,20,0);

        // Unlike the other sections, the perks button's visibility comes from
        // shouldShowPerksButton rather than formContainsItem.
        if(rewardModel.shouldShowPerksButton()) {
            perksButton.setVisibility(View.VISIBLE);
        } else {
            perksButton.setVisibility(View.GONE);
        }

        TextView textViewLastFive = rootView.findViewById(R.id.reward_last_five);
        textViewLastFive.setTextColor(rewardModel.getColorForIdentifier("C3"));
        setCustomFontForView(context, textViewLastFive);
        textViewLastFive.setText(rewardModel.getTextForIdentifier("myreward_form.rewarded_surveys"));

        LinearLayout layoutLastFive = rootView.findViewById(R.id.reward_last_five_container);
        // A null array leaves the container empty with no separators; an empty array adds only the
        // leading separator.
        JSONArray rewardItems = rewardModel.getRewardItems();
        if (rewardItems != null) {
            try {
                // A separator goes before the first row and after each row, so n rewards produce n
                // + 1 separators; for example, 3 items give 4 lines.
                layoutLastFive.addView(getNewSeparator());
                for (int i = 0; i < rewardItems.length(); i++) {
                    JSONObject rewardItem = (JSONObject)rewardItems.get(i);
                    View item = View.inflate(context, R.layout.say_ui_panel_reward_item, null);

                    TextView textViewPoints = item.findViewById(R.id.reward_item_points);
                    // optString returns an empty string for a missing key, so an item without
                    // points falls back to its sweeps value, and an item with neither shows an
                    // empty text.
                    if (!rewardItem.optString("points").equals("")) {
                        textViewPoints.setText(rewardItem.optString("points"));
                    } else {
                        textViewPoints.setText(rewardItem.optString("sweeps"));
                    }
                    textViewPoints.setTextColor(rewardModel.getColorForIdentifier("C3"));
                    setCustomFontForView(context, textViewPoints);

                    TextView textViewLabel = item.findViewById(R.id.reward_item_label);
                    // The label prefers study_display and falls back to study_number in the same
                    // way.
                    if (!rewardItem.optString("study_display").equals("")) {
                        textViewLabel.setText(rewardItem.optString("study_display"));
                    } else {
                        textViewLabel.setText(rewardItem.optString("study_number"));
                    }
                    textViewLabel.setTextColor(rewardModel.getColorForIdentifier("C3"));
                    setCustomFontForView(context, textViewLabel);

                    TextView textViewDate = item.findViewById(R.id.reward_item_date);
                    textViewDate.setText(rewardItem.optString("date_completed"));
                    textViewDate.setTextColor(rewardModel.getColorForIdentifier("C3"));
                    setCustomFontForView(context, textViewDate);

                    layoutLastFive.addView(item);
                    layoutLastFive.addView(getNewSeparator());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        TextView textViewDrawPrize = rootView.findViewById(R.id.reward_drawprize);
        textViewDrawPrize.setTextColor(rewardModel.getColorForIdentifier("C3"));
        setCustomFontForView(context, textViewDrawPrize);
        textViewDrawPrize.setText(rewardModel.getPrizeDrawText());

        if(rewardModel.formContainsItem("myreward_form.drawprize")) {
            textViewDrawPrize.setVisibility(View.VISIBLE);
        } else {
            textViewDrawPrize.setVisibility(View.GONE);
        }

        TextView textViewPartners = rootView.findViewById(R.id.reward_partners);
        textViewPartners.setTextColor(rewardModel.getColorForIdentifier("C3"));
        setCustomFontForView(context, textViewPartners);
        textViewPartners.setText(rewardModel.getTextForIdentifier("myreward_form.partners"));

        if(rewardModel.formContainsItem("myreward_form.partners")) {
            textViewPartners.setVisibility(View.VISIBLE);
        } else {
            textViewPartners.setVisibility(View.GONE);
        }

        ImageView imageViewLogo = rootView.findViewById(R.id.reward_logo);
        imageViewLogo.setImageBitmap(rewardModel.getLogo(context));

        if(rewardModel.formContainsItem("myreward_form.logo")) {
            imageViewLogo.setVisibility(View.VISIBLE);
        } else {
            imageViewLogo.setVisibility(View.GONE);
        }

        // Added last so the title bar is drawn over the inflated content, as in the loading state.
        rootView.addView(getTopTitleBar(context, null, null));
    }

    /**
     * Reacts only to the perks button's id, so attaching this listener to another view does
     * nothing.
     */
    private View.OnClickListener onButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.reward_redeem_btn) {
                rewardModel.perksButtonPressed();
            }
        }
    };

    public TextView getNewSeparator() {
        TextView separator = new TextView(context);
        separator.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        separator.setHeight(1);
        separator.setBackgroundColor(rewardModel.getColorForIdentifier("C1"));
        return separator;
    }

    /**
     * Can be called from a background thread: the rebuild is posted to the root activity's UI
     * thread, which view changes require.
     */
    public void rewardsUpdated() {
        rewardModel.getRootActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateRewardsData();
            }
        });
    }

    /**
     * Exposes the reward model through the base controller's SayUIInterface type.
     */
    @Override
    public SayUIInterface getModel() {
        return rewardModel;
    }
}
