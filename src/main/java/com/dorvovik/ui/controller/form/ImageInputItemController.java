/*
 * Presents a form entry as a camera button that opens an image capture screen and then shows the
 * captured picture as the button's own image. Before any capture, the button shows the item's
 * initial image if the section has it as a bitmap, otherwise its placeholder, otherwise the stock
 * camera icon. Since those images may arrive after the view is built, resourceLoaded repeats the
 * same choice whenever either resource finishes loading. The captured answer packet is kept and
 * returned by getAnswerPacket.
 */
package com.dorvovik.ui.controller.form;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageButton;

import com.dorvovik.MidpResource;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.ImageInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.ui.controller.FormViewController;
import com.dorvovik.ui.controller.ImageInputCallback;
import com.dorvovik.ui.controller.ImageInputViewController;

public class ImageInputItemController extends FormItemController implements ImageInputCallback {

    /**
     * Null until a picture is taken; its bytes are both the submitted answer and the source of the
     * preview bitmap.
     */
    AnswerPacket imageAnswer = null;

    public ImageInputItemController(FormViewController a_section,
                                    FormItem a_item) {
        super(a_section, a_item);
    }

    public void onPictureTaken(ImageInputViewController controller) {
        AnswerPacket answer = controller.getAnswerPacket();
        // With no answer the button keeps its previous image and the stored answer is unchanged.
        if (answer == null)
            return;
        this.imageAnswer = answer;
        ImageButton button = (ImageButton) this.getItemView();
        byte[] image_data = imageAnswer.getAnswerData();
        Bitmap bitmap = BitmapFactory.decodeByteArray(image_data, 0, image_data.length);
        // The section adjusts the decoded bitmap's density before it is shown, so the preview
        // matches how section images are sized elsewhere.
        controller.getSection().setBitmapDefaultDensity(bitmap);
        button.setImageBitmap(bitmap);
        // A color of 0 is fully transparent, so the picture replaces the button's default
        // background instead of sitting on it.
        button.setBackgroundColor(0);

    }

    /**
     * Updates the button image when the initial image or the placeholder image is loaded.
     */
    public void resourceLoaded(MidpResource loaded_res) {
        super.resourceLoaded(loaded_res);
        ImageInput input = getImageInput();
        if (loaded_res.getResourceId().equals(input.getInitialImage())
                || loaded_res.getResourceId().equals(input.getPlaceholder())) {
            ReactorSection section = this.getSection();
            // The initial image is tried first even when only the placeholder just loaded, so a
            // late placeholder never covers an initial image that is already available.
            Bitmap bitmap = section.getBitmapImage(input.getInitialImage());
            if (bitmap == null)
                bitmap = section.getBitmapImage(input.getPlaceholder());
            if (bitmap != null) {
                ImageButton button = (ImageButton) this.getItemView();
                button.setImageBitmap(bitmap);
                button.setBackgroundColor(0);
            }
        }
    }

    public ImageInput getImageInput() {
        return (ImageInput) super.getItemObject();
    }

    public View createItemView() {
        ImageInput input = getImageInput();
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(android.R.drawable.ic_menu_camera);
        button.setOnClickListener(new ImageInputClickListener());
        ReactorSection section = this.getSection();
        // This uses the same preference as resourceLoaded: initial image, then placeholder, then
        // the camera icon set above.
        Bitmap img = section.getBitmapImage(input.getInitialImage());
        if (img == null)
            img = section.getBitmapImage(input.getPlaceholder());

        if (img != null) {
            button.setImageBitmap(img);
            button.setBackgroundColor(0);
        }

        // Android honours the max width and height only when adjustViewBounds is on, so this keeps
        // large images capped at 200 pixels while preserving their aspect ratio.
        button.setAdjustViewBounds(true);
        button.setMaxHeight(200);
        button.setMaxWidth(200);

        return button;
    }

    class ImageInputClickListener implements View.OnClickListener {

        public void onClick(View view) {

            ReactorSection def_section = getSection();
            ImageInput input = getImageInput();

            // open the image capture screen; it reports back through onPictureTaken
            ImageInputViewController def = (ImageInputViewController) def_section
                    .createUI(input);
            def.setImageInputCallback(ImageInputItemController.this);
            def_section.pushScreen(def);

        }

    }

    public AnswerPacket getAnswerPacket() {
        return this.imageAnswer;
    }

}
