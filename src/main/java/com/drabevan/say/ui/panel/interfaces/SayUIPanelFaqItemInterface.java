/*
 * Model for an FAQ item panel, supplying title, question and answer texts, each resolved with a
 * Context.
 */
package com.drabevan.say.ui.panel.interfaces;

import android.content.Context;

import com.drabevan.say.ui.interfaces.SayUIInterface;

public interface SayUIPanelFaqItemInterface extends SayUIInterface {

    String getTitleText(Context context);
    String getQuestionText(Context context);
    String getAnswerText(Context context);

}
