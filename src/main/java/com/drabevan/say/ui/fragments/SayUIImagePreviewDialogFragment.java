package com.drabevan.say.ui.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

/**
 * Full-screen preview of a question image with a single button that closes it. The views are
 * built in code; the button text travels in the arguments and the bitmap is held in a field.
 */
public class SayUIImagePreviewDialogFragment extends DialogFragment {

    private static final String ARG_BITMAP = "bitmap";
    private static final String ARG_BUTTON_TEXT = "button_text";

    private Bitmap bitmap;

    public static SayUIImagePreviewDialogFragment newInstance(Bitmap bitmap, String buttonText) {
        SayUIImagePreviewDialogFragment fragment = new SayUIImagePreviewDialogFragment();
        Bundle args = new Bundle();
        fragment.bitmap = bitmap;
        args.putString(ARG_BUTTON_TEXT, buttonText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.BLACK);

        // The image takes all the height the button leaves free.
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        layout.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        Button confirmButton = new Button(getContext());
        confirmButton.setText(requireArguments().getString(ARG_BUTTON_TEXT));
        confirmButton.setOnClickListener(v -> dismiss());
        layout.addView(confirmButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return layout;
    }
}
