/*
 * Caches the text view and arrow image found by id in a RecyclerView row's view, so an adapter can
 * reach both through the getters without repeating the lookups on each bind.
 */
package com.drabevan.say.ui.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drabevan.say.ui.R;

public class NoActivitiesViewHolder extends RecyclerView.ViewHolder {
    private final TextView noActivitiesTextView;
    private final ImageView noActivitiesArrow;

    public NoActivitiesViewHolder(View itemView) {
        super(itemView);
        // Either field is null if the row's layout lacks that id, since findViewById returns null
        // in that case.
        noActivitiesTextView = itemView.findViewById(R.id.no_activity_text);
        noActivitiesArrow = itemView.findViewById(R.id.no_activity_arrow);
    }

    public ImageView getNoActivitiesArrow() {
        return noActivitiesArrow;
    }

    public TextView getNoActivitiesTextView() {
        return noActivitiesTextView;
    }
}
