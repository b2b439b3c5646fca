/*
 * Image question contract. Current images are listed as Uris, removed by id and counted against
 * minimum and maximum limits, each limit having its own validation call alongside validateAnswer.
 */
package com.drabevan.say.ui.interfaces;

import android.content.Context;
import android.net.Uri;

import java.util.List;

public interface SayUIImageInputInterface extends SayUIQuestionInterface {


    public CharSequence getHtmlAdditionalText();

    public int getImageCount();

    public int getMinImages();

    public int getMaxImages();

    public boolean removeImage(String image_id);

    public CharSequence getInstructionText();

    public Object getAnswer();

    public boolean isOptionalResponse();

    public List<Uri> getCurrentImageUris();

    public String getSubtitleInstructionText();

    public String getValidationErrorString();

    public boolean validateMinImages();

    public boolean validateMaxImages();

    public boolean validateAnswer();

    /**
     * Takes the selected image Uri and an application Context and returns another Uri.
     */
    public Uri saveImageFile(Uri selectedImageUri, Context applicationContext);

    public String getImageSource();

}
