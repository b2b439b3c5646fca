/*
 * Feeds a RecyclerView from a list of JSON objects and picks one of three row layouts for each
 * entry from its "type" string: "placeholder" gives an empty-list message, "sectionheader" gives a
 * header card, and any other value gives a survey card. getItemViewType and onBindViewHolder both
 * read rows through getItem, which returns null for an empty list or a position past the end.
 * Colors come from the landing page model by identifiers such as "C1". Keys in a survey's JSON can
 * then override some of those colors. The landing page interface methods swap the whole list or
 * replace a single entry in place.
 */
package com.drabevan.say.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIViewController;
import com.drabevan.say.ui.helpers.SurveyItemSetupHelper;
import com.drabevan.say.ui.interfaces.SayUILandingPageInterface;
import com.drabevan.say.ui.interfaces.SayUISurveyListInterface;
import com.drabevan.say.ui.viewholders.NoActivitiesViewHolder;
import com.drabevan.say.ui.viewholders.SurveySectionViewHolder;
import com.drabevan.say.ui.viewholders.SurveyViewHolder;
import com.dorvovik.content.StyleClass;

import java.util.List;

import org.json.JSONObject;

public class SayUISurveyListRecyclerAdapter extends RecyclerView.Adapter implements SayUILandingPageInterface {

    private final Context context;
    private final SayUISurveyListInterface landingPageModel;
    private final SayUIViewController viewController;
    private static final int VIEW_TYPE_SURVEY_ITEM = 0;
    private static final int VIEW_TYPE_PLACEHOLDER = 1;
    private static final int VIEW_TYPE_SECTION_HEADER = 2;
    /**
     * Returned when getItem gives null. onCreateViewHolder's else branch inflates the
     * no-activities layout for it, but onBindViewHolder's switch has no case for it, so such a row
     * is left unbound.
     */
    private static final int GET_ITEM_TYPE_ERROR = -1;
    /**
     * Not final because updateSurveyList replaces the reference. The list is stored as passed in,
     * so it is the caller's own instance.
     */
    private List<JSONObject> surveyList;

    public SayUISurveyListRecyclerAdapter(Context context,
                                          List<JSONObject> surveyList,
                                          SayUISurveyListInterface landingPageModel,
                                          SayUIViewController viewController) {
        this.context = context;
        this.landingPageModel = landingPageModel;
        this.viewController = viewController;
        this.surveyList = surveyList;
    }

    @Override
    public int getItemViewType(int position) {
        JSONObject surveyItem = getItem(position);
        if (surveyItem == null)
            return GET_ITEM_TYPE_ERROR;
        // optString returns "" when "type" is missing, so an entry without a type falls through to
        // a survey card.
        String type = surveyItem.optString("type");
        if (type.equals("placeholder"))
            return VIEW_TYPE_PLACEHOLDER;
        else if (type.equals("sectionheader"))
            return VIEW_TYPE_SECTION_HEADER;
        return VIEW_TYPE_SURVEY_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // The else branch covers both VIEW_TYPE_PLACEHOLDER and GET_ITEM_TYPE_ERROR. The holder
        // class must match what the setup methods cast to, or binding throws ClassCastException.
        if (viewType == VIEW_TYPE_SURVEY_ITEM) {
            view = LayoutInflater.from(context)
                    .inflate(R.layout.say_ui_survey_one_column_card_item, parent, false);
            return new SurveyViewHolder(view, viewController, landingPageModel, context);
        } else if (viewType == VIEW_TYPE_SECTION_HEADER) {
            view = LayoutInflater.from(context)
                    .inflate(R.layout.say_ui_survey_section_header_card, parent, false);
            return new SurveySectionViewHolder(view);
        } else {
            view = LayoutInflater.from(context)
                    .inflate(R.layout.say_ui_no_activities_new, parent, false);

            return new NoActivitiesViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        JSONObject data = getItem(position);
        // The type is derived again from the same position, so it always agrees with the holder
        // created in onCreateViewHolder.
        int viewType = getItemViewType(position);
        switch (viewType) {
            case VIEW_TYPE_PLACEHOLDER:
                setupPlaceholderItem(holder);
                break;
            case VIEW_TYPE_SURVEY_ITEM:
                setupSurveyItem(holder, data);
                break;
            case VIEW_TYPE_SECTION_HEADER:
                setupSectionHeaderItem(holder, data);
                break;
        }
    }

    private void setupSectionHeaderItem(RecyclerView.ViewHolder holder, JSONObject data) {
        SurveySectionViewHolder viewHolder = (SurveySectionViewHolder) holder;
        viewController.setCustomFontForView(context, viewHolder.getSectionHeaderText());
        viewHolder.getSectionHeaderText().setText(data.optString("text"));
        viewHolder.getSectionHeaderText().setTextColor(landingPageModel.getColorForIdentifier("C1"));

        // The cast requires card_border_shape to inflate as a GradientDrawable. The fill uses
        // "C11" and the border is a 1-pixel gray stroke.
        final GradientDrawable border = (GradientDrawable) context.getResources().getDrawable(R.drawable.card_border_shape);
        border.setColor(landingPageModel.getColorForIdentifier("C11"));
        border.setStroke(1, Color.GRAY);

        viewHolder.getSectionHeaderCard().setBackground(border);

    }

    private void setupPlaceholderItem(RecyclerView.ViewHolder holder) {

        NoActivitiesViewHolder noActivitiesHolder = (NoActivitiesViewHolder) holder;

        // Two lines joined by the platform line separator. They are passed to getStyleString as
        // the fallback for the "sayui-no-activities-txt" style key.
        String defaultEmptyListText = "No activities available" + System.getProperty("line.separator") + "Pull down to refresh";

        String emptyListText = landingPageModel.getStyleString("sayui-no-activities-txt", defaultEmptyListText);

        CharSequence styleCompiledEmptyListText =
                landingPageModel.getReactorSection().getCompiledText(emptyListText);
        // toString flattens the compiled CharSequence, so any spans it carries are lost and only
        // plain text is shown.
        noActivitiesHolder.getNoActivitiesTextView().setText(styleCompiledEmptyListText.toString());

        noActivitiesHolder.getNoActivitiesTextView().setTextColor(landingPageModel.getColorForIdentifier("C2"));
        // 0.5f on the text and 128 of 255 on the arrow drawable both give about half opacity.
        noActivitiesHolder.getNoActivitiesTextView().setAlpha(0.5f);
        viewController.setCustomFontForView(context, noActivitiesHolder.getNoActivitiesTextView());
        noActivitiesHolder.getNoActivitiesArrow().getDrawable().setColorFilter(landingPageModel.getColorForIdentifier("C2"),
                PorterDuff.Mode.MULTIPLY);
        noActivitiesHolder.getNoActivitiesArrow().getDrawable().setAlpha(128);
    }

    /**
     * The order matters. setupSurveyDurationView reads the visibility of the duration and point
     * views as setupCommonParts left them. setUserDefinedColors runs after setColorsForViews so
     * that its overrides are not replaced by the theme defaults.
     */
    private void setupSurveyItem(RecyclerView.ViewHolder holder, JSONObject data) {

        SurveyViewHolder surveyHolder = (SurveyViewHolder) holder;
        SurveyItemSetupHelper.setupCommonParts(surveyHolder, data, landingPageModel, context);
        setupSurveyDurationView(surveyHolder);
        setColorsForViews(surveyHolder);
        setUserDefinedColors(data, surveyHolder);
        holder.itemView.setOnClickListener(surveyHolder.getClickListener());
    }

    /**
     * Sets the theme defaults on every bind. Recycled holders may still carry a previous survey's
     * override colors, so this reset is needed before the overrides are applied.
     */
    private void setColorsForViews(SurveyViewHolder surveyHolder) {
        surveyHolder.getSurveyPointView().getDrawable().setColorFilter(
                landingPageModel.getColorForIdentifier("C3"), PorterDuff.Mode.MULTIPLY);

        surveyHolder.getSurveyDurationView().getDrawable().setColorFilter(
                landingPageModel.getColorForIdentifier("C3"),
                PorterDuff.Mode.MULTIPLY);

        surveyHolder.getSurveyDescription().setTextColor(landingPageModel.getColorForIdentifier("C4"));
        surveyHolder.getLinearSurveyCardItem().setBackgroundColor(landingPageModel.getColorForIdentifier("C5"));
        surveyHolder.getSurveyCardIconHolder().setBackgroundColor(landingPageModel.getColorForIdentifier("C1"));
        surveyHolder.getSurveyTitle().setTextColor(landingPageModel.getColorForIdentifier("C2"));
    }

    /**
     * Set user defined colors from the survey data if available
     *
     * @param data         - contains details of a single survey
     * @param surveyHolder - the current View Holder
     */
    private void setUserDefinedColors(JSONObject data, SurveyViewHolder surveyHolder) {
        // A leading "#" is stripped before parsing, so "#FF0000" becomes "FF0000". The theme color
        // for the same view is passed as the second argument to parseColor. When a key is absent,
        // the default from setColorsForViews stays.
        if (data.has("layout_color")) {
            String colorValue = data.optString("layout_color").trim();
            String layoutColorValue = (colorValue.startsWith("#")) ?
                    colorValue.substring(1) : colorValue;
            Integer parsedColor = StyleClass.parseColor(layoutColorValue,
                    landingPageModel.getColorForIdentifier("C1"));
            surveyHolder.getSurveyCardIconHolder().setBackgroundColor(parsedColor);
        }

        if (data.has("layout_title_color")) {
            String colorValue = data.optString("layout_title_color").trim();
            String titleColorValue = (colorValue.startsWith("#")) ?
                    colorValue.substring(1) : colorValue;
            Integer parsedColor = StyleClass.parseColor(titleColorValue,
                    landingPageModel.getColorForIdentifier("C2"));
            surveyHolder.getSurveyTitle().setTextColor(parsedColor);
        }

        if (data.has("layout_description_color")) {
            String colorValue = data.optString("layout_description_color").trim();
            String descriptionColorValue = (colorValue.startsWith("#")) ?
                    colorValue.substring(1) : colorValue;
            Integer parsedColor = StyleClass.parseColor(descriptionColorValue,
                    landingPageModel.getColorForIdentifier("C4"));
            surveyHolder.getSurveyDescription().setTextColor(parsedColor);
        }
    }

    private void setupSurveyDurationView(SurveyViewHolder surveyHolder) {
        // If the duration or point icon is visible, the metadata row is shown and the title is
        // kept to one line. Otherwise the row is hidden and the title is fixed at exactly two
        // lines. Both branches set the title mode because holders are reused between surveys.
        if (surveyHolder.getSurveyDurationView().getVisibility() == View.VISIBLE || surveyHolder.getSurveyPointView().getVisibility() == View.VISIBLE) {
            surveyHolder.getSurveyTitle().setSingleLine(true);
            surveyHolder.getSurveyMetaDataView().setVisibility(View.VISIBLE);
        } else {
            surveyHolder.getSurveyMetaDataView().setVisibility(View.GONE);
            surveyHolder.getSurveyTitle().setSingleLine(false);
            surveyHolder.getSurveyTitle().setMinLines(2);
            surveyHolder.getSurveyTitle().setMaxLines(2);
        }
    }

    @Override
    public void updateSurveyList(List<JSONObject> surveyList) {
        // clear() empties the previously held list object, which is the caller's instance, before
        // the new reference is stored. If the same instance is passed back, the adapter ends up
        // with an empty list.
        this.surveyList.clear();
        this.surveyList = surveyList;
    }

    @Override
    public void updateSurveyListIndex(int position, JSONObject tempData) {
        // Positions at or past the end are ignored. A negative position reaches set and throws
        // IndexOutOfBoundsException.
        if (position >= surveyList.size()) {
            return;
        }
        surveyList.set(position, tempData);
    }

    @Override
    public int getItemCount() {
        return surveyList.size();
    }

    public JSONObject getItem(int position) {
        // Returns null for an empty list or any position at or beyond the size. Negative positions
        // are not checked and throw from get.
        if (surveyList.size() == 0) {
            return null;
        } else if (surveyList.size() <= position) {
            return null;
        }
        return surveyList.get(position);
    }


}
