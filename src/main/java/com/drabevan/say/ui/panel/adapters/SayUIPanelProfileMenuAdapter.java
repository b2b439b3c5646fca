/*
 * Feeds a list with profile rows built from JSON objects, each showing a title and an EditText
 * holding the item's description. An EDIT or SAVE mode, set from outside, decides whether rows
 * whose itemEditable is true can be typed in. getView binds each row and registers editable fields
 * by itemKey in profileEditFields. One shared TextWatcher uses that map to write typed text back
 * into the matching items and into editProfileJson, which callers read through getEditProfileJson.
 * Mode changes take effect only as rows are bound again.
 */
package com.drabevan.say.ui.panel.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIViewController;
import com.drabevan.say.ui.panel.controllers.SayUIPanelProfileMenuViewController;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelProfileMenuInterface;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SayUIPanelProfileMenuAdapter extends BaseAdapter {

    /**
     * EDIT is the starting state, in which every field is disabled; SAVE enables the fields whose
     * item has itemEditable true.
     */
    public enum CustomTextButtonState {
        EDIT, SAVE
    }

    private final static String TAG = "SayUIPanelProfileMA";

    private final Context context;
    private List<JSONObject> itemList = Collections.emptyList();
    private final SayUIPanelProfileMenuInterface profileMenuModel;
    private final SayUIPanelProfileMenuViewController viewController;

    private CustomTextButtonState customTextButtonState = CustomTextButtonState.EDIT;
    /**
     * Maps an itemKey to the EditText that currently shows that item; getView keeps each EditText
     * under at most one key.
     */
    private Map<String, EditText> profileEditFields = new HashMap<>();
    /**
     * Collects the latest typed text per itemKey across all fields, for callers of
     * getEditProfileJson.
     */
    private JSONObject editProfileJson = new JSONObject();

    public SayUIPanelProfileMenuAdapter(final Context context, final List<JSONObject> itemList,
                                        final SayUIPanelProfileMenuInterface profileMenuModel,
                                        final SayUIPanelProfileMenuViewController viewController) {
        this.context = context;
        this.profileMenuModel = profileMenuModel;
        this.viewController = viewController;
        updateItemList(itemList);
    }

    /**
     * A single watcher instance is attached to every description field, so it has to work out from
     * the changed text which field it belongs to.
     */
    private TextWatcher profileEditWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // For each key whose mapped field's text has the same hash code as s, the new text
            // goes into the description of every item with that itemKey, so it survives recycling
            // and rebinding, and into editProfileJson.
            for (String key : profileEditFields.keySet()) {
                if (profileEditFields.get(key).getText().hashCode() == s.hashCode()) {
                    for (JSONObject item : itemList) {
                        if (item.optString("itemKey").equals(key)) {
                            try {
                                item.put("itemDescription", s.toString());
                            } catch (JSONException e) {
                                Log.w(TAG, "Could not update item description.");
                            }
                        }
                    }

                    try {
                        editProfileJson.put(key, s.toString());
                    } catch (JSONException e) {
                        Log.w(TAG, "Could not add profile edit text to json.");
                    }
                }
            }
        }
    };

    public void updateItemList(final List<JSONObject> itemList) {
        this.itemList = itemList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public JSONObject getItem(final int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        final int viewType = getItemViewType(position);
        final JSONObject item = getItem(position);

        final TextView menuItemTitle;
        final EditText menuItemDescription;
        View view = convertView;

        // New rows get their colors, fonts and cursor color once when inflated; a recycled row
        // keeps those and only has its fonts reapplied.
        if (view == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.say_ui_panel_profile_menu_item, parent, false);

            menuItemTitle = (TextView) view.findViewById(R.id.profile_menuitem_title);
            menuItemTitle.setTextColor(profileMenuModel.getColorForIdentifier("C3"));
            viewController.setCustomFontForView(context, menuItemTitle);

            menuItemDescription = (EditText) view.findViewById(R.id.profile_menuitem_description);
            menuItemDescription.setTextColor(profileMenuModel.getColorForIdentifier("C4"));
            viewController.setCustomFontForView(context, menuItemDescription);
            SayUIViewController.setCursorColor(menuItemDescription, profileMenuModel.getColorForIdentifier("C8"));

            view.setTag(new ViewHolder(menuItemTitle, menuItemDescription));
        } else {
            // ViewHolder pattern: only need to lookup subviews once
            final ViewHolder holder = (ViewHolder) view.getTag();
            menuItemTitle = holder.menuItemTitle;
            viewController.setCustomFontForView(context, menuItemTitle);
            menuItemDescription = holder.menuItemDescription;
            viewController.setCustomFontForView(context, menuItemDescription);
        }

        menuItemTitle.setText(item.optString("itemTitle"));

        // The watcher is detached while the stored description is set, so binding an item does not
        // count as an edit in the items or in editProfileJson.
        menuItemDescription.removeTextChangedListener(profileEditWatcher);
        menuItemDescription.setText(item.optString("itemDescription"));
        // Drops this EditText from whatever key it was mapped under while it showed a previous
        // item, so typing in it cannot update that earlier item.
        profileEditFields.values().removeAll(Collections.singleton(menuItemDescription));
        if (item.has("itemEditable")) {
            if (item.optBoolean("itemEditable")) {
                // Editable keys map to whichever EditText last showed that item. With recycling,
                // an EditText is mapped only under the key of the item it currently shows.
                profileEditFields.put(item.optString("itemKey"), menuItemDescription);
            }

            // Fields can only be edited while in SAVE state, and then only when "itemEditable" is
            // true. Items without "itemEditable" are not editable.
            if (customTextButtonState == CustomTextButtonState.SAVE) {
                menuItemDescription.setEnabled(item.optBoolean("itemEditable"));
                // Puts the cursor after the existing description so that typing appends to it.
                menuItemDescription.setSelection(menuItemDescription.getText().length());
            } else {
                menuItemDescription.setEnabled(false);
            }
        } else {
            menuItemDescription.setEnabled(false);
        }
        // Reattached only after binding, so that only later changes to the text reach the watcher.
        menuItemDescription.addTextChangedListener(profileEditWatcher);

        view.setBackgroundColor(profileMenuModel.getColorForIdentifier("C5"));

        return view;
    }

    /**
     * Does not refresh the list itself; fields change their enabled state only when their rows are
     * bound again, for example after notifyDataSetChanged.
     */
    public void setCustomTextButtonState(CustomTextButtonState customTextButtonState) {
        this.customTextButtonState = customTextButtonState;
    }

    public CustomTextButtonState getCustomTextButtonState() {
        return customTextButtonState;
    }

    /**
     * Returns the adapter's own object, so edits made after this call also appear in it.
     */
    public JSONObject getEditProfileJson() {
        return editProfileJson;
    }

    /**
     * Caches a row's title and description views in the row's tag, so recycled rows skip
     * findViewById.
     */
    private static class ViewHolder {
        public final TextView menuItemTitle;
        public final EditText menuItemDescription;

        public ViewHolder(TextView menuItemTitle, EditText menuItemDescription) {
            this.menuItemTitle = menuItemTitle;
            this.menuItemDescription = menuItemDescription;
        }
    }

}
