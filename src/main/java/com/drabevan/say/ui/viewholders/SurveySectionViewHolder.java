/*
 * Caches the header card, header layout and header text of a RecyclerView section row. Each is
 * found by id once, when the holder is built, so binding code can style and fill them through the
 * getters without new lookups.
 */
package com.drabevan.say.ui.viewholders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.drabevan.say.ui.R;

public class SurveySectionViewHolder extends RecyclerView.ViewHolder {
    private final TextView sectionHeaderText;
    private final CardView sectionHeaderCard;
    private final LinearLayout surveySectionHeaderLayout;

    public SurveySectionViewHolder(View itemView) {
        super(itemView);
        // The lookups run on the passed row view, and an id absent from that layout leaves its
        // field null.
        sectionHeaderCard = itemView.findViewById(R.id.section_header_card);
        surveySectionHeaderLayout = itemView.findViewById(R.id.survey_section_header);
        sectionHeaderText = itemView.findViewById(R.id.survey_section_header_text);
    }

    public CardView getSectionHeaderCard() {
        return sectionHeaderCard;
    }

    public TextView getSectionHeaderText() {
        return sectionHeaderText;
    }

    public LinearLayout getSurveySectionHeaderLayout() {
        return surveySectionHeaderLayout;
    }
}
