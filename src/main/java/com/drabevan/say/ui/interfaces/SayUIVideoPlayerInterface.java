/*
 * Extends the question contract with instruction text, validation with an error string, and a
 * replay flag.
 */
package com.drabevan.say.ui.interfaces;

public interface SayUIVideoPlayerInterface extends SayUIQuestionInterface {
    String getInstructionText();
    String getValidationErrorString();
    boolean validateAnswer();
    boolean isAllowReplay();
}
