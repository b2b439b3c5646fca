/*
 * Inflates a layout holding a question image and a tap icon, sizes the ImageView from the model's
 * bitmap and the screen size, and opens a preview dialog when tapped. showFullImage selects
 * between two modes. The compact mode caps the height at a third of the screen and shows the icon
 * for oversized images. The full mode fits the width, then after layout trims the height so the
 * question text and status bar stay visible. Bitmap sizes are multiplied by display density before
 * any comparison with screen pixels.
 */
package com.drabevan.say.ui.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIViewController;
import com.drabevan.say.ui.fragments.SayUIImagePreviewDialogFragment;
import com.drabevan.say.ui.interfaces.SayUIQuestionInterface;

/**
 * Creates and contains the ImageView for a question image.
 */
public class SayUIImageViewLayout extends FrameLayout{

    private ImageView imageView;
    private SayUIViewController sayUIViewControl;
    private SayUIQuestionInterface sayUIModel;
    private TextView questionTextView;
    /**
     * Fetches the bitmap again from the model and takes the button label from the style string,
     * with "DONE" as default. It shows the dialog through the root activity's support fragment
     * manager and then marks the image as viewed.
     */
    private final View.OnClickListener onImageClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Bitmap bitmap = sayUIModel.getQuestionImage(getContext());
            String buttonName = sayUIModel.getStyleString("sayui-toolbar-done", "DONE");

            FragmentManager fm = ((AppCompatActivity) sayUIModel.getRootActivity()).getSupportFragmentManager();
            SayUIImagePreviewDialogFragment.newInstance(bitmap, buttonName).show(fm, "SayUIImagePreviewDialogFragment");
            sayUIModel.setImageViewed(true);
        }
    };

    public SayUIImageViewLayout(Context context, SayUIQuestionInterface sayUIModel, SayUIViewController sayUIViewControl) {
        super(context);
        this.sayUIModel = sayUIModel;
        this.sayUIViewControl = sayUIViewControl;
        initImageView(context);
    }

    public SayUIImageViewLayout(Context context, SayUIQuestionInterface sayUIModel, SayUIViewController sayUIViewControl,
                                TextView questionTextView) {
        super(context);
        this.sayUIModel = sayUIModel;
        this.sayUIViewControl = sayUIViewControl;
        this.questionTextView = questionTextView;
        initImageView(context);
    }

    public SayUIImageViewLayout(Context context) {
        super(context);
        initImageView(context);
    }

    public SayUIImageViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initImageView(context);
    }

    public SayUIImageViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initImageView(context);
    }

    /**
     * Every constructor ends here, and this method reads sayUIModel, so a model must be set before
     * it runs.
     */
    private void initImageView(final Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.say_ui_image_view_layout, this, true);

        // Density turns bitmap pixels into screen pixels; for example, a 300x200 bitmap at density
        // 2 is treated as 600x400.
        final float scale = context.getResources().getDisplayMetrics().density;
        imageView = (ImageView) findViewById(R.id.image_view);

        Bitmap bitmap = sayUIModel.getQuestionImage(context);

        //Add image to image view
        imageView.setImageBitmap(bitmap);
        if( !sayUIModel.showFullImage() )
        {
        	int width = getBitmapWidth( bitmap, scale );
        	int height = getBitmapHeight( bitmap, scale );
        	// A null bitmap measures 0, so sizing stops early and the inflated defaults stay in
        	// place.
        	if ((width<=0)||(height<=0)) return;
        	// For a 1080x1920 screen the cap is 640. A 600x400 image gives width_ratio 180, so it
        	// is centred at wrap-content height (-2). A 1440x400 image gives ratio 75 and height
        	// 300. A 600x800 image is over the cap and narrower than the screen, so it is centred
        	// at height 640.
        	int max_height = SayUIViewController.getScreenSize(context).y / 3;
            int scaled_height;
            if (max_height > height) {
                int width_ratio = SayUIViewController.getScreenSize(context).x * 100 / width;
                if (width_ratio > 100) {//image is narrower than the screen
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                    scaled_height = -2;
                } else {
                    scaled_height = height * width_ratio / 100;//image is wider than the screen, in this case the image's height will be smaller.
                }
            } else if (width < SayUIViewController.getScreenSize(context).x) {
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                scaled_height = max_height;
            }else{
                scaled_height = max_height;
            }

            ImageView questionImageIcon = (ImageView)  findViewById(R.id.image_icon);
            questionImageIcon.setOnClickListener(onImageClickListener);
            questionImageIcon.setVisibility(View.GONE);

            LayoutParams params = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    scaled_height);
            imageView.setLayoutParams(params);

            // The image is clickable and the icon visible only when the image is wider than the
            // screen or taller than a third of it.
            if( (width > SayUIViewController.getScreenSize(context).x) || (height > (SayUIViewController.getScreenSize(context).y/3)) )
            {
                imageView.setOnClickListener(onImageClickListener);
                questionImageIcon.setVisibility(View.VISIBLE);
            }

            if( width < SayUIViewController.getScreenSize(context).x ) {
                // Adds half the horizontal gap to the icon's right padding; for example, a
                // 600-wide image on a 1080 screen adds 240.
                int padding = (SayUIViewController.getScreenSize(context).x - width)/2;
                questionImageIcon.setPadding(questionImageIcon.getPaddingLeft(),
                        questionImageIcon.getPaddingTop(), questionImageIcon.getPaddingRight() + padding,
                        questionImageIcon.getPaddingBottom());
            }



        }else{
        	int width = getBitmapWidth( bitmap, scale );
        	int height = getBitmapHeight( bitmap, scale );
            // The height is scaled only when the image is wider than the screen; for example,
            // 2160x1000 on a 1080 screen gives 0.5 and height 500. Otherwise wrap-content is used,
            // which includes width 0, where the float division gives infinity.
            float multiplier = (float)SayUIViewController.getScreenSize(context).x / width;

            int scaled_height=-2;
            if (multiplier < 1) {
                scaled_height = (int)(height * multiplier);
            }
            LayoutParams params = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    scaled_height);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setLayoutParams(params);
            imageView.setOnClickListener(onImageClickListener);

            // if the image is too big for the screen (with the text still visible), scale it down...
            imageView.setVisibility(View.INVISIBLE); // hidden until it has been resized in post()
            // Runs after layout, so the question text height is measured; this needs the
            // constructor that supplies questionTextView.
            imageView.post(() -> {
                // Available height is screen height minus text, status bar and 20dp. For example,
                // 1920-300-60-60 at density 3 leaves 1500, with a floor of 50dp, and the view
                // shrinks only if it is taller.
                final int max_height = SayUIViewController.getScreenSize(context).y - questionTextView.getHeight() - getStatusBarHeight() - sayUIViewControl.getDpInPx(context, 20); //20 is for decor above/below
                final int max_height_c = sayUIViewControl.getDpInPx(context, 50);//this is min height for image view
                int dest_height_px = max_height_c < max_height ? max_height : max_height_c;
                if(imageView.getHeight() > dest_height_px){
                    LayoutParams params1 = new LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            dest_height_px
                    );
                    imageView.setLayoutParams(params1);
                }
                imageView.setVisibility(View.VISIBLE);
            });

        }
    }

    /**
     * Uses the top of the decor view's visible display frame as the status bar height.
     */
    public int getStatusBarHeight() {
        Rect rectangle = new Rect();
        sayUIModel.getRootActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
        return rectangle.top;
    }

    /**
     * A null bitmap counts as 0 wide, which sends the compact path to its early return.
     */
    private int getBitmapWidth(Bitmap bitmap, float scale){
        return  bitmap == null ? 0 : (int) (bitmap.getWidth() * scale);
    }

    private int getBitmapHeight(Bitmap bitmap, float scale){
        return bitmap == null ? 0 : (int) (bitmap.getHeight() * scale);
    }

    public ImageView getImageView(){
        return imageView;
    }
}
