/*
 * Declares no members of its own, so it carries the question contract under a separate type.
 */
package com.drabevan.say.ui.interfaces;

public interface SayUIWebViewInterface extends SayUIQuestionInterface {

}
