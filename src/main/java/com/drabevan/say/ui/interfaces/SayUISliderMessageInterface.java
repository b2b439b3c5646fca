/*
 * Extends the question contract for slider answers with left and right labels and images, an image
 * for each index, and a choice count. Choices come as MenuItem objects or as plain strings, and
 * answers are checked by a validation call with its own error string.
 */
package com.drabevan.say.ui.interfaces;

import android.graphics.Bitmap;

import com.dorvovik.content.MenuItem;

import java.util.List;

public interface SayUISliderMessageInterface extends SayUIQuestionInterface {
    Bitmap getSliderLeftImage();
    Bitmap getSliderRightImage();
    Bitmap getSliderImageForIndex(int index);
    String getSliderRightLabel();
    String getSliderLeftLabel();
    String getInstructionText();
    boolean isOptionalResponse();
    int getNumOfChoices();
    String getValidationErrorString();
    List<MenuItem> getChoiceList();
    List<String> getChoiceListString();
    /**
     * Unlike the inherited setInitialValueFromAnswerPacket, this returns the initial answer as an
     * int.
     */
    int setInitialIntValueFromAnswerPacket();
    boolean displayChoiceIconsOnly();
    boolean validateAnswer();

}
