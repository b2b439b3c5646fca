/*
 * Holds the views of one survey list row. The constructor looks up every card, icon, progress,
 * text and metadata view once, gives the progress image a white circle drawable, and applies the
 * controller's custom font to the four text views. getClickListener exposes one listener per
 * holder, whose survey JSON must be set before a click, since onClick reads it directly. On click
 * the listener derives a target string from a web item URL or a folder id and passes it to the
 * list interface. When no target results, it opens the survey itself instead.
 */
package com.drabevan.say.ui.viewholders;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIViewController;
import com.drabevan.say.ui.helpers.WebItemHelper;
import com.drabevan.say.ui.interfaces.SayUISurveyListInterface;
import com.drabevan.say.ui.items.SayUIProgressCircle;

import org.json.JSONObject;

public class SurveyViewHolder extends RecyclerView.ViewHolder {
    /**
     * There is one listener per holder, created with it. As an inner class it reads
     * landingPageModel, so pointing it at another row only needs setSurvey, not a new listener.
     */
    private final SurveyItemClickListener clickListener = new SurveyItemClickListener();
    private final SayUISurveyListInterface landingPageModel;
    private final MaterialCardView surveyCard;
    private final FrameLayout surveyCardItem;
    private final LinearLayout linearSurveyCardItem;
    private final TextView surveyDescription;
    private final FrameLayout surveyCardIconHolder;
    private final ImageView surveyCardImage;
    private final ImageView surveyCardProgress;
    private final ImageView surveyHighlightView;
    private final TextView surveyTitle;
    private final ImageView surveyStatusView;
    private final LinearLayout surveyMetaDataView;
    private final ImageView surveyPointView;
    private final TextView surveyPoints;
    private final ImageView surveyDurationView;
    private final TextView surveyDuration;

    /**
     * The controller and context are used only here, for the progress drawable and the fonts, and
     * are not kept. landingPageModel is kept for the click listener.
     */
    public SurveyViewHolder(View itemView, SayUIViewController controller, SayUISurveyListInterface landingPageModel, Context mContext) {
        super(itemView);
        this.landingPageModel = landingPageModel;

        surveyCard = itemView.findViewById(R.id.survey_card);
        surveyCardItem = itemView.findViewById(R.id.say_ui_survey_item_container);
        linearSurveyCardItem = itemView.findViewById(R.id.say_ui_survey_item_one_column_container);
        surveyCardIconHolder = itemView.findViewById(R.id.survey_card_icon_holder);
        surveyCardImage = itemView.findViewById(R.id.survey_card_image);
        surveyCardProgress = itemView.findViewById(R.id.survey_card_progress);
        // The progress image gets its white SayUIProgressCircle once, at creation, with the value
        // getDpInPx returns for 6 in this context as its second argument.
        surveyCardProgress.setImageDrawable(new SayUIProgressCircle(Color.WHITE, controller.getDpInPx(mContext, 6)));
        surveyTitle = itemView.findViewById(R.id.surveyTitle);
        surveyDescription = itemView.findViewById(R.id.surveyDescription);
        // Fonts are applied once, before any binding, so recycled rows keep them.
        controller.setCustomFontForView(mContext, surveyTitle);
        controller.setCustomFontForView(mContext, surveyDescription);
        surveyStatusView = itemView.findViewById(R.id.surveyStatusView);
        surveyHighlightView = itemView.findViewById(R.id.surveyHighlightIcon);
        surveyMetaDataView = itemView.findViewById(R.id.surveyMetaData);
        surveyPointView = itemView.findViewById(R.id.surveyPointsImage);
        surveyPoints = itemView.findViewById(R.id.surveyPoints);
        surveyDurationView = itemView.findViewById(R.id.surveyDurationImage);
        surveyDuration = itemView.findViewById(R.id.surveyDuration);
        controller.setCustomFontForView(mContext, surveyPoints);
        controller.setCustomFontForView(mContext, surveyDuration);
    }

    public SurveyItemClickListener getClickListener() {
        return clickListener;
    }

    public LinearLayout getLinearSurveyCardItem() {
        return linearSurveyCardItem;
    }

    public MaterialCardView getSurveyCard() {
        return surveyCard;
    }

    public FrameLayout getSurveyCardIconHolder() {
        return surveyCardIconHolder;
    }

    public ImageView getSurveyCardImage() {
        return surveyCardImage;
    }

    public FrameLayout getSurveyCardItem() {
        return surveyCardItem;
    }

    public ImageView getSurveyCardProgress() {
        return surveyCardProgress;
    }

    public TextView getSurveyDescription() {
        return surveyDescription;
    }

    public TextView getSurveyDuration() {
        return surveyDuration;
    }

    public ImageView getSurveyDurationView() {
        return surveyDurationView;
    }

    public ImageView getSurveyHighlightView() {
        return surveyHighlightView;
    }

    public LinearLayout getSurveyMetaDataView() {
        return surveyMetaDataView;
    }

    public ImageView getSurveyPointView() {
        return surveyPointView;
    }

    public TextView getSurveyPoints() {
        return surveyPoints;
    }

    public ImageView getSurveyStatusView() {
        return surveyStatusView;
    }

    public TextView getSurveyTitle() {
        return surveyTitle;
    }

    /**
     * This is an inner, non-static class so that onClick can use the enclosing holder's
     * landingPageModel.
     */
    public class SurveyItemClickListener implements View.OnClickListener {
        /**
         * This must be set through setSurvey before a click, since onClick calls methods on it
         * without a check.
         */
        private JSONObject survey;
        /**
         * The target is kept between clicks and can be set from outside. onClick reassigns it only
         * in the web item and folder cases.
         */
        private String target;

        @Override
        public void onClick(View view) {
            // A web_item_url key takes precedence over the type field. WebItemHelper derives the
            // target from the list's reactor section and the survey JSON.
            if(survey.has("web_item_url")) {
                target  = WebItemHelper.getWebItemTarget(landingPageModel.getReactorSection(), survey);
            } else if (survey.optString("type").equals("folder")) {
                target = getFolderTarget();
            }

            // A null or empty target falls through to invokeSurvey. For example, a web item whose
            // helper returns null opens the survey JSON directly.
            if (target != null && !"".equals(target)) {
                landingPageModel.invokeTarget(target);
            } else {
                landingPageModel.invokeSurvey(survey);
            }
        }

        /**
         * Builds a macro-style target from the folder id. For example, folderid 42 yields
         * __openfolder(42), and a missing folderid gives optInt's default 0, so __openfolder(0).
         */
        private String getFolderTarget() {
            return "__openfolder(" + survey.optInt("folderid") + ")";
        }

        public JSONObject getSurvey() {
            return survey;
        }

        public String getTarget() {
            return target;
        }

        /**
         * Replaces the survey JSON this listener acts on by storing the reference as given.
         */
        public void setSurvey(JSONObject survey) {
            this.survey = survey;
        }

        public void setTarget(String target) {
            this.target = target;
        }
    }
}
