/*
 * Extends the question contract for recorded video answers with the current path and format, a
 * duration, a new answer file, and the quality type. A stop-recording hook, validation, and an
 * answer object built from a value and a path complete it.
 */
package com.drabevan.say.ui.interfaces;

import java.io.File;

public interface SayUIVideoInputInterface extends SayUIQuestionInterface {
    String getValidationErrorString();
    boolean isOptionalResponse();
    String getCurrentVideoPath();
    String getVideoFormat();
    void setCurrentVideoPath(String currentVideoPath);
    void setVideoFormat(String currentVideoFormat);
    int getVideoDuration();
    File getNewVideoAnswerFile();
    String getMaxVideoLengthText();
    boolean validateAnswer();
    void onStopRecording();
    String getVideoQualityType();
    Object getAnswer(String value, String path);
}
