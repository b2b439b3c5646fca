/*
 * Binds the tap-to-add action tile of an image input list: the container's color, tint and click
 * handler, the camera or gallery icon, and the prompt text. bind applies all three parts on each
 * call. It takes the enabled state from the item, and the source code, colors, texts and image
 * limit from the model. Each enabled or disabled bind overwrites the background, tint and listener
 * that an earlier bind set on a recycled holder.
 */
package com.drabevan.say.ui.viewholders;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.interfaces.SayUIImageInputInterface;
import com.drabevan.say.ui.items.ImageInputItem;

public class ImageInputActionViewHolder extends RecyclerView.ViewHolder {

    private final FrameLayout container;
    private final ImageView actionIcon;
    private final TextView actionText;
    /**
     * Supplies the colors, the image source code, the maximum image count and the style strings.
     */
    private final SayUIImageInputInterface model;

    public ImageInputActionViewHolder(final View view, SayUIImageInputInterface model) {
        super(view);

        container = view.findViewById(R.id.photo_action_container);
        actionIcon = view.findViewById(R.id.tap_to_add_image);
        actionText = view.findViewById(R.id.tap_to_add_text);

        this.model = model;
    }

    public void bind(ImageInputItem item) {
        bindContainer(item);
        bindIcon(item);
        bindText();
    }

    private void bindContainer(ImageInputItem item) {
        if (item.isEnabled()) {
            container.setBackgroundColor(model.getColorForIdentifier("C7"));
            container.setBackgroundTintList(null);
            // The click listener is only set when enabled; a disabled bind clears it.
            container.setOnClickListener(item.getClickListener());
        }
        else {
            container.setBackgroundColor(model.getColorForIdentifier("C5"));
            container.setOnClickListener(null);
            // The grey tint is only applied when disabled and is cleared when the holder is
            // rebound as enabled.
            container.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(itemView.getContext(), R.color.grey)));
        }
    }

    private void bindIcon(ImageInputItem item) {
        // Source codes "0" and "1" share the camera icons, and "2" uses the gallery icons; any
        // other code leaves whatever drawable the view already had.
        switch (model.getImageSource()) {
            case "0":
            case "1":
                if (item.isEnabled()) {
                    actionIcon.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_baseline_photo_camera_24));
                }
                else {
                    actionIcon.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_baseline_no_photography_24));
                }
                break;
            case "2":
                if (item.isEnabled()) {
                    actionIcon.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_baseline_image_24));
                }
                else {
                    actionIcon.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_baseline_hide_image_24));
                }
                break;
        }

        // Runs for every code after the switch; MULTIPLY multiplies the icon's pixels by C5, so
        // the icon takes on that color.
        actionIcon.getDrawable().setColorFilter(model.getColorForIdentifier("C5"), PorterDuff.Mode.MULTIPLY);
    }

    private void bindText() {
        // A value of 0 or less picks the texts without a limit and skips the $max substitution.
        int maxImages = model.getMaxImages();
        String text = "";

        // Each code asks the model for a style string by key, passing a default text; an unknown
        // code leaves the text empty.
        switch(model.getImageSource()) {
            case "0":
                if (maxImages > 0) {
                    text = model.getStyleString("sayui-image-input-take-photo-with-max-txt", "Tap to take/upload (you can take/upload up to $max photos)");
                } else {
                    text = model.getStyleString("sayui-image-input-take-photo-txt", "Tap to take/upload");
                }
                break;
            case "1":
                if (maxImages > 0) {
                    text = model.getStyleString("sayui-image-input-camera-only-with-max-txt", "Tap to take a photo with your camera (you can take up to $max photos)");
                } else {
                    text = model.getStyleString("sayui-image-input-camera-only-txt", "Tap to take a photo with your camera");
                }
                break;
            case "2":
                if (maxImages > 0) {
                    text = model.getStyleString("sayui-image-input-library-only-with-max-txt", "Tap to upload a photo from your gallery (you can choose up to $max photos)");
                } else {
                    text = model.getStyleString("sayui-image-input-library-only-txt", "Tap to upload a photo from your gallery");
                }
                break;
        }

        // Every occurrence of $max is replaced; for example, with maxImages 3, a text ending in
        // "up to $max photos)" becomes "up to 3 photos)".
        if (maxImages > 0) {
            text = text.replace("$max", String.valueOf(maxImages));
        }

        actionText.setTextColor(model.getColorForIdentifier("C5"));
        actionText.setText(text);
    }
}
