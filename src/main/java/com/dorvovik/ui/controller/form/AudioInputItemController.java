/*
 * Presents a form entry as a speak button whose click opens an audio capture screen built by the
 * section for this item's AudioInput. This controller registers itself as that screen's callback
 * and then pushes the screen. When capture finishes, onAudioCaptured keeps the screen's answer
 * packet, and getAnswerPacket hands it to the form.
 */
package com.dorvovik.ui.controller.form;

import android.view.View;
import android.widget.ImageButton;

import com.dorvovik.ReactorSection;
import com.dorvovik.content.AudioInput;
import com.dorvovik.content.FormItem;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.ui.controller.AudioInputCallback;
import com.dorvovik.ui.controller.AudioInputViewController;
import com.dorvovik.ui.controller.FormViewController;

public class AudioInputItemController extends FormItemController implements AudioInputCallback {

    /**
     * Stays null until a capture delivers a packet; a later capture replaces it.
     */
    AnswerPacket audioAnswer = null;

    public AudioInputItemController(FormViewController a_section,
            FormItem a_item) {
        super(a_section, a_item);
    }

    public View createItemView() {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(android.R.drawable.ic_btn_speak_now);
        button.setOnClickListener(new AudioInputClickListener());

        return button;
    }

    public AudioInput getAudioInput() {
        return (AudioInput) super.getItemObject();
    }

    public void onAudioCaptured(AudioInputViewController controller) {
        AnswerPacket answer = controller.getAnswerPacket();
        // A screen that produced no answer leaves any earlier recording in place rather than
        // clearing it.
        if (answer == null)
            return;
        audioAnswer = answer;
    }

    class AudioInputClickListener implements View.OnClickListener {

        public void onClick(View view) {

            ReactorSection def_section = getSection();
            AudioInput input = getAudioInput();
            // open the audio capture screen; it reports back through onAudioCaptured
            AudioInputViewController def = (AudioInputViewController) def_section
                    .createUI(input);
            def.setAudioInputCallback(AudioInputItemController.this);
            def_section.pushScreen(def);
        }

    }

    public AnswerPacket getAnswerPacket() {
        return audioAnswer;
    }

}
