/*
 * Shows one chosen image in an image input list as a thumbnail sized to the screen and turned by
 * its EXIF orientation, with a delete button. bind decodes the thumbnail from the item's Uri
 * through the root activity's content resolver. Tapping the image opens a preview dialog with the
 * same bitmap. Delete removes the image from the model, revalidates through the controller, then
 * removes the row from the adapter. getThumbnail opens the stream twice, once for dimensions only
 * and once for a subsampled decode. getOrientationInDegrees opens it a third time to read the EXIF
 * tag.
 */
package com.drabevan.say.ui.viewholders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.adapters.SayUIImageInputAdapter;
import com.drabevan.say.ui.controllers.SayUIImageInputViewController;
import com.drabevan.say.ui.fragments.SayUIImagePreviewDialogFragment;
import com.drabevan.say.ui.interfaces.SayUIImageInputInterface;
import com.drabevan.say.ui.items.ImageInputItem;

import java.io.IOException;
import java.io.InputStream;

public class ImageInputPreviewViewHolder extends RecyclerView.ViewHolder {

    private final ImageView image;
    private final Button deleteButton;
    /**
     * Cast to SayUIImageInputAdapter on delete, so it must be that adapter type.
     */
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private final SayUIImageInputViewController controller;
    private final SayUIImageInputInterface model;

    private static final String TAG = "ImageInputPreviewViewHolder";

    public ImageInputPreviewViewHolder(final View view, RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, SayUIImageInputInterface model, SayUIImageInputViewController controller) {
        super(view);

        image = view.findViewById(R.id.preview_image);
        deleteButton = view.findViewById(R.id.delete_button);

        this.adapter = adapter;
        this.model = model;
        this.controller = controller;
    }

    public void bind(ImageInputItem item) {
        // Decoded once per bind; the tap handler reuses this bitmap rather than reading the file
        // again, and a null result leaves the image view without a bitmap.
        Bitmap thumbnail = getThumbnail(item.getImageUri());

        image.setImageBitmap(thumbnail);
        image.setOnClickListener(view -> {
            String confirmButtonText = model.getStyleString("sayui-toolbar-done", "DONE");
            // The root activity must be an AppCompatActivity for this cast and for its support
            // fragment manager.
            AppCompatActivity rootActivity = (AppCompatActivity)model.getRootActivity();
            FragmentManager fragmentManager = rootActivity.getSupportFragmentManager();

            SayUIImagePreviewDialogFragment.newInstance(thumbnail, confirmButtonText).show(fragmentManager, "SayUIImagePreviewDialogFragment");
        });

        deleteButton.setOnClickListener(view -> {
            // The model is updated before the controller validates. The row is removed last by
            // getAdapterPosition, which gives the holder's position at click time rather than at
            // bind time.
            model.removeImage(item.getImageUri().getPath());
            controller.validateAnswer();
            ((SayUIImageInputAdapter)adapter).removeItem(getAdapterPosition());
        });
    }

    private Bitmap getThumbnail(Uri uri) {
        InputStream inputStream = null;
        Bitmap bitmap;

        try {
            inputStream = model.getRootActivity().getContentResolver().openInputStream(uri);

            // Read only the image dimensions first
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeStream fills outWidth and outHeight without
            // allocating pixels; it consumes the stream, which is why the stream is reopened for
            // the real decode.
            bmOptions.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(inputStream, null, bmOptions);
            inputStream.close();

            int photoWidth = bmOptions.outWidth;
            int photoHeight = bmOptions.outHeight;

            int targetWidth = getScreenWidth(itemView.getContext());
            int targetHeight = getScreenHeight(itemView.getContext());

            // Determine how much to scale down the image
            int scaleFactor = 1;

            // Example: a 4000x3000 photo on a 1080x1920 screen gives a width ratio of round(3.70)
            // = 4 and a height ratio of round(1.56) = 2, so scaleFactor is 2. An image within both
            // screen bounds keeps 1.
            if (photoWidth > targetWidth || photoHeight > targetHeight) {
                final int widthRatio = Math.round((float) photoWidth / (float) targetWidth);
                final int heightRatio = Math.round((float) photoHeight / (float) targetHeight);
                scaleFactor = Math.min(widthRatio, heightRatio);
            }

            inputStream = model.getRootActivity().getContentResolver().openInputStream(uri);

            // BitmapFactory uses inSampleSize as a downsampling factor, so 2 decodes about half
            // the width and height; values below 1 act as 1.
            bmOptions.inSampleSize = scaleFactor;
            bmOptions.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeStream(inputStream, null, bmOptions);
            inputStream.close();

            int orientationDegrees = getOrientationInDegrees(uri);

            // Only 90, 180 and 270 trigger a rotation. createBitmap with the matrix returns a new
            // rotated bitmap, which swaps width and height for 90 and 270.
            if (orientationDegrees > 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(orientationDegrees);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        } catch (IOException ignored) {
            Log.e(TAG, "Could not create a thumbnail for the image.");
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                    Log.w(TAG, "Could not close the image input stream.", ignored);
                }
            }
        }

        return bitmap;
    }

    /**
     * Reads the EXIF orientation tag from a fresh stream and maps it to a rotation in degrees.
     * Unreadable files, and tags other than the three plain rotations (including mirrored ones),
     * give 0.
     */
    public int getOrientationInDegrees(Uri imageUri) {
        InputStream inputStream = null;
        int orientation = ExifInterface.ORIENTATION_UNDEFINED;

        try {
            inputStream = model.getRootActivity().getContentResolver().openInputStream(imageUri);
            ExifInterface exifInterface = new ExifInterface(inputStream);

            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            inputStream.close();
        }
        catch (IOException ignored) {
            Log.e(TAG, "Could not get the orientation of the image file.");
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                    Log.w(TAG, "Could not close the image input stream.");
                }
            }
        }

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            case ExifInterface.ORIENTATION_UNDEFINED:
            default:
                return 0;
        }
    }

    /**
     * Sizes are in pixels from the default display's metrics, the same units as outWidth and
     * outHeight.
     */
    private int getScreenHeight(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    private int getScreenWidth(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }
}
