/*
 * Shows a list of languages, each from a JSON object with "id" and "itemLabel", and marks the ones
 * the model reports as checked. Rows are recycled through a tag-held holder that keeps the label
 * view and a click listener whose item id is updated on each bind. A click passes that id to the
 * model and redraws all rows, so check states always come from the model, never from the adapter.
 */
package com.drabevan.say.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUILanguageViewController;
import com.drabevan.say.ui.interfaces.SayUILanguageInterface;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class SayUILanguageAdapter extends BaseAdapter {
	private final Context context;
	/**
	 * Starts as an empty list so that counts are defined even before the constructor calls
	 * updateItemList.
	 */
	private List<JSONObject> itemList = Collections.emptyList();
	private final SayUILanguageInterface languageModel;
	private final SayUILanguageViewController viewController;

	public SayUILanguageAdapter(Context context, List<JSONObject> itemList, SayUILanguageInterface languageModel, SayUILanguageViewController viewController) {
		this.context = context;
		this.languageModel = languageModel;
		this.viewController = viewController;

		updateItemList(itemList);
	}

	public void updateItemList(List<JSONObject> itemList) {
		// Keeps the caller's list by reference; later changes made to it by the caller show only
		// after a redraw.
		this.itemList = itemList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public JSONObject getItem(int position) {
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		getItemViewType(position);
		final JSONObject item = getItem(position);

		if (convertView == null) {
			// The label view, its font and the click listener are set up only when a new row is
			// inflated; recycled rows reuse them through the tag.
			convertView = LayoutInflater.from(context).inflate(R.layout.say_ui_language_item, parent, false);

			TextView itemText = convertView.findViewById(R.id.language_item_label);

			// Set the font color.
			itemText.setTextColor(languageModel.getColorForIdentifier("C3"));
			viewController.setCustomFontForView(context, itemText);

			String itemId = null;
			// Use a click listener to identify the user selected language.
			ItemClickListener clickListener = new ItemClickListener();
			// optString returns an empty string for a missing key, so this branch is taken for
			// every item and a missing id becomes the empty id.
			if (item.optString("id") != null) {
				itemId = item.optString("id");
				convertView.setOnClickListener(clickListener);
			}
			holder = new ViewHolder(itemText, clickListener, itemId);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		TextView itemText = holder.itemText;
		ItemClickListener clickListener = holder.clickListener;
		String itemId = holder.itemId;

		if (item.optString("itemLabel") != null) {
			itemText.setText(item.optString("itemLabel"));
		}

		// Set the selected and deselected state of each entry.
		if (item.optString("id") != null) {
			String id = item.optString("id");
			if (clickListener != null) {
				// The listener's id is rewritten on every bind because a recycled row may now show
				// a different language; the id stored in the holder stays the one from inflation.
				clickListener.itemId = id;
			}


			// Checked rows use C7 as background with C5 text; unchecked rows use C5 as background
			// with C3 text, so both branches set both colors for recycled rows.
			if (languageModel.getCheckedState(id)) {
				convertView.setBackgroundColor(languageModel.getColorForIdentifier("C7"));
				itemText.setTextColor(languageModel.getColorForIdentifier("C5"));
			} else {
				convertView.setBackgroundColor(languageModel.getColorForIdentifier("C5"));
				itemText.setTextColor(languageModel.getColorForIdentifier("C3"));
			}
		} else {
			convertView.setBackgroundColor(languageModel.getColorForIdentifier("C5"));
			itemText.setTextColor(languageModel.getColorForIdentifier("C3"));
		}

		return convertView;
	}

	private static class ViewHolder {
		public final TextView itemText;
		public final String itemId;
		public ItemClickListener clickListener;

		public ViewHolder(TextView itemText, ItemClickListener clickListener, String itemId) {
			this.itemText = itemText;
			this.clickListener = clickListener;
			this.itemId = itemId;
		}
	}

	private class ItemClickListener implements View.OnClickListener {

		public String itemId;

		@Override
		public void onClick(View v) {
			languageModel.onItemSelected(itemId);
			// Redraws every row after the model updates its selection, since selecting one
			// language may uncheck another.
			notifyDataSetChanged();
		}
	}
}
