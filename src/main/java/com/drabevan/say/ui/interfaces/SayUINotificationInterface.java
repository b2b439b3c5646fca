/*
 * Extends SayUIInterface with title and body strings, a title built from a Context, and a check
 * and a call for a survey.
 */
package com.drabevan.say.ui.interfaces;

import android.content.Context;

public interface SayUINotificationInterface extends SayUIInterface {
    boolean isSurveyAvailable();
    void invokeSurvey();
    String getTitleText(Context context);
    String getTitle();
    String getBody();
}
