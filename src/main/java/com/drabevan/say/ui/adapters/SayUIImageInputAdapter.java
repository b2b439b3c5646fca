/*
 * Feeds a grid of image-input entries: action entries (type 0) that start adding images and
 * preview entries (type 1) for images already picked. Items are kept in an internal list that
 * starts empty and is filled only through the add methods. After each preview is added or removed,
 * the model's max and current image counts decide whether action entries are enabled. A data
 * observer registered in the constructor resizes the grid, using one column when the list holds a
 * single item and the original column count otherwise.
 */
package com.drabevan.say.ui.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIImageInputViewController;
import com.drabevan.say.ui.interfaces.SayUIImageInputInterface;
import com.drabevan.say.ui.items.ImageInputItem;
import com.drabevan.say.ui.viewholders.ImageInputActionViewHolder;
import com.drabevan.say.ui.viewholders.ImageInputPreviewViewHolder;

import java.util.ArrayList;
import java.util.List;

public class SayUIImageInputAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final Context context;
	private final GridLayoutManager layoutManager;
	private final SayUIImageInputInterface model;
	private final SayUIImageInputViewController controller;
	private final List<ImageInputItem> items;

	public SayUIImageInputAdapter(Context context, GridLayoutManager layoutManager, SayUIImageInputInterface model, SayUIImageInputViewController controller) {
		this.context = context;
		this.layoutManager = layoutManager;
		this.model = model;
		this.controller = controller;
		this.items = new ArrayList<>();

		// Observe data changes to change the column count manually.
		registerAdapterDataObserver(new ItemCountObserver());
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// View type 0 is the action entry, any other type is a preview entry.
		if (viewType == 0) {
			View actionView = LayoutInflater.from(context).inflate(R.layout.say_ui_photo_capture_action_item, parent, false);
			return new ImageInputActionViewHolder(actionView, model);
		} else {
			View previewView = LayoutInflater.from(context).inflate(R.layout.say_ui_photo_capture_preview_item, parent, false);
			return new ImageInputPreviewViewHolder(previewView, this, model, controller);
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// Types other than 0 and 1 are neither inflated as action entries nor bound here;
		// onCreateViewHolder treats any non-zero type as a preview.
		switch (holder.getItemViewType()) {
			case 0:
				// Bind the action entry.
				((ImageInputActionViewHolder) holder).bind(items.get(position));
				break;
			case 1:
				// Bind the preview entry.
				((ImageInputPreviewViewHolder) holder).bind(items.get(position));
				break;
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		ImageInputItem item = items.get(position);
		return item.getType();
	}

	public void addActionItem(View.OnClickListener onClickListener) {
		// Appended at the end, so the inserted position is always the last index.
		items.add(new ImageInputItem(0, null, onClickListener, true));
		notifyItemInserted(getItemCount() - 1);
	}

	public void addPreviewItem(Uri imageUri) {
		items.add(new ImageInputItem(1, imageUri, null, true));
		notifyItemInserted(getItemCount() - 1);

		int maxImages = model.getMaxImages();
		// Action entries are disabled when the model's max is -1 or the count has just reached the
		// max; with a max of 3, adding the third image disables them.
		if (maxImages == -1 || model.getImageCount() == maxImages) {
			toggleActionItems(false);
		}
	}

	public void addPreviewItems(List<Uri> imageUris) {
		for (Uri uri : imageUris) {
			addPreviewItem(uri);
		}
	}

	public void removeItem(int itemPosition) {
		// NO_POSITION is ignored so that a holder already detached from the list cannot remove a
		// wrong entry.
		if (itemPosition != RecyclerView.NO_POSITION) {
			items.remove(itemPosition);
			notifyItemRemoved(itemPosition);

			// Re-enable the action items once there is room for another image.
			int maxImages = model.getMaxImages();
			// Enables action entries only when the count is exactly one below the max; with a max
			// of 3 and 2 images left, this is the state right after dropping from 3 to 2.
			if (maxImages == -1 || maxImages - model.getImageCount() == 1) {
				toggleActionItems(true);
			}
		}
	}

	public void toggleActionItems(boolean isEnabled) {
		for (int i = 0; i < items.size(); i++) {
			// Reads the type through getItemViewType, which indexes into items, so it checks every
			// entry each call.
			if (getItemViewType(i) == 0) {
				ImageInputItem actionItem = items.get(i);
				actionItem.setEnabled(isEnabled);
				notifyItemChanged(i);
			}
		}
	}

	/**
	 * Observer to notice data changes and adjust the column count of the grid.
	 */
	private class ItemCountObserver extends RecyclerView.AdapterDataObserver {

		/**
		 * Captured once at construction, so span changes made elsewhere later are overwritten when
		 * the list size changes.
		 */
		private final int originalColumnCount;

		public ItemCountObserver() {
			originalColumnCount = layoutManager.getSpanCount();
		}

		/**
		 * onItemRangeChanged is not overridden, so toggling action entries through
		 * notifyItemChanged does not change the column count.
		 */
		@Override
		public void onChanged() {
			setPreviewColumnCount();
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			setPreviewColumnCount();
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			setPreviewColumnCount();
		}

		private void setPreviewColumnCount() {
			if (getItemCount() == 1) {
				// Use a single column in case of only one item in list.
				layoutManager.setSpanCount(1);
			} else {
				// Revert to original span count.
				layoutManager.setSpanCount(originalColumnCount);
			}
		}
	}
}
