/*
 * Fills one survey list row from a survey JSON item, using the list source for colors, style
 * strings and compiled text. setupCommonParts runs the steps in a fixed order: click target,
 * reward and duration labels, hidden progress ring, status icon, title, description, panel
 * overrides, image, and then the item's state. The order matters because later steps overwrite
 * earlier ones. The panel step replaces the title, icon and click target, a loaded image hides the
 * status icon, and the state step can show the progress ring, dim the image and replace the
 * description. Several steps reset a view before setting it, so a reused holder starts from the
 * same defaults.
 */
package com.drabevan.say.ui.helpers;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.interfaces.SayUISurveyListInterface;
import com.drabevan.say.ui.items.SayUIProgressCircle;
import com.drabevan.say.ui.viewholders.SurveyViewHolder;

import org.json.JSONObject;

/**
 * Holds no state; every method is static and touches only the holder, item and source passed in.
 */
public class SurveyItemSetupHelper {

    /**
     * The item is read only through opt* calls, so a missing key gives an empty string, false or
     * null rather than an exception.
     */
    public static void setupCommonParts(SurveyViewHolder holder, JSONObject item_survey, SayUISurveyListInterface mSdvsrc, Context context) {
        setupClickListener(holder, item_survey);
        setupRewardsView(holder, item_survey, mSdvsrc);
        setupSurveyDurationView(holder, item_survey, mSdvsrc);
        setupSurveyCardProgress(holder, mSdvsrc);
        setupSurveyStatusView(holder, item_survey, mSdvsrc, context);
        setupTitleView(holder, item_survey, mSdvsrc);
        setupSurveyDescription(holder, item_survey, mSdvsrc);
        setupPanelSurvey(holder, item_survey, context);
        setupSurveyImage(holder, item_survey, context);
        setSurveyStateForViews(holder, item_survey, mSdvsrc, context);
    }

    /**
     * The ring starts hidden for every item, and only the downloading and uploading states show it
     * again. It is tinted with style color C5 in MULTIPLY mode.
     */
    private static void setupSurveyCardProgress(SurveyViewHolder holder, SayUISurveyListInterface mSdvsrc) {
        holder.getSurveyCardProgress().setVisibility(View.GONE);
        holder.getSurveyCardProgress().setColorFilter(mSdvsrc.getColorForIdentifier("C5"), android.graphics.PorterDuff.Mode.MULTIPLY);
    }

    /**
     * A missing survey_state reads as "", which matches no case, so the row keeps what the earlier
     * steps set; any other unknown state behaves the same way.
     */
    private static void setSurveyStateForViews(SurveyViewHolder holder, JSONObject item_survey, SayUISurveyListInterface mSdvsrc, Context context){
        switch(item_survey.optString("survey_state")) {
            case "downloading":
                holder.getSurveyCardProgress().setVisibility(View.VISIBLE);
                if(holder.getSurveyCardImage().getDrawable()!=null) {
                    // Drawable alpha runs from 0 to 255, so 127 shows the image at about half
                    // opacity behind the ring.
                    holder.getSurveyCardImage().getDrawable().setAlpha(127);
                }
                String progressDownload = item_survey.optString("download_progress");
                // With an empty progress string, neither the ring value nor the description
                // changes. A non-numeric string makes parseFloat throw NumberFormatException,
                // which is not caught here. The next line casts the ring's drawable to
                // SayUIProgressCircle.
                if(!"".equals(progressDownload)) {
                    float downloadProgress = Float.parseFloat(progressDownload);
                    ((SayUIProgressCircle)holder.getSurveyCardProgress().getDrawable()).setProgress(downloadProgress);
                    // This replaces the description set earlier by setupSurveyDescription.
                    holder.getSurveyDescription().setText(mSdvsrc.getStyleString("sayui-surveylist-downloading","Downloading"));
                }
                break;
            case "uploading":
                holder.getSurveyCardProgress().setVisibility(View.VISIBLE);
                if(holder.getSurveyCardImage().getDrawable()!=null) {
                    holder.getSurveyCardImage().getDrawable().setAlpha(127);
                }
                String progressUpload = item_survey.optString("upload_progress");
                // Same guards as the download branch, but reading upload_progress instead.
                if(!"".equals((progressUpload))) {
                    float uploadProgress = Float.parseFloat(progressUpload);
                    ((SayUIProgressCircle)holder.getSurveyCardProgress().getDrawable()).setProgress(uploadProgress);
                    // The text depends on whether any progress exists: "0" gives "Upload
                    // pending...", while "0.4" gives "Uploading".
                    if(uploadProgress>0f) {
                        holder.getSurveyDescription().setText(mSdvsrc.getStyleString("sayui-surveylist-uploading","Uploading"));
                    }
                    else {
                        holder.getSurveyDescription().setText(mSdvsrc.getStyleString("sayui-surveylist-upload-pending","Upload pending..."));
                    }
                }
                break;
            case "paused":
                // The pause icon replaces the type icon and is made visible, even when
                // setupSurveyImage has hidden the status view.
                holder.getSurveyStatusView().setImageDrawable(context.getResources().getDrawable(R.drawable.pause));
                holder.getSurveyStatusView().setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * The image is cleared first so a reused holder does not keep the previous item's picture.
     */
    private static void setupSurveyImage(SurveyViewHolder holder, JSONObject item_survey, Context context) {
        holder.getSurveyCardImage().setImageDrawable(null);
        Object imageObj = item_survey.opt("image");
        if (imageObj != null){
            // Only BitmapDrawable values are used. Any other type, or a missing key, leaves the
            // image empty and the status icon visible.
            if (imageObj instanceof BitmapDrawable) {
                RoundedBitmapDrawable img = RoundedBitmapDrawableFactory.create(context.getResources(), ((BitmapDrawable) imageObj).getBitmap());
                // The image is set fully opaque here, and the downloading or uploading state may
                // then lower it to 127 on this same drawable.
                img.setAlpha(255);
                holder.getSurveyCardImage().setImageDrawable(img);
                // The status icon is hidden while an image is shown, and the paused state shows it
                // again.
                holder.getSurveyStatusView().setVisibility(View.GONE);
            }
        }
    }

    private static void setupPanelSurvey(SurveyViewHolder holder, JSONObject item_survey, Context context) {
       // Only items with a non-empty lsrid are treated as panel surveys. Their label replaces the
       // title that setupTitleView set.
       if (!item_survey.optString("lsrid").equals("")) {
            holder.getSurveyTitle().setText(item_survey.optString("label"));
            // A "pc_only" target keeps the click target from setupClickListener and only swaps the
            // icon.
            if (item_survey.optString("target").equals("pc_only"))
                holder.getSurveyStatusView().setImageDrawable(context.getResources().getDrawable(R.drawable.desktoponly));
            else {
                if (item_survey.optString("lsrid").startsWith("metaskope")){
                    holder.getSurveyStatusView().setImageDrawable(context.getResources().getDrawable(R.drawable.checklist));
                }else
                    holder.getSurveyStatusView().setImageDrawable(context.getResources().getDrawable(R.drawable.websurvey));
                // In the other branch the click target is rebuilt as a command string. For
                // example, lsrid "metaskope_7" with study_number "12" gives
                // "__ct(__msg(__usermetric(web_survey_click,12)),__lc_lsr_web_survey(metaskope_7))".
                String use = item_survey.optString("lsrid");
                String target = item_survey.optString("study_number");
                holder.getClickListener().setTarget("__ct(__msg(__usermetric(web_survey_click,"+target+")),__lc_lsr_web_survey("+use+"))");
            }
        }
    }

    private static void setupSurveyDescription(SurveyViewHolder holder, JSONObject item_survey, SayUISurveyListInterface mSdvsrc) {
        // The raw description goes through the source's text compilation and is colored C4. The
        // state step may later replace it.
        holder.getSurveyDescription().setText(mSdvsrc.getCompiledText(item_survey.optString("description")));
        holder.getSurveyDescription().setTextColor(mSdvsrc.getColorForIdentifier("C4"));
    }

    private static void setupTitleView(SurveyViewHolder holder, JSONObject item_survey, SayUISurveyListInterface mSdvsrc) {
        // Folders take their title from foldername and all other types from name, and the panel
        // step may override either.
        if (item_survey.optString("type").equals("folder"))
            holder.getSurveyTitle().setText(mSdvsrc.getCompiledText(item_survey.optString("foldername")));
        else
            holder.getSurveyTitle().setText(mSdvsrc.getCompiledText(item_survey.optString("name")));
    }

    /**
     * The status view is reset to no image, tinted C5 and shown. The icon is chosen with folder
     * first, then webitem, then a true gps-triggered-survey, and otherwise the survey icon.
     */
    private static void setupSurveyStatusView(SurveyViewHolder holder, JSONObject item_survey, SayUISurveyListInterface mSdvsrc, Context context) {
        holder.getSurveyStatusView().setImageDrawable(null);
        holder.getSurveyStatusView().setColorFilter(mSdvsrc.getColorForIdentifier("C5"), android.graphics.PorterDuff.Mode.MULTIPLY);
        holder.getSurveyStatusView().setVisibility(View.VISIBLE);
        if (item_survey.optString("type").equals("folder"))
            holder.getSurveyStatusView().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_sharp_folder_24));
        else if(item_survey.optString("type").equals("webitem"))
            holder.getSurveyStatusView().setImageDrawable(context.getResources().getDrawable(R.drawable.sharp_web_white_24));
        else if(item_survey.has("gps-triggered-survey") && item_survey.optBoolean("gps-triggered-survey"))
            holder.getSurveyStatusView().setImageDrawable(context.getResources().getDrawable(R.drawable.globe));
        else
            holder.getSurveyStatusView().setImageDrawable(context.getResources().getDrawable(R.drawable.survey));
    }

    /**
     * The text is always set, even when empty, so a reused row cannot keep an old duration. The
     * icon is tinted C3, and the view is shown only when duration is non-empty.
     */
    private static void setupSurveyDurationView(SurveyViewHolder holder, JSONObject item_survey, SayUISurveyListInterface mSdvsrc) {
        String duration = item_survey.optString("duration");
        holder.getSurveyDuration().setText(duration);
        holder.getSurveyDurationView().getDrawable().setColorFilter(mSdvsrc.getColorForIdentifier("C3"), android.graphics.PorterDuff.Mode.MULTIPLY);
        if (!item_survey.optString("duration").equals(""))
            holder.getSurveyDurationView().setVisibility(View.VISIBLE);
        else
            holder.getSurveyDurationView().setVisibility(View.GONE);
    }

    /**
     * This follows the same pattern as the duration view: the reward text is always set, tinted
     * C3, and shown only when reward is non-empty.
     */
    private static void setupRewardsView(SurveyViewHolder holder, JSONObject item_survey, SayUISurveyListInterface mSdvsrc) {
        String reward = item_survey.optString("reward");
        holder.getSurveyPoints().setText(reward);
        holder.getSurveyPointView().getDrawable().setColorFilter(mSdvsrc.getColorForIdentifier("C3"), android.graphics.PorterDuff.Mode.MULTIPLY);
        if (!item_survey.optString("reward").equals(""))
            holder.getSurveyPointView().setVisibility(View.VISIBLE);
        else
            holder.getSurveyPointView().setVisibility(View.GONE);
    }

    private static void setupClickListener(SurveyViewHolder holder, JSONObject item_survey) {
        // The listener receives the whole item. has() separates a missing target, which becomes
        // null, from a present one, which is kept even if empty; the panel step may replace it
        // later.
        holder.getClickListener().setSurvey(item_survey);
        if (item_survey.has("target"))
            holder.getClickListener().setTarget(item_survey.optString("target"));
        else
            holder.getClickListener().setTarget(null);
    }
}
