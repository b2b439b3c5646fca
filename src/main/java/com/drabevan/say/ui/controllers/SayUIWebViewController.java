/*
 * Runs the web-content screen. It builds a SayUIWebViewLayout as the root view, lets the device
 * rotate freely while the screen is shown, and restores portrait when back is selected. goBack and
 * goForward move through the web view's history only while the shared webViewButtonsActive flag is
 * true, and each logs a message when there is no history to move to.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.content.pm.ActivityInfo;

import com.drabevan.say.ui.contentmodels.SayUIWebViewReactorModel;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.dorvovik.Console;
import com.dorvovik.ReactorController;

public class SayUIWebViewController extends SayUIViewController {

  private SayUIWebViewReactorModel webviewModel;
  public SayUIWebViewLayout sayUIRootView;

  /**
   * Static, so the flag is shared by every instance; goBack and goForward do nothing while it is
   * false, and reload does not check it.
   */
  static Boolean webViewButtonsActive = true;

  public SayUIWebViewController(Context context, SayUIWebViewReactorModel webViewReactorModel) {
    super(context);

    this.webviewModel = webViewReactorModel;

    initViews(context);
    ReactorController.reactorController.getRootActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
  }

  private void initViews(Context context) {
    // rootView is assigned before the layout's initViews runs, and sayUIRootView then holds the
    // same object with the layout type.
    this.rootView = new SayUIWebViewLayout(context, this);

    ((SayUIWebViewLayout) this.rootView).initViews();

    sayUIRootView = (SayUIWebViewLayout) this.rootView;
  }

  @Override
  public boolean backSelected() {
    // Switches back to portrait, undoing the sensor orientation set in the constructor.
    ReactorController.reactorController.getRootActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    return true;
  }

  public void goBack(){
    synchronized (webViewButtonsActive){
      if(webViewButtonsActive){
        if(((SayUIWebViewLayout) this.rootView).getWebView().canGoBack()) {
          ((SayUIWebViewLayout) this.rootView).getWebView().goBack();
        }
        else{
          Console.println("No back history item, can't go back!");
        }
      }
    }
  }

  public void goForward(){
    synchronized (webViewButtonsActive){
      if(webViewButtonsActive){
        if(((SayUIWebViewLayout) this.rootView).getWebView().canGoForward()) {
          ((SayUIWebViewLayout) this.rootView).getWebView().goForward();
        }
        else{
          Console.println("No forward history item, can't go forward!");
        }
      }
    }
  }

  /**
   * Reloads whether or not the navigation buttons are active.
   */
  public void reload(){
    ((SayUIWebViewLayout) this.rootView).getWebView().reload();
  }

  @Override
  public SayUIInterface getModel() {
    return webviewModel;
  }
}
