/*
 * Builds a scrolling information screen with no answer to collect. It places the model's question
 * text at the top, then an optional question image, then one row for each "paragraph" entry in the
 * model's item list. It sets the navigation button to Next once at construction. The model passed
 * to the constructor is stored before the views are built, and it is what getModel returns.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.interfaces.SayUIDetailedInfoMessageInterface;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.items.SayUINavigationContainer;

import org.json.JSONObject;

public class SayUIDetailedInfoMessageViewController extends SayUIViewController {
    public View imageView;
    public SayUIDetailedInfoMessageInterface infoMessageModel;

    public SayUIDetailedInfoMessageViewController(Context context, SayUIDetailedInfoMessageInterface model) {
        super(context);
        infoMessageModel = model;
        initViews(context, null);
    }

    /**
     * The inflated layout goes into the navigation container's content view, so the later lookup
     * of detailed_info_layout finds it through rootView.
     */
    private void initViews(Context context, AttributeSet attrs) {
        rootView = getNavigationContainer(context);
        View innerView = LayoutInflater.from(context).inflate(R.layout.say_ui_detailed_info_message_layout, null);
        ViewGroup container = rootView.findViewById(R.id.navigation_container_view);
        container.addView(innerView);

        int padding = getDpInPx(context, 20);

        LinearLayout infoLayout = rootView.findViewById(R.id.detailed_info_layout);

        // Inserting at index 0 puts the question above whatever the inflated layout already holds;
        // the 20 dp padding is applied on all four sides.
        TextView questionTextView = getQuestionTextView(context, infoMessageModel.getHtmlQuestionText(), infoMessageModel.getColorForIdentifier("C2"));
        questionTextView.setPadding(padding, padding, padding, padding);
        infoLayout.addView(questionTextView, 0);
        // The image row is added only when the model returns an image for this context; otherwise
        // the question text is followed directly by the items.
        if (infoMessageModel.getQuestionImage(context) != null) {
            imageView = getImageView(context, questionTextView);
            infoLayout.addView(imageView);
        }

        addItems(context, infoLayout);

        // The screen has nothing to validate, so Next is set once here and never changes
        // afterwards.
        navigationContainer.updateNextButton(null, SayUINavigationContainer.NavigationState.StateNext);
    }

    private void addItems(Context context, LinearLayout rootView) {
        // Only entries whose "type" is "paragraph" produce a view; any other type is skipped
        // without notice. Each entry is wrapped in its own try, so an exception in one entry is
        // printed and the loop moves on to the next.
        for (JSONObject item : infoMessageModel.getItemList()) {
            try {
                if (item.optString("type").equals("paragraph")) {
                    LinearLayout paragraph = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.say_ui_detailed_info_paragraph_item, null, false);
                    TextView labelView = paragraph.findViewById(R.id.paragraph_item_label);
                    labelView.setTextColor(infoMessageModel.getColorForIdentifier("C9"));
                    setCustomFontForView(context, labelView);
                    ImageView image = paragraph.findViewById(R.id.paragraph_item_image);
                    if (item.optString("itemLabel") != null) {
                        labelView.setText(infoMessageModel.getHtmlText(item.optString("itemLabel")));
                    }
                    // The image is shown only if the JSON value is already a BitmapDrawable
                    // object. A missing value or any other type, such as a string, hides the image
                    // with GONE so it takes no space.
                    Object itemImage = item.opt("itemImage");
                    if (itemImage != null && itemImage instanceof BitmapDrawable) {
                        image.setImageDrawable((Drawable) itemImage);
                    } else {
                        image.setVisibility(View.GONE);
                    }
                    // The left inset is half the image's layout width minus the image's own left
                    // padding. For example, a 48 px wide image with 4 px padding gives 48 / 2 - 4
                    // = 20 px, and the other three paddings are kept.
                    if (item.optString("indented").equals("1")) {
                        int padding = (image.getLayoutParams().width / 2 - image.getPaddingLeft());
                        paragraph.setPadding(padding, paragraph.getPaddingTop(), paragraph.getPaddingRight(), paragraph.getPaddingBottom());
                    }
                    paragraph.setBackgroundColor(infoMessageModel.getColorForIdentifier("C5"));
                    rootView.addView(paragraph);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void viewWillDisappear() {
        super.viewWillDisappear();
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
    }

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
    }

    @Override
    public SayUIInterface getModel() {
        return infoMessageModel;
    }
}
