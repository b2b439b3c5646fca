/*
 * Presents a form entry as a camera button whose click opens a video recording screen created by
 * the section for this item's VideoInput. This controller is registered as the screen's callback
 * before the screen is pushed. onVideoRecorded keeps the resulting answer packet, which
 * getAnswerPacket returns to the form.
 */
package com.dorvovik.ui.controller.form;

import android.view.View;
import android.widget.ImageButton;

import com.dorvovik.ReactorSection;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.VideoInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.ui.controller.FormViewController;
import com.dorvovik.ui.controller.VideoInputCallback;
import com.dorvovik.ui.controller.VideoInputController;

public class VideoInputItemController extends FormItemController implements VideoInputCallback {

    /**
     * Null until a recording delivers an answer packet.
     */
    private AnswerPacket videoAnswer = null;

    public VideoInputItemController(FormViewController a_section,
            FormItem a_item) {
        super(a_section, a_item);
    }

    public VideoInput getVideoInput() {
        return (VideoInput) this.getItemObject();
    }

    public View createItemView() {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(android.R.drawable.ic_menu_camera);
        button.setOnClickListener(new VideoInputClickListener());
        return button;
    }

    public void onVideoRecorded(VideoInputController controller) {
        AnswerPacket answer = controller.getAnswerPacket();
        // A screen that returns no answer leaves any earlier recording in place.
        if (answer == null)
            return;
        videoAnswer = answer;
    }

    class VideoInputClickListener implements View.OnClickListener {

        public void onClick(View view) {

            ReactorSection def_section = getSection();
            VideoInput input = getVideoInput();
            // open the video recording screen; it reports back through onVideoRecorded
            VideoInputController def = (VideoInputController) def_section.createUI(input);
            def.setVideoInputCallback(VideoInputItemController.this);
            def_section.pushScreen(def);
        }
    }

    public AnswerPacket getAnswerPacket() {
        return videoAnswer;
    }
}
