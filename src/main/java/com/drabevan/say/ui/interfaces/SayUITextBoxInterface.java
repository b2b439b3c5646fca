/*
 * Extends SayUIInterface with a single getter for one text string.
 */
package com.drabevan.say.ui.interfaces;

public interface SayUITextBoxInterface extends SayUIInterface {
    String getText();
}
