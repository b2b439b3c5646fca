/*
 * Two actions: go back to login, or reset the password for an email.
 */
package com.drabevan.say.ui.interfaces;

public interface SayUIForgotPasswordInterface extends SayUIInterface {
  void backToLogin();
  void resetPassword(String email);  
}
