/*
 * Holds the view type, image Uri, click listener and enabled flag of one image input entry. The
 * constructor sets every field, and afterwards only enabled can change, through setEnabled.
 */
package com.drabevan.say.ui.items;

import android.net.Uri;
import android.view.View;

public class ImageInputItem {
    /**
     * These two constants are the values meant for type, but the constructor does not check that
     * the type it is passed is one of them.
     */
    public static final int VIEW_TYPE_ACTION_ITEM = 0;
    public static final int VIEW_TYPE_PREVIEW_ITEM = 1;

    private final int type;
    private final Uri imageUri;
    /**
     * This is the only non-final field, so an entry can be turned on or off without building a new
     * object.
     */
    private boolean enabled;
    private final View.OnClickListener clickListener;

    public ImageInputItem(int type, Uri imageUri, View.OnClickListener clickListener, boolean enabled) {
        this.type = type;
        this.imageUri = imageUri;
        this.clickListener = clickListener;
        this.enabled = enabled;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public int getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
