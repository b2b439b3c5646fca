/*
 * Binds a list of JSON menu items to ListView rows, each showing an upper-cased title and an icon,
 * colored from the menu model's C5 and C1 colors. getView hands every row to getMenuView.
 * getMenuView inflates a row or reuses one through a ViewHolder kept in the row's tag, picks the
 * icon and attaches a click handler. A click reads the item at that position from the current list
 * and resolves a target string; for web items this goes through the LumiCompassLibPlugin survey
 * list and WebItemHelper. Any non-empty target goes to the reactor section's invokeTarget, and
 * callers swap the data with updateItemList.
 */
package com.drabevan.say.ui.adapters;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabevan.lclib.LumiCompassLibPlugin;
import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIViewController;
import com.drabevan.say.ui.helpers.WebItemHelper;
import com.drabevan.say.ui.interfaces.SayUIMenuInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class SayUIMenuAdapter extends BaseAdapter {
    private final Context context;
    private final SayUIMenuInterface menuModel;
    private final SayUIViewController viewController;
    /**
     * updateItemList replaces this list without copying it, so later changes a caller makes to the
     * same list show up on the next redraw or click. The list must be non-null because getCount
     * calls size() on it.
     */
    private List<JSONObject> itemList = Collections.emptyList();

    public SayUIMenuAdapter(Context context, List<JSONObject> itemList, SayUIMenuInterface menuModel, SayUIViewController viewController) {
        this.context = context;
        // Runs before menuModel and viewController are assigned, which works because setting the
        // list and notifying observers touches neither field.
        this.updateItemList(itemList);
        this.menuModel = menuModel;
        this.viewController = viewController;
    }

    public void updateItemList (List<JSONObject> itemList) {
        this.itemList = itemList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount () {
        return this.itemList.size();
    }

    @Override
    public JSONObject getItem (int position) {
        return this.itemList.get(position);
    }

    @Override
    public long getItemId (int position) {
        // The position doubles as the id, so ids are not stable when updateItemList changes the
        // order or length of the list.
        return position;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        return this.getMenuView(position, convertView, parent);
    }

    // Reads the ListView width (in dp) from the landing page layout, falling back to 260
    private int getMenuLayoutWidth(){

        // dp stays -1 until a layout_width value parses. It is not reset between ListView tags, so
        // a later tag's layout_gravity can return an earlier tag's width.
        float dp = -1;
        // Records that layout_gravity was seen before layout_width, so the width can be returned
        // as soon as it parses.
        boolean delayed = false;
        XmlResourceParser xml = this.context.getResources().getLayout(R.layout.say_ui_landing_page_layout);

        try  {
            // Walks every parse event; anything other than a ListView start tag is skipped with
            // continue, so attrs is only set for ListView tags.
            while (xml.next()!= XmlResourceParser.END_DOCUMENT) {
                AttributeSet attrs = null;
                if (xml.getEventType() == XmlResourceParser.START_TAG) {

                    String tagname = xml.getName();

                    if (tagname.equals("ListView")){
                        attrs = Xml.asAttributeSet(xml);
                    }else{
                        continue;
                    }
                }else{
                    continue;
                }

                if (attrs != null){
                    for (int i=0; i<attrs.getAttributeCount();i++){

                        if (attrs.getAttributeName(i).equals("layout_width")){

                            // Strips the unit, so "240dp" or "240dip" parses to 240.0. A value
                            // such as "match_parent" throws NumberFormatException and leaves dp
                            // unchanged.
                            String sdp = attrs.getAttributeValue(i).replace("dip","").replace("dp","");
                            try
                            {
                                dp = Float.parseFloat(sdp);
                                // A width is returned only once layout_gravity has also been seen.
                                // With gravity first and then width "240dp", this returns 240.
                                if (dp>0 && delayed) {
                                    return (int)dp;
                                }
                            }
                            catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }

                        // When the width came first, the gravity attribute triggers the return
                        // instead. A ListView without layout_gravity never returns its width,
                        // which leads to the 260 fallback.
                        if (attrs.getAttributeName(i).equals("layout_gravity")){
                            if(dp>0){
                                return (int)dp;
                            }
                            delayed = true;
                        }
                    }
                }
            }

        }catch (XmlPullParserException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }

        // Reached when the document ends without a ListView carrying both attributes, or after a
        // parse error.
        return 260;
    }

    /**
     * Finds the text size at which t's text measures no wider than width pixels and returns it
     * without applying it to t. The search starts at t's current size in pixels and drops by 1 on
     * each pass. Example: at size 40 the text is 300 px wide against a width of 250, so the loop
     * shrinks the size step by step until the bounds fit. Empty text, or text that already fits,
     * returns the current size unchanged.
     */
    public float correctWidth(TextView t, int width){
        Paint paint = new Paint();
        Rect bounds = new Rect();

        // Copies t's typeface so the measured width matches the way the text view draws it.
        paint.setTypeface(t.getTypeface());
        float textSize = t.getTextSize();
        paint.setTextSize(textSize);
        String text = t.getText().toString();
        paint.getTextBounds(text, 0, text.length(), bounds);

        while (bounds.width() > width)
        {
            textSize--;
            paint.setTextSize(textSize);
            paint.getTextBounds(text, 0, text.length(), bounds);
        }

        return textSize;

    }

    private View getMenuView (int position, View convertView, ViewGroup parent) {
        TextView itemTitle;
        ImageView iconImageView;
        View result;

        // A new row is inflated and its views looked up once, then cached in a ViewHolder in the
        // tag. Recycled rows reuse that holder and skip the findViewById calls.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.say_ui_menu_item, parent, false);

            itemTitle = convertView.findViewById(R.id.menuItemTitle);

            viewController.setCustomFontForView(context, itemTitle);

            iconImageView = convertView.findViewById(R.id.menuIconImageView);

            final ViewHolder viewHolder = new ViewHolder(itemTitle, iconImageView);

            convertView.setTag(viewHolder);
        } else {
            final ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            itemTitle = viewHolder.menuItemTitle;

            // The custom font is applied on the recycled path as well, so every bound row gets it.
            viewController.setCustomFontForView(context, itemTitle);

            iconImageView = viewHolder.menuIconImageView;
        }

        JSONObject menuItem = this.getItem(position);

        // A missing itemTitle gives an empty string. The title is upper-cased using the device's
        // default locale.
        itemTitle.setText(menuItem.optString("itemTitle").toUpperCase(Locale.getDefault()));

        Object icon = menuItem.opt("itemIcon");

        // Icon precedence: a Bitmap stored in the item is used as is. A string starting with "__"
        // is used as a key into the reactor section's bitmaps. Otherwise a bundled drawable is
        // chosen from itemId and itemType, and only these bundled drawables get the C5 tint.
        if (icon instanceof Bitmap) {
            iconImageView.setImageBitmap((Bitmap)icon);
        } else {
            if (icon instanceof String && ((String) icon).startsWith("__")) {
                String imageKey = (String) icon;
                iconImageView.setImageBitmap(this.menuModel.getReactorSection().getBitmapImage(imageKey));
            } else {
                String itemId = menuItem.optString("itemId");
                String itemType = menuItem.optString("itemType");
                // These are substring matches tried in order, and the first hit wins. "myprofile"
                // and "myreward_form" are tested before the broader "profile" and "rewards". For
                // example, itemId "app_settings" gets the cog, and an id matching none of them
                // falls through to the itemType checks.
                if (itemId.contains("survey_list")) {
                    iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.survey));
                }else
                if (itemId.contains("myprofile")) {
                    iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.profile));
                }else
                if (itemId.contains("minipoll")) {
                    iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.minipolls));
                }else
                if (itemId.contains("myreward_form")) {
                    iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.reward));
                }else
                if (itemId.contains("rewards")) {
                    iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.reward));
                }else
                if (itemId.contains("profile")) {
                    iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.profile));
                }else
                if (itemId.contains("settings")) {
                    iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.cog));
                }else
                if (itemId.contains("help")) {
                    iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.circled_info));
                }else
                if (itemId.contains("about")) {
                    iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.circled_info));
                }else
                if (itemId.contains("logout")) {
                    iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.logout));
                }else
                if (itemType.equals("webitem")) {
                    iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.sharp_web_white_24));
                }else
                if (itemType.equals("folder")) {
                    iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_sharp_folder_24));
                }
                else{
                    // Items whose id and type match nothing above get the survey icon.
                    iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.survey));
                }
                // Multiplies the chosen drawable by the C5 color so the bundled icons take the
                // theme color.
                iconImageView.getDrawable().setColorFilter(this.menuModel.getColorForIdentifier("C5"), PorterDuff.Mode.MULTIPLY);
            }
        }

        // Colors are set on every bind, so a recycled row always takes the model's current colors.
        itemTitle.setTextColor(this.menuModel.getColorForIdentifier("C5"));
        convertView.setBackgroundColor(this.menuModel.getColorForIdentifier("C1"));

        // A new listener replaces any earlier one on a recycled row and captures position. The
        // item is read from itemList at click time, so it comes from whatever list is held then.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String invokeTarget = itemList.get(position).optString("itemTarget");
                String itemType = itemList.get(position).optString("itemType");
                JSONArray surveyList;

                // Web items ignore itemTarget. Their target comes from the survey whose id equals
                // this item's itemId, found in the plugin's current survey list.
                if(itemType.equals("webitem")) {
                    surveyList = ((LumiCompassLibPlugin) menuModel.getReactorSection().getReactorController()
                            .getRegisteredPlugin(LumiCompassLibPlugin.class))
                            .getSurveyListController().getSurveyList()
                            .optJSONArray("surveys");

                    JSONObject item = null;
                    try {
                        String itemId = itemList.get(position).optString("itemId");
                        // A missing "surveys" array gives null, which ends the loop with no match.
                        for (int i = 0; surveyList != null && i < surveyList.length(); i++) {
                            JSONObject candidate = surveyList.getJSONObject(i);
                            if (candidate.optString("id").equals(itemId)) {
                                item = candidate;
                                break;
                            }
                        }
                    }catch(JSONException e){
                        e.printStackTrace();
                    }

                    if(item!=null) {
                        invokeTarget = WebItemHelper.getWebItemTarget(menuModel.getReactorSection(),item);
                    }else{
                        // With no matching survey the target is emptied, so the click does
                        // nothing.
                        invokeTarget = "";
                    }
                }

                // An empty or missing itemTarget likewise leads to no action.
                if (!invokeTarget.equals("")) {
                    SayUIMenuAdapter.this.menuModel.getReactorSection().invokeTarget(invokeTarget);
                }

            }

        });
        result = convertView;
        return result;

    }

    /**
     * Holds a row's title and icon views so a recycled row needs no further lookups.
     */
    private static class ViewHolder {
        public final TextView menuItemTitle;
        public final ImageView menuIconImageView;

        public ViewHolder (TextView menuItemTitle, ImageView menuIconImageView) {
            this.menuIconImageView = menuIconImageView;
            this.menuItemTitle = menuItemTitle;
        }
    }

}
