/*
 * Connects a set of app screens to a reactor controller and routes events to them. initPlugin
 * stores the application's controller, registers a UI factory built from this plugin and registers
 * the plugin as a section listener, and it must run first because every other method reads
 * reactorController. invokeTarget handles reserved "__sayui" targets: it either finds a named UI
 * in the given section and tells its model to send a request, or walks the whole UI stack to
 * refresh home screens. handleHook maps named events to updates, sometimes on every stacked
 * SayUIRe4ctorViewController whose inner viewController implements SayUIHomeInterface, and
 * sometimes only on the current controller.
 */
package com.drabevan.say.ui;

import android.graphics.drawable.Drawable;

import com.drabevan.lclib.LumiCompassLibNotificationList;
import com.drabevan.say.ui.contentmodels.SayUIForgotPasswordReactorModel;
import com.drabevan.say.ui.contentmodels.SayUILoginReactorModel;
import com.drabevan.say.ui.contentmodels.SayUISetPasswordReactorModel;
import com.drabevan.say.ui.controllers.SayUIBarcodeInputViewController;
import com.drabevan.say.ui.controllers.SayUIMultitypeBarcodeInputViewController;
import com.drabevan.say.ui.controllers.SayUINotificationCenterViewController;
import com.drabevan.say.ui.interfaces.SayUIHomeInterface;
import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.ui.UserInterface;

import java.util.Map;

/**
 * The images are supplied only through the constructors, and the controller reference is set later
 * by initPlugin.
 */
public class SayUILibPlugin extends Re4ctorPlugin {

	/**
	 * Used as the prefix of this class's console log lines.
	 */
	private static final String TAG = "SayUILibPlugin";
	/**
	 * Stays null until initPlugin runs, so invokeTarget or handleHook called before that would
	 * throw a NullPointerException when they reach the UI controller.
	 */
	protected ReactorController reactorController;
	/**
	 * Public and never changed after construction within this class; the UI factory receives this
	 * plugin, so it can reach both images.
	 */
	public Drawable logoImage;
	public Drawable topBarImage;

    /* Create a new instance of the SayUILibPlugin class with a logo image only; topBarImage stays unset */
	public SayUILibPlugin(Drawable logoImage) {
		this.logoImage = logoImage;
	}

    /* Create a new instance of the SayUILibPlugin class with a logo image and a top bar image */
	public SayUILibPlugin(Drawable logoImage, Drawable topBarImage) {
		this.logoImage = logoImage;
		this.topBarImage = topBarImage;
	}

	@Override
	public void initPlugin(Re4ctorApplication root) {
		// The controller is fetched first because the two registrations below are made on it.
		this.reactorController = root.getController();
		// The factory is given this plugin, not the controller, so it can read the plugin's public
		// fields.
		this.reactorController.registerUIFactory( new SayUILibUIFactory(this));
		this.reactorController.registerSectionListener(this);
    }

	@Override
	public void destroyPlugin() {
		// Only defers to the base class; reactorController is left set.
		super.destroyPlugin();
	}

	@Override
	public boolean invokeTarget(ReactorSection section, UserInterface ui, String target) {
		// When ui is null the ternary yields ui itself, so the log reads "ui = null" instead of
		// dereferencing it.
		Console.println(TAG + ".invokeTarget: " + target + " ui = " + (ui != null ? ui.getObject().objectId : ui));

		// target must be non-null, since equals is called on it directly. Each reserved target
		// returns true even when the UI lookup or the model type check fails, so the target counts
		// as handled without sending anything.
		if (target.equals("__sayuilogin")) {
			// A missing "login" UI comes back as something that fails instanceof, which skips the
			// send. The send only happens when the UI is a SayUIRe4ctorViewController whose model
			// is a SayUILoginReactorModel.
			UserInterface loginUI = section.getUserInterface("login");
			if (loginUI instanceof SayUIRe4ctorViewController &&
					((SayUIRe4ctorViewController)loginUI).getModel() instanceof SayUILoginReactorModel) {
				SayUILoginReactorModel loginModel = (SayUILoginReactorModel)((SayUIRe4ctorViewController)loginUI).getModel();
				loginModel.SendLoginPacket();
			}
			return true;
		}

		else if (target.equals("__sayuiforgotpassword")) {
			// Same pattern as login: the "forgot_password" UI must wrap a
			// SayUIForgotPasswordReactorModel before the reset request is sent.
			UserInterface forgotPasswordUI = section.getUserInterface("forgot_password");
			if (forgotPasswordUI instanceof SayUIRe4ctorViewController
					&& ((SayUIRe4ctorViewController)forgotPasswordUI).getModel() instanceof SayUIForgotPasswordReactorModel) {
				SayUIForgotPasswordReactorModel forgotPasswordModel = (SayUIForgotPasswordReactorModel)((SayUIRe4ctorViewController)forgotPasswordUI).getModel();
				forgotPasswordModel.sendResetPacket();
			}
			return true;
		}

		else if (target.equals("__sayuisetpassword")) {
			// Same pattern again: the "set_password" UI must wrap a SayUISetPasswordReactorModel.
			UserInterface changePasswordUI = section.getUserInterface("set_password");
			if (changePasswordUI instanceof SayUIRe4ctorViewController
					&& ((SayUIRe4ctorViewController)changePasswordUI).getModel() instanceof SayUISetPasswordReactorModel) {
				SayUISetPasswordReactorModel changePasswordModel = (SayUISetPasswordReactorModel)((SayUIRe4ctorViewController)changePasswordUI).getModel();
				changePasswordModel.sendSetPasswordPacket();
			}
			return true;
		}

        else if (target.equals("__sayuistoprefresh")) {
            // Walks every index of the UI stack, not just the top, so home screens lower in the
            // stack are updated too. The stack size is read again on each pass.
            for (int i = 0; i < reactorController.uiController.getStackSize(); i++) {
                if (reactorController.uiController.getViewController(i) instanceof SayUIRe4ctorViewController) {
                    SayUIRe4ctorViewController viewController = (SayUIRe4ctorViewController) reactorController.uiController.getViewController(i);
                    // The home check is made on the wrapper's inner viewController, not on the
                    // wrapper itself. Each match stops its list refresh and gets the message view
                    // set from the current connection state.
                    if (viewController.viewController instanceof SayUIHomeInterface) {
                        ((SayUIHomeInterface) viewController.viewController).stopSurveyListRefresh();
                        ((SayUIHomeInterface) viewController.viewController).toggleMessageView(reactorController.isConnected());
                    }
                }
            }

			return true;
		}
        else if (target.equals("__sayuireloadsurveylist")) {
            // A full home refresh on every stacked home screen: list reload, message view from
            // connection state, badge set to the count of new notifications, then the geo button.
            for (int i = 0; i < reactorController.uiController.getStackSize(); i++) {
                if (reactorController.uiController.getViewController(i) instanceof SayUIRe4ctorViewController) {
                    SayUIRe4ctorViewController viewController = (SayUIRe4ctorViewController) reactorController.uiController.getViewController(i);
                    if (viewController.viewController instanceof SayUIHomeInterface) {
                        ((SayUIHomeInterface) viewController.viewController).reloadSurveyList();
						((SayUIHomeInterface) viewController.viewController).toggleMessageView(reactorController.isConnected());
						((SayUIHomeInterface) viewController.viewController).updateNotificationBadge(LumiCompassLibNotificationList.getInstance().getNumberOfNewNotifications());
						((SayUIHomeInterface) viewController.viewController).updateGeoButton();
					}
                }
            }

			return true;
		}

		// Any other target is reported as not handled here.
		return false;
	}

	@Override
	public void handleHook(String hook, Map<String,Object> details) {
		// These four survey events share one stack-wide refresh. Unlike __sayuireloadsurveylist,
		// it leaves the message view untouched.
		if (hook.equals("compassSurveyListArrived") || hook.equals("compassSurveysUpdated") || hook.equals("compassAnswerUploadReceipt") || hook.equals("compassSurveyListRevalidated")) {

			for (int i = 0; i < reactorController.uiController.getStackSize(); i++)
            {
                if (reactorController.uiController.getViewController(i) instanceof SayUIRe4ctorViewController)
                {
                    SayUIRe4ctorViewController viewController = (SayUIRe4ctorViewController) reactorController.uiController.getViewController(i);
                    if (viewController.viewController instanceof SayUIHomeInterface)
                    {
                        ((SayUIHomeInterface) viewController.viewController).reloadSurveyList();
                        ((SayUIHomeInterface) viewController.viewController).updateNotificationBadge(LumiCompassLibNotificationList.getInstance().getNumberOfNewNotifications());
						((SayUIHomeInterface) viewController.viewController).updateGeoButton();
					}
                }
            }
		}
		
		// The first three groups are separate ifs, and an else-if chain starts at networkFailure.
		// Because the hook names are distinct, at most one branch does anything for a given hook.
		if (hook.equals("compassRespondentSamplesArrived")) {

			for (int i = 0; i < reactorController.uiController.getStackSize(); i++)
			{
				if (reactorController.uiController.getViewController(i) instanceof SayUIRe4ctorViewController)
				{
					SayUIRe4ctorViewController viewController = (SayUIRe4ctorViewController) reactorController.uiController.getViewController(i);
					if (viewController.viewController instanceof SayUIHomeInterface)
					{
						((SayUIHomeInterface) viewController.viewController).menuListUpdated();
					}
				}
			}
		}
		
		if (hook.equals("compassSurveyProgressUpdate")) {
			// details must hold survey_id as a String and survey_download_progress as a Double. A
			// missing progress value throws a NullPointerException when it is unboxed, before any
			// screen is touched.
			String surveyID = (String) details.get("survey_id");
			double progress = (Double) details.get("survey_download_progress");
            // Every stacked home screen gets the same survey ID and progress value, for example
            // "42" with 0.5.
            for (int i = 0; i < reactorController.uiController.getStackSize(); i++)
            {
                if (reactorController.uiController.getViewController(i) instanceof SayUIRe4ctorViewController)
                {
                    SayUIRe4ctorViewController viewController = (SayUIRe4ctorViewController) reactorController.uiController.getViewController(i);
                    if (viewController.viewController instanceof SayUIHomeInterface)
                    {
                        ((SayUIHomeInterface) viewController.viewController).updateItemWithSurveyId(surveyID, progress);
                    }
                }
            }			
		}
		
		// A network failure passes false to toggleMessageView on every stacked home screen, and
		// connectStart or connectSuccess passes true.
		if (hook.equals("networkFailure")) {
			for (int i = 0; i < reactorController.uiController.getStackSize(); i++)
			{
				if (reactorController.uiController.getViewController(i) instanceof SayUIRe4ctorViewController)
				{
					SayUIRe4ctorViewController viewController = (SayUIRe4ctorViewController) reactorController.uiController.getViewController(i);
					if (viewController.viewController instanceof SayUIHomeInterface)
					{
						((SayUIHomeInterface) viewController.viewController).toggleMessageView(false);
					}
				}
			}
		}
		else if (hook.equals("connectStart") || hook.equals("connectSuccess")) {
			for (int i = 0; i < reactorController.uiController.getStackSize(); i++)
			{
				if (reactorController.uiController.getViewController(i) instanceof SayUIRe4ctorViewController)
				{
					SayUIRe4ctorViewController viewController = (SayUIRe4ctorViewController) reactorController.uiController.getViewController(i);
					if (viewController.viewController instanceof SayUIHomeInterface)
					{
						((SayUIHomeInterface) viewController.viewController).toggleMessageView(true);
					}
				}
			}
		}

		else if (hook.equals("onViewAppeared")) {
			// From here on, most branches act only on the current view controller, not on the
			// whole stack.
			if (reactorController.uiController.getCurrentViewController() instanceof SayUIRe4ctorViewController)
			{
				SayUIRe4ctorViewController reactorViewController = (SayUIRe4ctorViewController) reactorController.uiController.getCurrentViewController();
				if (reactorViewController.viewController instanceof SayUIHomeInterface)
				{
					((SayUIHomeInterface) reactorViewController.viewController).reloadSurveyList();
					((SayUIHomeInterface) reactorViewController.viewController).toggleMessageView(reactorController.isConnected());
					((SayUIHomeInterface) reactorViewController.viewController).updateNotificationBadge(LumiCompassLibNotificationList.getInstance().getNumberOfNewNotifications());
					((SayUIHomeInterface) reactorViewController.viewController).updateGeoButton();

					// Get the notification target, null it out and nav to it
					String notificationTarget = reactorController.getNotificationTarget();
					if (notificationTarget != null) {
						// The target is cleared before it is invoked, so it is used once; without
						// this, each later onViewAppeared on a home screen would invoke the same
						// target again.
						reactorController.setNotificationTarget(null);
						reactorViewController.invokeTarget(notificationTarget);
					}
				}
			}
		}

		else if (hook.equals("scanditDidScanBarcode")) {
			if (reactorController.uiController.getCurrentViewController() instanceof SayUIRe4ctorViewController)
			{
				SayUIRe4ctorViewController reactorViewController = (SayUIRe4ctorViewController) reactorController.uiController.getCurrentViewController();

				// Scandit scans reach only the multitype barcode controller; a plain
				// SayUIBarcodeInputViewController on top ignores this hook.
				if (reactorViewController.viewController instanceof SayUIMultitypeBarcodeInputViewController)
				{
					String barcodeText = (String) details.get("scanned_barcode_text");
					String barcodeFormat = (String) details.get("scanned_barcode_format");
					((SayUIMultitypeBarcodeInputViewController) reactorViewController.viewController).scanditDidScanBarcode(barcodeText, barcodeFormat);
				}
			}
		}

		else if (hook.equals("barcodeScannerResult")) {
			if (reactorController.uiController.getCurrentViewController() instanceof SayUIRe4ctorViewController)
			{
				SayUIRe4ctorViewController reactorViewController = (SayUIRe4ctorViewController) reactorController.uiController.getCurrentViewController();
				// The text and format are read before the type checks, because either barcode
				// controller type takes the same pair.
				String barcodeText = (String) details.get("scanned_barcode_text");
				String barcodeFormat = (String) details.get("scanned_barcode_format");
				if (reactorViewController.viewController instanceof SayUIBarcodeInputViewController)
				{
					((SayUIBarcodeInputViewController) reactorViewController.viewController).barcodeScannerDidScan(barcodeText, barcodeFormat);
				}
				else if (reactorViewController.viewController instanceof SayUIMultitypeBarcodeInputViewController)
				{
					((SayUIMultitypeBarcodeInputViewController) reactorViewController.viewController).barcodeScannerDidScan(barcodeText, barcodeFormat);
				}
			}
		}

		else if (hook.equals("activityOnPause")) {
			if (reactorController.uiController.getCurrentViewController() instanceof SayUIRe4ctorViewController)
			{
				SayUIRe4ctorViewController reactorViewController = (SayUIRe4ctorViewController) reactorController.uiController.getCurrentViewController();
				// Pause and resume go only to the current controller, and only if it is a
				// SayUIRe4ctorViewController.
				reactorViewController.onActivityPause();
			}
		}

		else if (hook.equals("activityOnResume")) {
			if (reactorController.uiController.getCurrentViewController() instanceof SayUIRe4ctorViewController)
			{
				SayUIRe4ctorViewController reactorViewController = (SayUIRe4ctorViewController) reactorController.uiController.getCurrentViewController();
				reactorViewController.onActivityResume();
				// After the resume call, a home screen on top also gets its badge reset from the
				// count of new notifications.
				if (reactorViewController.viewController instanceof SayUIHomeInterface)
				{
					((SayUIHomeInterface) reactorViewController.viewController).updateNotificationBadge(LumiCompassLibNotificationList.getInstance().getNumberOfNewNotifications());
				}
			}
		}

		else if (hook.equals("notificationCenterUpdate")) {
			// The stack walk for notification center screens sits inside this check, so when the
			// top controller is not a SayUIRe4ctorViewController, no notification center list is
			// updated either.
			if (reactorController.uiController.getCurrentViewController() instanceof SayUIRe4ctorViewController)
			{
				SayUIRe4ctorViewController reactorViewController = (SayUIRe4ctorViewController) reactorController.uiController.getCurrentViewController();
				if (reactorViewController.viewController instanceof SayUIHomeInterface)
				{
					((SayUIHomeInterface) reactorViewController.viewController).updateNotificationBadge(LumiCompassLibNotificationList.getInstance().getNumberOfNewNotifications());
					((SayUIHomeInterface) reactorViewController.viewController).reloadSurveyList();
					((SayUIHomeInterface) reactorViewController.viewController).updateGeoButton();
				}
				// Every stacked SayUINotificationCenterViewController refreshes its list, not just
				// one on top.
				for (int i = 0; i < reactorController.uiController.getStackSize(); i++)
				{
					if (reactorController.uiController.getViewController(i) instanceof SayUIRe4ctorViewController)
					{
						SayUIRe4ctorViewController viewController = (SayUIRe4ctorViewController) reactorController.uiController.getViewController(i);
						if (viewController.viewController instanceof SayUINotificationCenterViewController)
						{
							((SayUINotificationCenterViewController) viewController.viewController).updateNotificationCenterList();
						}
					}
				}
			}
		}

		else if (hook.equals("onRequestPermissionsResult")) {
			if (reactorController.uiController.getCurrentViewController() instanceof SayUIRe4ctorViewController)
			{
				// details must carry requestCode as an Integer, permissions as a String array and
				// grantResults as an int array. A missing requestCode throws a
				// NullPointerException on unboxing.
				int requestCode = (Integer) details.get("requestCode");
				String permissions[] = (String []) details.get("permissions");
				int [] grantResults = (int[]) details.get("grantResults");
				SayUIRe4ctorViewController reactorViewController = (SayUIRe4ctorViewController) reactorController.uiController.getCurrentViewController();
				reactorViewController.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		else if (hook.equals("compassOpenFolder")) {
			// Opening and closing a folder share one handler; the folder_id in details decides
			// which folder is shown.
			handleFolderUIUpdate(details);
		}

		else if (hook.equals("compassCloseFolder")) {
			handleFolderUIUpdate(details);
		}
   }

	// handle the UI side of opening/closing a folder
	private void handleFolderUIUpdate(Map<String,Object>details) {

		// The ID is unboxed before any screen check, so a missing folder_id throws a
		// NullPointerException even when no home screen is on top.
		int folderID = (Integer)details.get("folder_id");

		// Update the survey list
		if (reactorController.uiController.getCurrentViewController() instanceof SayUIRe4ctorViewController)
		{
			// Only the current home screen is updated, not others in the stack.
			SayUIRe4ctorViewController reactorViewController = (SayUIRe4ctorViewController) reactorController.uiController.getCurrentViewController();
			// The order is fixed: set the folder ID, reload the list, scroll to the top, then set
			// folder navigation with the same ID.
			if (reactorViewController.viewController instanceof SayUIHomeInterface)
			{
				((SayUIHomeInterface) reactorViewController.viewController).setCurrentFolderID(folderID);
				((SayUIHomeInterface) reactorViewController.viewController).reloadSurveyList();
				((SayUIHomeInterface) reactorViewController.viewController).scrollSurveyListToTop();
				((SayUIHomeInterface) reactorViewController.viewController).setFolderNavigation(folderID);
			}
		}
	}
}
