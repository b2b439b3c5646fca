/*
 * Shows a selectable list of country names with their dialling codes and maps phone numbers or
 * country names back to list entries. The list passed in is held by reference and read on every
 * bind, so the caller owns its contents. Each row is drawn by the inner holder using the adapter's
 * current colors and the single selected position; clicks are forwarded to the optional interface
 * by position. The caller picks the selection and applies it with setSelectedPosition, which
 * redraws all rows.
 */
package com.drabevan.say.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.interfaces.SayUICountryCodeInterface;

import java.util.List;

public class SayUICountryCodeAdapter extends RecyclerView.Adapter<SayUICountryCodeAdapter.SayUICountryCodeTableHolder> {

    private final Context context;
    private final List<SayUICountryCode> countryCodes;

    private final SayUICountryCodeInterface recyclerViewInterface;
    /**
     * -1 means no row is selected, since no adapter position is ever -1.
     */
    private int selectedPosition = -1;
    private int defaultColor;
    private int backgroundColor;
    private int highlightedBackgroundColor;


    public SayUICountryCodeAdapter(Context context, List<SayUICountryCode> countryCodes, SayUICountryCodeInterface recyclerViewInterface, int defaultColor, int backgroundColor, int highlightedBackgroundColor) {
        this.context = context;
        this.countryCodes = countryCodes;
        this.recyclerViewInterface = recyclerViewInterface;
        this.defaultColor = defaultColor;
        this.backgroundColor = backgroundColor;
        this.highlightedBackgroundColor = highlightedBackgroundColor;
    }

    @NonNull
    @Override
    public SayUICountryCodeAdapter.SayUICountryCodeTableHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View tableView = LayoutInflater.from(this.context).inflate(R.layout.say_ui_open_text_country_code_item, parent, false);
        return new SayUICountryCodeAdapter.SayUICountryCodeTableHolder(tableView);
    }

    @Override
    public void onBindViewHolder(@NonNull SayUICountryCodeAdapter.SayUICountryCodeTableHolder holder, int position) {
        // Only the row whose position equals selectedPosition is drawn highlighted, so at most one
        // row is highlighted at a time.
        holder.bind(countryCodes.get(position), position, (selectedPosition == position), highlightedBackgroundColor);
    }

    @Override
    public int getItemCount() {
        return this.countryCodes.size();
    }

    /**
     * Linear search by exact, case-sensitive name match. An unknown name or an empty list gives 0,
     * so callers cannot tell "not found" from "first entry".
     */
    public int getCountryCodeByIndex(String currentCountryName){
        //index for the list of countries based on the current country name
        for(int i = 0; i < this.countryCodes.size(); i++){
            if(this.countryCodes.get(i).getCountryName().equals(currentCountryName)){
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns the first entry in list order whose code is a prefix of the number, or null if none
     * matches. Because the first match wins, order matters: with "+4" listed before "+49", the
     * number "+4917..." matches "+4".
     */
    public SayUICountryCode setCountryCodeIndex(String phoneNumber){

        for (SayUICountryCode countryCode: this.countryCodes) {
            String currentCode = countryCode.getCountryCode();
            // Entries with an empty code are skipped, because every string starts with the empty
            // string and would otherwise match any number.
            if(phoneNumber.startsWith(currentCode) && currentCode.length() > 0){
                return countryCode;
            }
        }

        return null;

    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // Redraws every row, since both the newly selected row and the previously selected one may
        // need new colors.
        notifyDataSetChanged();
    }

    /**
     * None of the color setters notify the adapter, so a new color shows only when rows are next
     * bound, for example after setSelectedPosition.
     */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
    }

    public void setHighlightedBackgroundColor(int highlightedBackgroundColor) {
        this.highlightedBackgroundColor = highlightedBackgroundColor;
    }

    public class SayUICountryCodeTableHolder extends RecyclerView.ViewHolder {

        private final TextView countryNameText;
        private final TextView countryCodeText;
        private final View countryTableRow;

        public SayUICountryCodeTableHolder(View itemView) {
            super(itemView);

            this.countryTableRow = itemView.findViewById(R.id.countryHolder);
            this.countryNameText = itemView.findViewById(R.id.countryNameText);
            this.countryCodeText = itemView.findViewById(R.id.countryCodeText);
        }

        /**
         * Resets both colors on every bind because holders are reused; leaving out either branch
         * would carry a previous row's colors over.
         */
        public void bind(SayUICountryCode item, int position, boolean isSelected, int highlightedBackgroundColor) {
            this.countryNameText.setText(item.getCountryName());
            this.countryCodeText.setText(item.getCountryCode());

            if (isSelected) {
                countryTableRow.setBackgroundColor(highlightedBackgroundColor);
                // The selected row uses the adapter's background color for its text, so row and
                // text colors are swapped against unselected rows.
                countryNameText.setTextColor(backgroundColor);
                countryCodeText.setTextColor(backgroundColor);
            } else {
                countryTableRow.setBackgroundColor(backgroundColor);
                countryNameText.setTextColor(defaultColor);
                countryCodeText.setTextColor(defaultColor);
            }

            // The listener captures the position given at bind time, so it stays correct only
            // while rows are rebound after the list changes.
            this.countryTableRow.setOnClickListener(v -> {
                if (recyclerViewInterface != null) {
                    recyclerViewInterface.onItemClick(position);
                }
            });
        }
    }



}
