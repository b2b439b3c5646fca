/*
 * Builds the landing page list of survey cards from JSON objects in a staggered grid. Each
 * object's "type" and "layout_large_item" fields pick one of four view types; placeholders and
 * section headers use the no-activities layout, while survey cards use small or large card
 * layouts. Binding a survey card runs shared setup first, then span, metadata, status, highlight
 * banner and colors in a fixed order so that colors from the item itself override theme colors.
 * The survey list is held by reference and replaced or patched through the landing page interface
 * without any change notice from the adapter itself.
 */
package com.drabevan.say.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIViewController;
import com.drabevan.say.ui.helpers.SurveyItemSetupHelper;
import com.drabevan.say.ui.interfaces.SayUILandingPageInterface;
import com.drabevan.say.ui.interfaces.SayUISurveyListInterface;
import com.drabevan.say.ui.viewholders.NoActivitiesViewHolder;
import com.drabevan.say.ui.viewholders.SurveyViewHolder;
import com.dorvovik.content.StyleClass;
import com.dorvovik.survey.CompassSurveyObject;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class SayUILandingPageRecyclerAdapter extends RecyclerView.Adapter implements SayUILandingPageInterface {
	/**
	 * Returned for a position with no item; onCreateViewHolder sends it to the no-activities
	 * layout and onBindViewHolder binds nothing for it.
	 */
	private static final int GET_ITEM_TYPE_ERROR = -1;
	private static final int VIEW_TYPE_SURVEY_ITEM = 0;
	private static final int VIEW_TYPE_PLACEHOLDER = 1;
	private static final int VIEW_TYPE_SECTION_HEADER = 2;
	private static final int VIEW_TYPE_LARGE_SURVEY_ITEM = 3;

	private final Context context;
	private final SayUISurveyListInterface landingPageModel;
	private final SayUIViewController viewController;
	private List<JSONObject> surveyList;

	public SayUILandingPageRecyclerAdapter(Context context,
	                                       List<JSONObject> itemCollection,
	                                       SayUISurveyListInterface landingPageModel,
	                                       SayUIViewController viewController) {
		this.context = context;
		this.landingPageModel = landingPageModel;
		this.viewController = viewController;

		this.surveyList = itemCollection;
	}

	@Override
	public int getItemViewType(int position) {
		JSONObject item = getItem(position);

		if (item == null) {
			return GET_ITEM_TYPE_ERROR;
		}

		// optString gives an empty string for a missing key, so an item without a type falls
		// through to the survey card branches.
		String type = item.optString("type");

		if (type.equals("placeholder")) {
			return VIEW_TYPE_PLACEHOLDER;
		} else if (type.equals("sectionheader")) {
			return VIEW_TYPE_SECTION_HEADER;
		} else {
			// Get layout large item attribute.
			String largeItemAttribute = item.optString("layout_large_item");

			// Only the exact string "1" picks the large card; "true" or 1 stored as another text
			// form does not.
			if (largeItemAttribute.equals("1")) {
				return VIEW_TYPE_LARGE_SURVEY_ITEM;
			} else {
				return VIEW_TYPE_SURVEY_ITEM;
			}
		}
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View itemView;
		if (viewType == VIEW_TYPE_SURVEY_ITEM) {
			itemView = LayoutInflater.from(context).inflate(R.layout.say_ui_survey_card_item, parent, false);
			return new SurveyViewHolder(itemView, viewController, landingPageModel, context);
		} else if (viewType == VIEW_TYPE_LARGE_SURVEY_ITEM) {
			itemView = LayoutInflater.from(context).inflate(R.layout.say_ui_large_survey_card_item, parent, false);

			return new SurveyViewHolder(itemView, viewController, landingPageModel, context);
		} else {
			// Placeholders, section headers and the error type all share this layout; section
			// headers are left unbound in onBindViewHolder.
			itemView = LayoutInflater.from(context).inflate(R.layout.say_ui_no_activities_new, parent, false);

			return new NoActivitiesViewHolder(itemView);
		}
	}

	@SuppressLint("RecyclerView")
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// The cast assumes the RecyclerView uses a StaggeredGridLayoutManager; other layout
		// managers give different params.
		StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
		JSONObject item = getItem(position);
		int viewType = getItemViewType(position);

		switch (viewType) {
			case VIEW_TYPE_PLACEHOLDER:
				setupPlaceholderItem(holder);
				break;
			case VIEW_TYPE_LARGE_SURVEY_ITEM:
			case VIEW_TYPE_SURVEY_ITEM:
				setupSurveyItem(holder, layoutParams, item);
				break;

			case VIEW_TYPE_SECTION_HEADER:
				break;

			default:
				break;
		}
	}

	private void setupPlaceholderItem(RecyclerView.ViewHolder holder) {
		StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
		// Placeholders always span every column so the message is centered across the grid.
		layoutParams.setFullSpan(true);

		NoActivitiesViewHolder placeholderViewHolder = (NoActivitiesViewHolder) holder;
		String translatedText = landingPageModel
				.getStyleString("sayui-no-activities-txt", "No activities available" + System.getProperty("line.separator") + "Pull down to refresh");

		// The styled string, or its built-in fallback, goes through the reactor section before
		// display, so placeholders in the text are resolved there.
		translatedText = landingPageModel.getReactorSection().getCompiledText(translatedText).toString();

		placeholderViewHolder.getNoActivitiesTextView().setText(translatedText);
		placeholderViewHolder.getNoActivitiesTextView().setTextColor(landingPageModel.getColorForIdentifier("C2"));
		placeholderViewHolder.getNoActivitiesTextView().setAlpha(.5f);
		viewController.setCustomFontForView(context, placeholderViewHolder.getNoActivitiesTextView());

		placeholderViewHolder.getNoActivitiesArrow().getDrawable().setColorFilter(landingPageModel.getColorForIdentifier("C2"), PorterDuff.Mode.MULTIPLY);
		// 128 of 255 is about half opacity, matching the text's 0.5 alpha.
		placeholderViewHolder.getNoActivitiesArrow().getDrawable().setAlpha(128);
	}

	private void setupSurveyItem(@NonNull RecyclerView.ViewHolder holder, @NonNull StaggeredGridLayoutManager.LayoutParams layoutParams, JSONObject item) {
		SurveyViewHolder viewHolder = (SurveyViewHolder) holder;
		// Runs first so that the visibility it leaves on duration and point views is what
		// setupSurveyDurationView then reads.
		SurveyItemSetupHelper.setupCommonParts(viewHolder, item, landingPageModel, context);

		// Get the layout span across columns setting.
		String spanAcrossColumnsAttribute = item.optString("layout_span_across_columns");

		// If the span across columns attribute equals the value '1' set full span.
		if (spanAcrossColumnsAttribute.equals("1")) {
			// Full span is set in both branches because holders are recycled; a card that once
			// spanned all columns would keep doing so otherwise.
			layoutParams.setFullSpan(true);
		} else {
			layoutParams.setFullSpan(false);
		}

		setupSurveyDurationView(viewHolder);
		setupSurveyStatusView(item, viewHolder);
		setupSurveyHighlighting(item, viewHolder);
		// Theme colors are applied before user-defined colors, so per-item layout colors win;
		// swapping these two calls would hide item colors.
		setColorsForViews(viewHolder);
		setUserDefinedColors(item, viewHolder);

		// Set listener for entire card.
		holder.itemView.setOnClickListener(viewHolder.getClickListener());
	}

	private void setColorsForViews(SurveyViewHolder holder) {
		holder.getSurveyCardItem().setBackgroundColor(landingPageModel.getColorForIdentifier("C1"));
		holder.getSurveyTitle().setTextColor(landingPageModel.getColorForIdentifier("C5"));
	}

	private void setupSurveyStatusView(JSONObject item, SurveyViewHolder holder) {
		// Reset to visible on every bind before hiding for web items, again because recycled
		// holders keep the last state.
		holder.getSurveyStatusView().setVisibility(View.VISIBLE);

		if (item.optString("type").equals("webitem")) {
			holder.getSurveyStatusView().setVisibility(View.GONE);
		}
	}

	private void setupSurveyHighlighting(JSONObject item, SurveyViewHolder holder) {
		// Border and banner are cleared first so that only cards that pass every check below show
		// them.
		holder.getSurveyCard().setStrokeWidth(0);
		holder.getSurveyHighlightView().setVisibility(View.GONE);
		boolean showNewBanner = item.optBoolean("new_banner", false);
		boolean isCompleted = item.optBoolean("respondent_survey_completed", false);

		// The banner is shown only when the item asks for it and the respondent has not completed
		// the survey.
		if (showNewBanner && !isCompleted) {
			Date refDate = CompassSurveyObject.stringToDate(item.optString("start_publish", ""));
			if (refDate == null) {
				// Falls back to "published", read as epoch milliseconds; 0 or a missing value
				// leaves no reference date and the banner stays hidden.
				long published = item.optLong("published", 0);
				if (published > 0) {
					refDate = new Date(published);
				}

				if (refDate == null) {
					return;
				}
			}

			Calendar calendarNow = Calendar.getInstance();
			Calendar calendarMax = Calendar.getInstance();
			calendarMax.setTime(refDate);
			// Adds the timeout in hours, 24 if not given: a survey published at 10:00 with no
			// timeout shows the banner until 10:00 the next day.
			calendarMax.add(Calendar.HOUR, item.optInt(
					"new_banner_timeout",
					24
			));

			if (calendarNow.before(calendarMax)) {
				// Show new banner and add border to card.
				holder.getSurveyCard().setStrokeWidth(viewController.getDpInPx(context, 2));
				holder.getSurveyCard().setStrokeColor(landingPageModel.getColorForIdentifier("C12"));
				holder.getSurveyHighlightView().setColorFilter(landingPageModel.getColorForIdentifier("C12"), PorterDuff.Mode.MULTIPLY);
				holder.getSurveyHighlightView().setVisibility(View.VISIBLE);
			}
		}
	}

	private void setupSurveyDurationView(SurveyViewHolder holder) {
		// The metadata row is shown if either the duration or the points view is visible; when
		// both are hidden the title may wrap onto several lines.
		if (holder.getSurveyDurationView().getVisibility() == View.VISIBLE || holder.getSurveyPointView().getVisibility() == View.VISIBLE) {
			holder.getSurveyMetaDataView().setVisibility(View.VISIBLE);
		} else {
			holder.getSurveyMetaDataView().setVisibility(View.GONE);
			holder.getSurveyTitle().setSingleLine(false);
		}
	}

	private void setUserDefinedColors(JSONObject item, SurveyViewHolder holder) {
		String color;
		Integer argb;

		if (item.has("layout_color")) {
			color = item.optString("layout_color").trim();
			// A leading '#' is stripped before parsing, so "#FF0000" and "FF0000" are treated
			// alike.
			if (color.startsWith("#")) {
				color = color.substring(1);
			}

			// If parsing fails, the theme color for the same view is used as the fallback given to
			// StyleClass.parseColor.
			argb = StyleClass.parseColor(color, landingPageModel.getColorForIdentifier("C1"));
			holder.getSurveyCardItem().setBackgroundColor(argb);
		}

		if (item.has("layout_title_color")) {
			color = item.optString("layout_title_color").trim();
			if (color.startsWith("#")) {
				color = color.substring(1);
			}
			argb = StyleClass.parseColor(color, landingPageModel.getColorForIdentifier("C5"));
			holder.getSurveyTitle().setTextColor(argb);
			// The title color also tints the status icon and progress view so they match the
			// title.
			holder.getSurveyStatusView().setColorFilter(argb, PorterDuff.Mode.MULTIPLY);
			holder.getSurveyCardProgress().setColorFilter(argb, PorterDuff.Mode.MULTIPLY);
		}

		if (item.has("layout_description_color")) {
			color = item.optString("layout_description_color").trim();
			if (color.startsWith("#")) {
				color = color.substring(1);
			}
			argb = StyleClass.parseColor(color, landingPageModel.getColorForIdentifier("C4"));
			holder.getSurveyDescription().setTextColor(argb);
		}
	}


	@Override
	public int getItemCount() {
		return surveyList.size();
	}

	public JSONObject getItem(int position) {
		// Positions at or past the end return null instead of throwing, which getItemViewType
		// turns into GET_ITEM_TYPE_ERROR.
		if (surveyList.size() == 0) {
			return null;
		}

		if (surveyList.size() <= position) {
			return null;
		}
		return surveyList.get(position);
	}

	@Override
	public void updateSurveyList(List<JSONObject> itemCollection) {
		// Clears the list held so far before switching to the new one, which also empties it for
		// any caller still holding that list object. Callers must notify the adapter themselves.
		surveyList.clear();
		surveyList = itemCollection;
	}

	@Override
	public void updateSurveyListIndex(int position, JSONObject newSurvey) {
		// Positions past the end are ignored; the replacement is not announced to the RecyclerView
		// here.
		if (position >= surveyList.size()) { // if it does not exist, return
			return;
		}

		surveyList.set(position, newSurvey);
	}
}
