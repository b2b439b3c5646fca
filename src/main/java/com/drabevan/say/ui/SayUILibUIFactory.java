/*
 * Decides which content objects the SayUI layer can show, and builds the screen for each one.
 * createUserInterface checks a content object's numeric type code, its objectId and its
 * sayUIObjectType property. For any combination it recognises, it wraps the object in a
 * SayUIRe4ctorViewController tied to the current survey instance; anything else yields null.
 * CreateSayUIViewController applies similar rules to pick one reactor model and view controller
 * pair per screen kind. Both methods read the plugin that the constructor keeps in a static field,
 * so an instance must be built before either is used, and the last instance built sets the plugin
 * for all callers.
 */
package com.drabevan.say.ui;

import android.content.Context;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.drabevan.lclib.LumiCompassLibPlugin;
import com.drabevan.say.ui.contentmodels.SayUIAboutReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIAudioInputReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIBarcodeInputReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIChoiceInputReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIDateTimeInputReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIDetailedInfoMessageReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIFeedbackReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIForgotPasswordReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIFormReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIImageInputReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIInfoMessageReactorModel;
import com.drabevan.say.ui.contentmodels.SayUILandingPageModel;
import com.drabevan.say.ui.contentmodels.SayUILanguageReactorModel;
import com.drabevan.say.ui.contentmodels.SayUILoginReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIMenuReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIMultipleNumericReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIMultipleTextReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIMultitypeBarcodeInputReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIMultitypeInputReactorModel;
import com.drabevan.say.ui.contentmodels.SayUINotificationCenterReactorModel;
import com.drabevan.say.ui.contentmodels.SayUINotificationReactorModel;
import com.drabevan.say.ui.contentmodels.SayUINumericInputReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIProfileMenuReactorModel;
import com.drabevan.say.ui.contentmodels.SayUISetPasswordReactorModel;
import com.drabevan.say.ui.contentmodels.SayUISettingsMenuReactorModel;
import com.drabevan.say.ui.contentmodels.SayUISliderMessageReactorModel;
import com.drabevan.say.ui.contentmodels.SayUISurveyMenuReactorModel;
import com.drabevan.say.ui.contentmodels.SayUITextBoxReactorModel;
import com.drabevan.say.ui.contentmodels.SayUITextInputReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIVideoInputReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIVideoPlayerReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIWebViewReactorModel;
import com.drabevan.say.ui.controllers.SayUIAboutViewController;
import com.drabevan.say.ui.controllers.SayUIAudioInputViewController;
import com.drabevan.say.ui.controllers.SayUIBarcodeInputViewController;
import com.drabevan.say.ui.controllers.SayUIChoiceInputViewController;
import com.drabevan.say.ui.controllers.SayUIDateTimeInputViewController;
import com.drabevan.say.ui.controllers.SayUIDetailedInfoMessageViewController;
import com.drabevan.say.ui.controllers.SayUIFeedbackViewController;
import com.drabevan.say.ui.controllers.SayUIForgotPasswordViewController;
import com.drabevan.say.ui.controllers.SayUIFormViewController;
import com.drabevan.say.ui.controllers.SayUIImageInputViewController;
import com.drabevan.say.ui.controllers.SayUIInfoMessageViewController;
import com.drabevan.say.ui.controllers.SayUILandingPageViewController;
import com.drabevan.say.ui.controllers.SayUILanguageViewController;
import com.drabevan.say.ui.controllers.SayUILoginViewController;
import com.drabevan.say.ui.controllers.SayUIMultipleTextViewController;
import com.drabevan.say.ui.controllers.SayUIMultitypeBarcodeInputViewController;
import com.drabevan.say.ui.controllers.SayUIMultitypeInputViewController;
import com.drabevan.say.ui.controllers.SayUINotificationCenterViewController;
import com.drabevan.say.ui.controllers.SayUINotificationViewController;
import com.drabevan.say.ui.controllers.SayUIOpenTextAndNumericInputViewController;
import com.drabevan.say.ui.controllers.SayUIProfileMenuViewController;
import com.drabevan.say.ui.controllers.SayUISetPasswordViewController;
import com.drabevan.say.ui.controllers.SayUISettingsMenuViewController;
import com.drabevan.say.ui.controllers.SayUISliderMessageViewController;
import com.drabevan.say.ui.controllers.SayUISurveyMenuViewController;
import com.drabevan.say.ui.controllers.SayUITextBoxViewController;
import com.drabevan.say.ui.controllers.SayUIVideoInputViewController;
import com.drabevan.say.ui.controllers.SayUIVideoPlayerViewController;
import com.drabevan.say.ui.controllers.SayUIViewController;
import com.drabevan.say.ui.controllers.SayUIWebViewController;
import com.drabevan.say.ui.panel.contentmodels.SayUIPanelContactMenuReactorModel;
import com.drabevan.say.ui.panel.contentmodels.SayUIPanelFaqItemReactorModel;
import com.drabevan.say.ui.panel.contentmodels.SayUIPanelFaqMenuReactorModel;
import com.drabevan.say.ui.panel.contentmodels.SayUIPanelHelpMenuReactorModel;
import com.drabevan.say.ui.panel.contentmodels.SayUIPanelPollGraphMenuReactorModel;
import com.drabevan.say.ui.panel.contentmodels.SayUIPanelProfileMenuReactorModel;
import com.drabevan.say.ui.panel.contentmodels.SayUIPanelRewardReactorModel;
import com.drabevan.say.ui.panel.controllers.SayUIPanelContactMenuViewController;
import com.drabevan.say.ui.panel.controllers.SayUIPanelFaqItemViewController;
import com.drabevan.say.ui.panel.controllers.SayUIPanelFaqMenuViewController;
import com.drabevan.say.ui.panel.controllers.SayUIPanelHelpMenuViewController;
import com.drabevan.say.ui.panel.controllers.SayUIPanelPollGraphMenuViewController;
import com.drabevan.say.ui.panel.controllers.SayUIPanelProfileMenuViewController;
import com.drabevan.say.ui.panel.controllers.SayUIPanelRewardViewController;
import com.dorvovik.Console;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.Menu;
import com.dorvovik.content.TextBox;
import com.dorvovik.survey.SurveyController;
import com.dorvovik.survey.SurveyInstance;
import com.dorvovik.ui.AndroidUIFactory;
import com.dorvovik.ui.UserInterface;

/**
 * Holds no instance state; everything it needs comes from the static plugin field and from the
 * method arguments.
 */
public class SayUILibUIFactory extends AndroidUIFactory {

	/**
	 * Values of the sayUIObjectType property that select a screen within type code 9. The
	 * comparisons are exact and case-sensitive, unlike the objectId tests, which ignore case.
	 */
	protected static final String SAYUI_OBJECT_TYPE_DETAILED_INFO_MESSAGE = "detailed_info_message";
	protected static final String SAYUI_OBJECT_TYPE_INFO_MESSAGE = "info_message";
	protected static final String SAYUI_OBJECT_TYPE_NUMERIC = "numeric";
	protected static final String SAYUI_OBJECT_TYPE_MULTIPLE_TEXT = "multiple_text";
	/**
	 * Compared with the separate "type" property, not with sayUIObjectType, to choose the numeric
	 * variant of the multiple text screen.
	 */
	protected static final String SAYUI_OBJECT_TYPE_MULTIPLE_NUMERIC = "multiple_numeric";
	protected static final String SAYUI_OBJECT_TYPE_SLIDER = "slider";
	protected static final String SAYUI_OBJECT_TYPE_DATE_TIME = "datetime";
	/**
	 * Selects the multi-type input screen for type 9 content.
	 */
	protected static final String SAYUI_OBJECT_TYPE_MULTI_QUESTION = "multi_question";
	protected static final String SAYUI_OBJECT_TYPE_FEEDBACK = "feedback";
	protected static final String SAYUI_OBJECT_TYPE_TEXT = "text";
	protected static final String SAYUI_OBJECT_TYPE_VIDEO_PLAYER = "video";
	/**
	 * Only checked for type code 39, where it selects the multi-type barcode screen instead of the
	 * single barcode one.
	 */
	protected static final String SAYUI_OBJECT_TYPE_MULTI_BARCODE_QUESTION = "multi_barcode_question";
	/**
	 * Only checked for type code 1, after all the fixed menu ids have been tried.
	 */
	protected static final String SAYUI_OBJECT_TYPE_SURVEY_MENU = "survey_menu";

	/**
	 * Static, so it is shared by every factory instance and by the static
	 * CreateSayUIViewController, and each constructor call overwrites it. It supplies the reactor
	 * controller, the top bar image and the logo image.
	 */
	protected static SayUILibPlugin sayUIPlugin;

	/**
	 * Property key whose value is compared with the SAYUI_OBJECT_TYPE_* constants above, except
	 * multiple_numeric, which is compared with the "type" property.
	 */
	protected static final String CONTENT_OBJECT_SAYUI_OBJECT_TYPE = "sayUIObjectType";

	/**
	 * Stores the plugin in the static field rather than an instance field, so a second factory
	 * replaces the plugin for the first one as well.
	 */
	public SayUILibUIFactory(SayUILibPlugin sayUIPlugin) {
		SayUILibUIFactory.sayUIPlugin = sayUIPlugin;
	}

	/**
	 * Returns a created SayUIRe4ctorViewController when the content is a kind it recognises, or
	 * null otherwise. Each type group is a separate if rather than an else-if, but a content
	 * object has one type code, so at most one group applies. For example, type 6 or 24 always
	 * gets a UI, and type 1 with objectId "survey_list" gets one. Type 1 with objectId "other" and
	 * no survey_menu property stays null.
	 */
	@Override
	public UserInterface createUserInterface(DisplayableObject content,
			ReactorSection section) {
		UserInterface userInterface = null;
		try {
			// Looked up before any type test, so every call depends on the LumiCompassLibPlugin
			// registered with the reactor controller. If the lookup or the cast throws, the catch
			// below turns it into a null result.
			SurveyInstance currentSurveyInstance = ((LumiCompassLibPlugin) sayUIPlugin.reactorController
					.getRegisteredPlugin(LumiCompassLibPlugin.class))
					.getSurveyHandler().getCurrentSurveyInstance();
			// Type 9 content is matched first by objectId, ignoring case, then by sayUIObjectType,
			// then by the presence of a faq-item property, so an id wins when several apply. A
			// null objectId makes equalsIgnoreCase throw, which the catch below handles.
			if (content.getObjectType() == 9) {
				if (content.objectId.equalsIgnoreCase("login")) {
					userInterface = new SayUIRe4ctorViewController(
							currentSurveyInstance);
					// Every branch in this method passes null as the third argument to create.
					userInterface.create(content, section, null);
				} else if (content.objectId.equalsIgnoreCase("forgot_password")) {
					userInterface = new SayUIRe4ctorViewController(
							currentSurveyInstance);
					userInterface.create(content, section, null);
				} else if (content.objectId.equalsIgnoreCase("set_password")) {
					userInterface = new SayUIRe4ctorViewController(
							currentSurveyInstance);
					userInterface.create(content, section, null);
				} else if (content.objectId.equalsIgnoreCase("about")) {
					userInterface = new SayUIRe4ctorViewController(
							currentSurveyInstance);
					userInterface.create(content, section, null);
				} else if (content.objectId.equalsIgnoreCase("langsettings")) {
					userInterface = new SayUIRe4ctorViewController(
							currentSurveyInstance);
					userInterface.create(content, section, null);
				} else if (content.objectId.equalsIgnoreCase("myreward_form")) {
					userInterface = new SayUIRe4ctorViewController(
							currentSurveyInstance);
					userInterface.create(content, section, null);
				} else if (content.objectId.equalsIgnoreCase("privacy")) { 
					userInterface = new SayUIRe4ctorViewController(
							currentSurveyInstance);
					userInterface.create(content, section, null);
				} else if (content.objectId.equalsIgnoreCase("rewards")) {
					userInterface = new SayUIRe4ctorViewController(
							currentSurveyInstance);
					userInterface.create(content, section, null);
				} else if (content.objectId
						.equalsIgnoreCase("notification_center")) {
					userInterface = new SayUIRe4ctorViewController(
							currentSurveyInstance);
					userInterface.create(content, section, null);
				} else if (content.objectId
						.equalsIgnoreCase("notification_view")) {
					userInterface = new SayUIRe4ctorViewController(
							currentSurveyInstance);
					userInterface.create(content, section, null);
				} else if ((content
						.getProperty(CONTENT_OBJECT_SAYUI_OBJECT_TYPE)) != null) {
					String sayUiObjectType = content
							.getProperty(CONTENT_OBJECT_SAYUI_OBJECT_TYPE);
					// This test is a separate if, not part of the else-if chain below. An
					// info_message value matches only here because the chain compares against
					// other constants, so a single controller is still created.
					if (SAYUI_OBJECT_TYPE_INFO_MESSAGE.equals(sayUiObjectType)) {
						userInterface = new SayUIRe4ctorViewController(
								currentSurveyInstance);
						userInterface.create(content, section, null);
					}
					if (SAYUI_OBJECT_TYPE_DETAILED_INFO_MESSAGE
							.equals(sayUiObjectType)) {
						userInterface = new SayUIRe4ctorViewController(
								currentSurveyInstance);
						userInterface.create(content, section, null);
					} else if (SAYUI_OBJECT_TYPE_NUMERIC
							.equals(sayUiObjectType)) {
						userInterface = new SayUIRe4ctorViewController(
								currentSurveyInstance);
						userInterface.create(content, section, null);
					} else if (SAYUI_OBJECT_TYPE_MULTIPLE_TEXT
							.equals(sayUiObjectType)) {
						userInterface = new SayUIRe4ctorViewController(
								currentSurveyInstance);
						userInterface.create(content, section, null);
					} else if (SAYUI_OBJECT_TYPE_SLIDER
							.equals(sayUiObjectType)) {
						userInterface = new SayUIRe4ctorViewController(
								currentSurveyInstance);
						userInterface.create(content, section, null);
					} else if (SAYUI_OBJECT_TYPE_DATE_TIME
							.equals(sayUiObjectType)) {
						userInterface = new SayUIRe4ctorViewController(
								currentSurveyInstance);
						userInterface.create(content, section, null);
					} else if (SAYUI_OBJECT_TYPE_MULTI_QUESTION
							.equals(sayUiObjectType)) {
						userInterface = new SayUIRe4ctorViewController(
								currentSurveyInstance);
						userInterface.create(content, section, null);
					} else if (SAYUI_OBJECT_TYPE_FEEDBACK
							.equals(sayUiObjectType)) {
						userInterface = new SayUIRe4ctorViewController(
								currentSurveyInstance);
						userInterface.create(content, section, null);
					}
				} else if (content.getProperty("faq-item") != null) { // FAQ
																		// item
																		// page
					userInterface = new SayUIRe4ctorViewController(
							currentSurveyInstance);
					userInterface.create(content, section, null);
				}
			}
			// Types 5 and 7 are accepted without any id or property test;
			// CreateSayUIViewController builds the same text input screen for both.
			if (content.getObjectType() == 5
					|| content.getObjectType() == 7) {
				userInterface = new SayUIRe4ctorViewController(
						currentSurveyInstance);
				userInterface.create(content, section, null);
			}
			// Type 1 follows the same id-then-property order as type 9, with survey_menu as the
			// only property value checked.
			if (content.getObjectType() == 1) {
				if (content.objectId.equalsIgnoreCase("survey_list")) {
					userInterface = new SayUIRe4ctorViewController(
							currentSurveyInstance);
					userInterface.create(content, section, null);
				} else if (content.objectId.equalsIgnoreCase("settings_menu")) {
					userInterface = new SayUIRe4ctorViewController(
							currentSurveyInstance);
					userInterface.create(content, section, null);
				} else if (content.objectId.equalsIgnoreCase("myprofile")) {
					userInterface = new SayUIRe4ctorViewController(
							currentSurveyInstance);
					userInterface.create(content, section, null);
				} else if (content.objectId.equalsIgnoreCase("profile")) { // Profile
																			// page
					userInterface = new SayUIRe4ctorViewController(
							currentSurveyInstance);
					userInterface.create(content, section, null);
				} else if (content.objectId.equalsIgnoreCase("help")) {
					userInterface = new SayUIRe4ctorViewController(
							currentSurveyInstance);
					userInterface.create(content, section, null);
				} else if (content.objectId.equalsIgnoreCase("faq_menu")) {
					userInterface = new SayUIRe4ctorViewController(
							currentSurveyInstance);
					userInterface.create(content, section, null);
				} else if (content.objectId.equalsIgnoreCase("support")) {
					userInterface = new SayUIRe4ctorViewController(
							currentSurveyInstance);
					userInterface.create(content, section, null);
				} else if ((content
						.getProperty(CONTENT_OBJECT_SAYUI_OBJECT_TYPE)) != null
						&& SAYUI_OBJECT_TYPE_SURVEY_MENU
								.equals((content
										.getProperty(CONTENT_OBJECT_SAYUI_OBJECT_TYPE)))) {
					userInterface = new SayUIRe4ctorViewController(
							currentSurveyInstance);
					userInterface.create(content, section, null);
				}
			}
			// Types 6 and 24 share one choice screen; the builder passes whether the type is 24 as
			// the multiple-choice flag.
			if (content.getObjectType() == 6
					|| content.getObjectType() == 24) {
				userInterface = new SayUIRe4ctorViewController(
						currentSurveyInstance);
				userInterface.create(content, section, null);
			}
			// Type 39 is accepted here whatever its sayUIObjectType. The builder returns a screen
			// for it only when the property is absent or equals multi_barcode_question.
			if (content.getObjectType() == 15
					|| content.getObjectType() == 39) {
				userInterface = new SayUIRe4ctorViewController(
						currentSurveyInstance);
				userInterface.create(content, section, null);
			}
			// Types 19, 16, 18 and 28 each map to a single screen kind in the builder, so no id or
			// property test is made for them.
			if (content.getObjectType() == 19) {
				userInterface = new SayUIRe4ctorViewController(
						currentSurveyInstance);
				userInterface.create(content, section, null);
			}
			if (content.getObjectType() == 16) {
				userInterface = new SayUIRe4ctorViewController(
						currentSurveyInstance);
				userInterface.create(content, section, null);
			}
			if (content.getObjectType() == 18) {
				userInterface = new SayUIRe4ctorViewController(
						currentSurveyInstance);
				userInterface.create(content, section, null);
			}
			// Type 2 needs no test here, even though the builder chooses between a web view and a
			// text box by its content-web-url property.
			if (content.getObjectType() == 2) {
				userInterface = new SayUIRe4ctorViewController(
						currentSurveyInstance);
				userInterface.create(content, section, null);
			}
			if (content.getObjectType() == 28) {
				userInterface = new SayUIRe4ctorViewController(
						currentSurveyInstance);
				userInterface.create(content, section, null);
			}
		} catch (Throwable t) {
			// Throwable is caught, so errors as well as exceptions from the plugin lookup, a cast
			// or create end in a logged message and a null UI rather than propagating.
			Console.println("Could not create UI ", t);
			return null;
		}
		// Still null when no branch matched.
		return userInterface;
	}

	/**
	 * Builds the reactor model for the content and wraps it in the matching view controller,
	 * switching on the numeric type code and then on objectId or properties. Returns null when
	 * nothing matches, including when a case reaches its break. Casts to Menu and Form assume the
	 * content is of that class; a mismatched object throws ClassCastException, which this method
	 * does not catch. Reads sayUIPlugin, so a factory must have been constructed first.
	 */
	public static SayUIViewController CreateSayUIViewController(
			ContentObject sayUIContent, ReactorSection section,
			Context applicationContext,
			SurveyController srvController) {
		switch (sayUIContent.getObjectType()) {
		case 1:
			if (sayUIContent.objectId.equalsIgnoreCase("survey_list")) {
				// When the content has no surveylist_columns property, -1 is the default passed
				// through to the controller.
				int surveyListColumns = sayUIContent.getPropertyInt(
						"surveylist_columns", -1);
				// The left menu comes from the section's app_menu object, not from the content. If
				// that object is not a Menu, the cast throws.
				Menu appMenu = (Menu) section.getObject("app_menu");
				SayUIMenuReactorModel leftMenuModel = new SayUIMenuReactorModel(
						section, appMenu);
				SayUILandingPageModel landingMenuModel = new SayUILandingPageModel(
						section, (Menu) sayUIContent);
				return new SayUILandingPageViewController(applicationContext,
						landingMenuModel, leftMenuModel, surveyListColumns,
						sayUIPlugin.topBarImage);
			} else if (sayUIContent.objectId.equalsIgnoreCase("settings_menu")) {
				SayUISettingsMenuReactorModel model = new SayUISettingsMenuReactorModel(
						section, (Menu) sayUIContent);
				return new SayUISettingsMenuViewController(applicationContext,
						model);
			} else if (sayUIContent.objectId.equalsIgnoreCase("myprofile")) {
				// The panel profile model takes the menu first and the section second, the reverse
				// of the argument order the settings model uses.
				SayUIPanelProfileMenuReactorModel model = new SayUIPanelProfileMenuReactorModel(
						(Menu) sayUIContent, section);
				return new SayUIPanelProfileMenuViewController(
						applicationContext, model);
			} else if (sayUIContent.objectId.equalsIgnoreCase("profile")) {
				SayUIProfileMenuReactorModel model = new SayUIProfileMenuReactorModel(
						(Menu) sayUIContent, section);
				return new SayUIProfileMenuViewController(applicationContext,
						model);
			} else if (sayUIContent.objectId.equalsIgnoreCase("help")) {
				SayUIPanelHelpMenuReactorModel model = new SayUIPanelHelpMenuReactorModel(
						section, (Menu) sayUIContent);	
				return new SayUIPanelHelpMenuViewController(
						applicationContext, model);
			} else if (sayUIContent.objectId.equalsIgnoreCase("faq_menu")) {
				SayUIPanelFaqMenuReactorModel model = new SayUIPanelFaqMenuReactorModel(
						section, (Menu) sayUIContent);	
				return new SayUIPanelFaqMenuViewController(
						applicationContext, model);
			} else if (sayUIContent.objectId.equalsIgnoreCase("support")) {
				SayUIPanelContactMenuReactorModel model = new SayUIPanelContactMenuReactorModel(
						section, (Menu) sayUIContent);	
				return new SayUIPanelContactMenuViewController(
						applicationContext, model);
			} else if ((sayUIContent
					.getProperty(CONTENT_OBJECT_SAYUI_OBJECT_TYPE)) != null
					&& SAYUI_OBJECT_TYPE_SURVEY_MENU
							.equals((sayUIContent
									.getProperty(CONTENT_OBJECT_SAYUI_OBJECT_TYPE)))) {
				// The content is passed twice, once as itself and once cast to Menu, together with
				// the survey controller and a true flag.
				SayUISurveyMenuReactorModel model = new SayUISurveyMenuReactorModel(
						sayUIContent, section, (Menu) sayUIContent,
						srvController, true);
				return new SayUISurveyMenuViewController(applicationContext,
						model);
			}
			// Type 1 content with an unknown id and no survey_menu value leaves the switch here,
			// and the method returns null.
			break;
		case 9:
			if (sayUIContent.objectId.equalsIgnoreCase("login")) {
				// Login, forgot-password and set-password models are built empty, and their public
				// contentObject and reactorSection fields are filled in by hand.
				SayUILoginReactorModel model = new SayUILoginReactorModel();
				model.contentObject = sayUIContent;
				model.reactorSection = section;
				// The fields are set first so this call sees this content and section. When it
				// returns true, no login screen is built and the caller gets null.
				if (model.dynamicServerLogin()) {
					return null;
				}
				return new SayUILoginViewController(applicationContext, model,
						sayUIPlugin.logoImage);
			} else if (sayUIContent.objectId.equalsIgnoreCase("forgot_password")) {
				SayUIForgotPasswordReactorModel model = new SayUIForgotPasswordReactorModel();
				model.contentObject = sayUIContent;
				model.reactorSection = section;
				return new SayUIForgotPasswordViewController(
						applicationContext, model, sayUIPlugin.logoImage);
			} else if (sayUIContent.objectId.equalsIgnoreCase("set_password")) {
				SayUISetPasswordReactorModel model = new SayUISetPasswordReactorModel();
				model.contentObject = sayUIContent;
				model.reactorSection = section;
				// The user id is read from a separate text box in the section. It stays null if
				// that object is missing or is not a TextBox, since instanceof is false for null.
				ContentObject userIdTextbox = section
						.getObject("set_pass_user_id_textbox");
				String userId = null;
				if (userIdTextbox instanceof TextBox) {
					userId = userIdTextbox
							.getProperty("set_pass_user_id_property");
				}
				// Any dialog fragment tagged SayUILoadingDialogFragment on the root activity is
				// dismissed before the set-password screen is returned. If none is found,
				// findFragmentByTag returns null and nothing is dismissed.
				FragmentManager manager = sayUIPlugin.reactorController.rootActivity.getSupportFragmentManager();
				DialogFragment progress = (DialogFragment) manager.findFragmentByTag("SayUILoadingDialogFragment");
				if(progress != null)
					progress.dismiss(); 
				return new SayUISetPasswordViewController(applicationContext,
						model, sayUIPlugin.logoImage, userId);
			} else if (sayUIContent.objectId.equalsIgnoreCase("about")) {
				// The about, language, reward and privacy screens all cast the content to Form.
				// Some take the section through the constructor and others through the public
				// reactorSection field.
				SayUIAboutReactorModel model = new SayUIAboutReactorModel(
						(Form) sayUIContent);
				model.contentObject = sayUIContent;
				model.reactorSection = section;
				return new SayUIAboutViewController(applicationContext, model,
						sayUIPlugin.logoImage);
			} else if (sayUIContent.objectId.equalsIgnoreCase("langsettings")) {
				SayUILanguageReactorModel model = new SayUILanguageReactorModel(
						(Form) sayUIContent, section);
				model.contentObject = sayUIContent;
				return new SayUILanguageViewController(applicationContext,
						model);
			} else if (sayUIContent.objectId.equalsIgnoreCase("myreward_form")) {
				SayUIPanelRewardReactorModel model = new SayUIPanelRewardReactorModel(
						(Form) sayUIContent, section);
				model.contentObject = sayUIContent;
				return new SayUIPanelRewardViewController(
						applicationContext, model);
			} else if (sayUIContent.objectId.equalsIgnoreCase("rewards")) {
				// The rewards screen uses the web view model with the survey controller instead of
				// a Form cast.
				SayUIWebViewReactorModel model = new SayUIWebViewReactorModel(
						sayUIContent, section, srvController);
				return new SayUIWebViewController(applicationContext, model);
			} else if (sayUIContent.objectId.equalsIgnoreCase("privacy")) {
				SayUIFormReactorModel model = new SayUIFormReactorModel(
						(Form) sayUIContent, section);
				model.contentObject = sayUIContent;
				return new SayUIFormViewController(applicationContext, model);
			} else if (sayUIContent.objectId
					.equalsIgnoreCase("notification_center")) {
				SayUINotificationCenterReactorModel model = new SayUINotificationCenterReactorModel(
						(Form) sayUIContent, section);
				return new SayUINotificationCenterViewController(
						applicationContext, model);
			} else if (sayUIContent.objectId.equalsIgnoreCase("notification_view")) {
				SayUINotificationReactorModel model = new SayUINotificationReactorModel(
						(Form) sayUIContent, section);
				return new SayUINotificationViewController(applicationContext,
						model);
			} else if ((sayUIContent
					.getProperty(CONTENT_OBJECT_SAYUI_OBJECT_TYPE)) != null) {
				String sayUiObjectType = sayUIContent
						.getProperty(CONTENT_OBJECT_SAYUI_OBJECT_TYPE);
				// sayUiObjectType is known to be non-null in this branch, so equals is called on
				// it directly.
				if (sayUiObjectType.equals(SAYUI_OBJECT_TYPE_INFO_MESSAGE)) {
					SayUIInfoMessageReactorModel model = new SayUIInfoMessageReactorModel(
							srvController, (Form) sayUIContent, section);
					return new SayUIInfoMessageViewController(
							applicationContext, model);
				} else if (sayUiObjectType
						.equals(SAYUI_OBJECT_TYPE_DETAILED_INFO_MESSAGE)) {
					SayUIDetailedInfoMessageReactorModel model = new SayUIDetailedInfoMessageReactorModel(
							srvController, (Form) sayUIContent, section);
					return new SayUIDetailedInfoMessageViewController(
							applicationContext, model);
				} else if (SAYUI_OBJECT_TYPE_NUMERIC.equals(sayUiObjectType)) {
					// Numeric input shares its controller class with types 5 and 7, differing only
					// in the model.
					SayUINumericInputReactorModel model = new SayUINumericInputReactorModel(
							sayUIContent, section, srvController);
					return new SayUIOpenTextAndNumericInputViewController(
							applicationContext, model);
				} else if (SAYUI_OBJECT_TYPE_MULTIPLE_TEXT
						.equals(sayUiObjectType)) {
					// A SayUIMultipleNumericReactorModel is stored in a
					// SayUIMultipleTextReactorModel variable, so it is a subtype and one
					// controller class serves both. For example, "type" equal to multiple_numeric
					// picks the numeric model, while a missing or other value gives the plain text
					// model with its fields set by hand.
					SayUIMultipleTextReactorModel model = null;
					String multiTextInputType = sayUIContent
							.getProperty("type");
					if (multiTextInputType != null
							&& multiTextInputType
									.equals(SAYUI_OBJECT_TYPE_MULTIPLE_NUMERIC)) {
						model = new SayUIMultipleNumericReactorModel(
								sayUIContent, section, srvController);
					} else {
						model = new SayUIMultipleTextReactorModel();
						model.srvController = srvController;
						model.contentObject = sayUIContent;
						model.reactorSection = section;
					}
					return new SayUIMultipleTextViewController(
							applicationContext, model);
				} else if (SAYUI_OBJECT_TYPE_SLIDER.equals(sayUiObjectType)) {
					SayUISliderMessageReactorModel model = new SayUISliderMessageReactorModel(
							sayUIContent, section, srvController);
					return new SayUISliderMessageViewController(
							applicationContext, model);
				} else if (SAYUI_OBJECT_TYPE_DATE_TIME
						.equals(sayUiObjectType)) {
					SayUIDateTimeInputReactorModel model = null;
					model = new SayUIDateTimeInputReactorModel(
							sayUIContent, section, srvController);
					return new SayUIDateTimeInputViewController(
							applicationContext, model);
				} else if (SAYUI_OBJECT_TYPE_MULTI_QUESTION
						.equals(sayUiObjectType)) {
					SayUIMultitypeInputReactorModel model = null;
					model = new SayUIMultitypeInputReactorModel(
							sayUIContent, section, srvController);
					return new SayUIMultitypeInputViewController(
							applicationContext, model);
				} else if (SAYUI_OBJECT_TYPE_FEEDBACK
						.equals(sayUiObjectType)) {
					SayUIFeedbackReactorModel model = null;
					model = new SayUIFeedbackReactorModel(
							sayUIContent, section, srvController);
					return new SayUIFeedbackViewController(
							applicationContext, model);
				}
			} else if (sayUIContent.getProperty("faq-item") != null) { // FAQ
																		// item
																		// page
				SayUIPanelFaqItemReactorModel model = new SayUIPanelFaqItemReactorModel(
						(Form) sayUIContent, section);
				return new SayUIPanelFaqItemViewController(
						applicationContext, model);
			}
			// Type 9 content ends here with a null result when it matches no id, has an
			// unrecognised sayUIObjectType, or has neither that property nor faq-item.
			break;
		case 2:
			// The default here is "", so only a non-empty content-web-url chooses the web view;
			// otherwise the content becomes a plain text box. Both branches return, so case 2
			// never falls through into case 5.
			if(sayUIContent.getPropertyString("content-web-url", "").length() > 0)
			{
				SayUIWebViewReactorModel model = new SayUIWebViewReactorModel (sayUIContent, section, srvController);
				return new SayUIWebViewController(applicationContext, model);
			} else 
			{
				SayUITextBoxReactorModel model = new SayUITextBoxReactorModel(
						sayUIContent, section);
				return new SayUITextBoxViewController(applicationContext, model);
			}
		// Cases 5 and 7 share one block. The braces scope its model variable, so case 24 below can
		// declare another variable named model without a clash.
		case 5:
		case 7: {
			SayUITextInputReactorModel model = new SayUITextInputReactorModel();
			model.srvController = srvController;
			model.contentObject = sayUIContent;
			model.reactorSection = section;
			return new SayUIOpenTextAndNumericInputViewController(
					applicationContext, model);
		}
		case 6:
		case 24:
			// For example, type 6 gives false (single choice) and type 24 gives true.
			boolean multipleChoiceInput = sayUIContent.getObjectType() == 24;
			SayUIChoiceInputReactorModel model = new SayUIChoiceInputReactorModel(
					sayUIContent, section, srvController, multipleChoiceInput);
			return new SayUIChoiceInputViewController(applicationContext, model);
		// Three outcomes: an absent property gives the single barcode screen, a value equal to
		// multi_barcode_question gives the multi-type barcode screen, and any other value breaks
		// out to a null result.
		case 39:
			if ((sayUIContent.getProperty(CONTENT_OBJECT_SAYUI_OBJECT_TYPE)) != null) {
				String sayUiObjectType = sayUIContent
						.getProperty(CONTENT_OBJECT_SAYUI_OBJECT_TYPE);
				if (SAYUI_OBJECT_TYPE_MULTI_BARCODE_QUESTION
						.equals(sayUiObjectType)) {
					SayUIMultitypeBarcodeInputReactorModel multitypeBarcodeInputReactorModel = new SayUIMultitypeBarcodeInputReactorModel(
							sayUIContent, section, srvController);
					return new SayUIMultitypeBarcodeInputViewController(
							applicationContext, multitypeBarcodeInputReactorModel);
				}
			} else {
				SayUIBarcodeInputReactorModel barcodeModel = new SayUIBarcodeInputReactorModel(
						sayUIContent, section, srvController);
				return new SayUIBarcodeInputViewController(applicationContext,
						barcodeModel);
			}
			break;
		// Types 15, 16, 18, 19 and 28 each build their model from the content, the section and the
		// survey controller with no further tests.
		case 15:
			SayUIImageInputReactorModel imageInputModel = new SayUIImageInputReactorModel(
					sayUIContent, section, srvController);
			return new SayUIImageInputViewController(applicationContext,
					imageInputModel);
		case 16:
			SayUIVideoInputReactorModel videoInputModel = new SayUIVideoInputReactorModel(
					sayUIContent, section, srvController);
			return new SayUIVideoInputViewController(applicationContext,
					videoInputModel);
		case 18:
			SayUIVideoPlayerReactorModel videoModel = new SayUIVideoPlayerReactorModel(
					sayUIContent, section, srvController);
			return new SayUIVideoPlayerViewController(applicationContext,
					videoModel);
		case 19:
			SayUIAudioInputReactorModel audioInputModel = new SayUIAudioInputReactorModel(
					sayUIContent, section, srvController);
			return new SayUIAudioInputViewController(applicationContext,
					audioInputModel);
		case 28:
			SayUIPanelPollGraphMenuReactorModel pollGraphMenuModel = new SayUIPanelPollGraphMenuReactorModel(
					sayUIContent, section, srvController);
			return new SayUIPanelPollGraphMenuViewController(applicationContext,
					pollGraphMenuModel);		
	    }
		// Reached for type codes not listed in the switch and for the cases above that break
		// without returning.
		return null;
	}
}
