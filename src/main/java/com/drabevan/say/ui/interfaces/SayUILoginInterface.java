/*
 * Login actions for credentials, forgotten password, demo survey and three custom links, plus two
 * boolean flags.
 */
package com.drabevan.say.ui.interfaces;

public interface SayUILoginInterface extends SayUIInterface {
  void customLink();
  void customLink2();
  void customLink3();
  void login(String username, String password);  
  void forgotPassword();
  void openDemoSurvey();
  boolean dynamicServerLogin();
  String getTextForIdentifierWithHtml(String identifier);
  boolean isPanelApp();
}
