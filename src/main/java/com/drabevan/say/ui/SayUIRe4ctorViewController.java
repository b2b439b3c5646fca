/*
 * Puts a survey section's SayUIViewController inside the Re4ctor view lifecycle and forwards
 * events to it. The controller is built on first createContentView through SayUILibUIFactory and
 * cached in viewController, and getContentView caches the resulting view. Appear, disappear, back,
 * pause, resume, permission and activity-result calls reach the controller only once it exists. On
 * appear, a pending auto-condition from the SurveyController locks navigation, and after
 * viewDidAppear it is scheduled as a TimerTask. resourceLoaded refreshes the logo, top bar or
 * theme, depending on the controller's type.
 */
package com.drabevan.say.ui;

import android.content.Intent;
import android.view.View;

import com.drabevan.say.ui.controllers.SayUIAboutViewController;
import com.drabevan.say.ui.controllers.SayUILandingPageViewController;
import com.drabevan.say.ui.controllers.SayUIViewController;
import com.drabevan.say.ui.interfaces.SayUIHomeInterface;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.dorvovik.ActivityResultListener;
import com.dorvovik.MidpResource;
import com.dorvovik.Script;
import com.dorvovik.survey.SurveyController;
import com.dorvovik.survey.SurveyInstance;
import com.dorvovik.ui.controller.Re4ctorViewController;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.TimerTask;

public class SayUIRe4ctorViewController extends Re4ctorViewController implements ActivityResultListener {

  /**
   * Null until createContentView succeeds; every forwarding method below checks it before
   * delegating.
   */
  public SayUIViewController viewController;
  public SurveyController sController;

  public SayUIRe4ctorViewController(SurveyController sController){
    super();
    this.sController = sController;
  }

  @Override
  public void handlePostDeserialize(Re4ctorViewController scriptValue) {
    //no op
  }

  @Override
  public View createContentView() {
    // Caches the factory result so later calls reuse the same controller; if the factory gives
    // null, the base class builds the view instead.
    if (viewController == null) {
      viewController = getSayUIViewController();
    }
    if (viewController == null) {
      return super.createContentView();
    }
    return viewController.rootView;
  }

  public SayUIViewController getSayUIViewController() {
    // Returns the cached controller or builds a new one without storing it, so calls made before
    // createContentView create a fresh controller each time.
    return (viewController == null ?
      SayUILibUIFactory.CreateSayUIViewController(contentObject, reactorSection, getContext(), sController)
      : viewController);
  }

  public SayUIInterface getModel() {
    // Goes through getSayUIViewController, so before createContentView this reads the model of an
    // uncached controller.
    return getSayUIViewController().getModel();
  }



  @Override
  public void invokeTarget(String lumi_bix_handler) {
    // Targets that Script.isMacro matches as "answer" macros are dropped here; every other target
    // goes to the base class.
    if (!Script.isMacro(lumi_bix_handler,"answer")){
      super.invokeTarget(lumi_bix_handler);
    }
  }

  @Override
  public void revalidate() {

  }

  @Override
  public void revalidateCustomTitle() {

  }

  @Override
  public View getContentView() {
    // The view is created once and then reused. If createContentView returns null,
    // super.getContentView() is called but its return value is ignored, and the method returns
    // whatever contentView holds afterwards.
    if (contentView != null) {
      return contentView;
    }
    contentView = createContentView();
    if (contentView == null) {
      super.getContentView();
    }
    return contentView;
  }

  @Override
  public View getView() {
    return getContentView();
  }

  @Override
  public void backSelected() {
    // The base back action runs only when a controller exists, its backSelected returns true, and
    // back is not disabled.
    if (viewController != null) {
      if (viewController.backSelected()) {
        if (!viewController.isBackDisabled()) {
          super.backSelected();
        }
      }
    }
  }

  @Override
  public void viewWillDisappear() {
    super.viewWillDisappear();
    if (viewController != null) {
      viewController.viewWillDisappear();
    }
  }

  @Override
  public void viewWillAppear() {
    super.viewWillAppear();
    
    // With a pending auto-condition, navigation buttons are locked before the controller's
    // viewWillAppear runs; this is skipped when no controller exists.
    if(viewController!=null && sController!=null && sController.getAutoConditionBean()!=null) {
      viewController.disableNextButton = true;
      viewController.disablePreviousButton = true;
    }

    if (viewController != null) {
      viewController.viewWillAppear();
    }
  }

  @Override
  public void viewDidAppear() {
    super.viewDidAppear();
    if (viewController != null) {
      viewController.viewDidAppear();
      // Scheduled only after the controller's viewDidAppear, so the buttons locked in
      // viewWillAppear are already in place.
      executeAutoConditionTask();
    }
  }

  public void onActivityPause() {
    if (viewController != null) {
      viewController.onActivityPause();
    }
  }

  public void onActivityResume() {
    if (viewController != null) {
      viewController.onActivityResume();
    }
  }


  /**
   * Passes permission request results down to the view controller.
   * @param requestCode:  The request code passed on startup to uniquely identify individual permission requests.
   * @param permissions:  A list of permissions requested during runtime.
   * @param grantResults: Grant results list.
  */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (viewController != null) {
      viewController.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }


  /**
   * Empty custom serialization hooks: no field of this object is written or read by Java
   * serialization.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {

  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Ignored when no view controller exists.
    if (viewController != null) {
      // Results go to the controller's model, not to the controller itself.
      viewController.getModel().onActivityResult(requestCode, resultCode, data);
    }
  }

  public void executeAutoConditionTask() {

    if(sController==null){
      return;
    }
    // The bean is taken through removeAutoConditionBean; a null result means no task is scheduled.
    SurveyInstance.AutoConditionBean autoConditionBean = sController.removeAutoConditionBean();
    if (autoConditionBean != null) {
      TimerTask task = new AutoConditionTask(autoConditionBean);
      // Uses the bean's own Timer. getDelayAttribute is passed as the delay in milliseconds, as
      // java.util.Timer.schedule(TimerTask, long) expects.
      autoConditionBean.getTimer().schedule(task,
        autoConditionBean.getDelayAttribute());
    }

  }

  /*
    Updates the logo, top bar or theme once a global resource or theme has loaded.
   */
  @Override
  public void resourceLoaded(MidpResource resource) {
    // Ids starting with "__globalres(" refresh the About logo or the landing-page top bar, ids
    // starting with "__theme" refresh a home controller's theme, and all other ids are ignored.
    if(resource.getResourceId().startsWith("__globalres(")){
      if(this.viewController instanceof SayUIAboutViewController) {
        SayUIAboutViewController aboutViewController = (SayUIAboutViewController)this.viewController;
        aboutViewController.updateAboutLogo();
      }
      else if(this.viewController instanceof SayUILandingPageViewController){
        SayUILandingPageViewController landingPageController = (SayUILandingPageViewController)this.viewController;
        landingPageController.updateTopBarBackground();
      }
    }
    else if(resource.getResourceId().startsWith("__theme")){
      if(this.viewController instanceof SayUIHomeInterface) {
        SayUIHomeInterface homeModel = (SayUIHomeInterface) this.viewController;
        homeModel.updateTheme();
      }
    }
  }

  /**
   * TimerTask that invokes the auto-condition's target once its delay has passed.
   *
   */
  public class AutoConditionTask extends TimerTask implements Runnable {
    /**
     * The bean comes from the constructor; run does nothing if it was null.
     */
    SurveyInstance.AutoConditionBean autoConditionBean;
    public AutoConditionTask(SurveyInstance.AutoConditionBean autoConditionBean) {
      this.autoConditionBean = autoConditionBean;
    }

    @Override
    public void run() {

      if (autoConditionBean != null){
        // Runs on the Timer's thread. The target is resolved against the section's current UI at
        // run time, and the then attribute gets a "__" prefix, so "skip" becomes "__skip".
        reactorSection.getCurrentUI().invokeTarget("__" + autoConditionBean.getThenAttribute());
      }

    }
  }

}
