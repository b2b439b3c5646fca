/*
 * Extends SayUIInterface with minimum and recommended password lengths and regexes, a setter
 * taking two strings, and a return to login.
 */
package com.drabevan.say.ui.interfaces;

public interface SayUISetPasswordInterface extends SayUIInterface {
    int getMinPasswordLength();
    int getRecommendedPasswordLength();
    String getMinPasswordRegex();
    String getRecommendedPasswordRegex();
    void setPassword(String value1, String value2);
    void backToLogin();
}
