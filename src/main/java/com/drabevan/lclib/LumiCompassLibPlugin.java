/*
 * Connects survey handling to the host framework as a plugin. initPlugin registers a UI factory, a
 * section listener and several helper plugins, restores stored quotas and schedules a periodic
 * background worker. Script targets arrive through invokeTarget, which tests macro names one after
 * another to handle login, consent switches, settings, language choice, reminders, quotas and
 * surveys opened from a URL; any target that no branch returns for is passed on to the
 * SurveyHandler. Framework events arrive through handleHook and are keyed by hook name. The user
 * id, consent status and per-survey quotas are kept as small files in one private app folder,
 * while the opened URL and the anonymous-session fields live on the instance and are reset
 * together by clearAnonymousVariables.
 */
package com.drabevan.lclib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.drabevan.lclib.reminders.LocalNotification;
import com.drabevan.lclib.reminders.LocalNotificationManager;
import com.drabevan.lclib.reminders.LumiCompassReminderManager;
import com.dorvovik.Console;
import com.dorvovik.FormFileStore;
import com.dorvovik.Re4ctorActivity;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.ResourceFileStore;
import com.dorvovik.Script;
import com.dorvovik.StorageManager;
import com.dorvovik.SurveyFileStore;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.Menu;
import com.dorvovik.content.StringItem;
import com.dorvovik.content.TextBox;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.BinaryPacket;
import com.dorvovik.net.ContentObjectPacket;
import com.dorvovik.net.PropertyPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.survey.AndroidOSDataPlugin;
import com.dorvovik.survey.CompassSurveyObject;
import com.dorvovik.survey.DateTimeHandler;
import com.dorvovik.survey.ExpressionEvaluator;
import com.dorvovik.survey.GlobalVariables;
import com.dorvovik.survey.RespondentSamples;
import com.dorvovik.survey.SurveyHandler;
import com.dorvovik.survey.SurveyInstance;
import com.dorvovik.survey.SurveyListController;
import com.dorvovik.survey.TetherClickerPlugin;
import com.dorvovik.survey.TimerItemController;
import com.dorvovik.ui.ReactorButton;
import com.dorvovik.ui.UserInterface;
import com.dorvovik.ui.controller.ChoiceInputViewController;
import com.dorvovik.ui.controller.FormViewController;
import com.dorvovik.ui.controller.MenuViewController;
import com.dorvovik.ui.controller.Re4ctorViewController;
import com.dorvovik.ui.controller.VideoPlayerController;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LumiCompassLibPlugin extends Re4ctorPlugin implements Serializable {

	private static final long serialVersionUID = 6079948634519919778L;
	private static final String TAG = "LCLibPlugin";

	/**
	 * Consent states written to the gps and notification files. A PENDING value marks a choice
	 * that was toggled but not yet settled by the lc_is_notification_pending macro.
	 * getDataAsBoolean maps NO and NO_PENDING to false and YES and YES_PENDING to true, so a
	 * pending choice already reads as its new direction.
	 */
	public static final Integer ACCEPTED_NO = 0;
	public static final Integer ACCEPTED_NO_PENDING = 1;
	public static final Integer ACCEPTED_YES = 2;
	public static final Integer ACCEPTED_YES_PENDING = 3;
	/**
	 * File names inside the private folder returned by createLCFolder; each consent file holds one
	 * serialized Integer written by saveData.
	 */
	public static final String GPS_ACCEPTED_NAME = "gps_accepted";
	public static final String NOTIFICATION_ACCEPTED_NAME = "notification_accepted";
	/**
	 * Name of the file that saveUserId writes and getUserId reads; it holds a JSON string with a
	 * userId key.
	 */
	public static final String USER_ID_NAME = "userdata";
	public static final String LIVE_USER_DATA = "liveuserdata";
	public static final String LOCATION_BASED_ACCEPTED_NAME = "location_based_accepted";
	public static final String RELOAD_SURVEYS_TARGET = "reload_surveys";
	public static final String VIDEO_PLAYED_TARGET = "video_played_popup";
    public static final String MINIPOLLS_POLLGRAPH_PROPERTY = "minipolls_pollgraph";
	//Lumi Compass plugin properties
	public static final String PROPERTY_CHECKBOX_NOTIFICATION = "notification_choice";
	public static final String PROPERTY_CHECKBOX_GPS = "gps_choice";
	public static final String PROPERTY_CHECKBOX_FORM = "checkbox_form";	
	public static final String PROPERTY_LOCATION_BASED = "location_based";
	public static final String PROPERTY_DOCK_MENU = "dock_menu";
    public static final String PROPERTY_SURVEY_MENU = "survey_menu";
    public static final String PROPERTY_SURVEY_NOT_UPLOAD_IMG = "survey_not_uploaded_img";
	public static final String PROPERTY_SETTINGS_MENU = "settings_menu";
	
	public static final String PROJECT_NAME = "lumicompass";
	
	/**
	 * Used in two ways by the lc_check_saved_surveys macro: as a target that shows the upload
	 * reminder text box, and as the local notification id that is cancelled when nothing is
	 * waiting for upload.
	 */
	private static final String TEXT_BOX_UPLOAD_REMINDER = "upload_reminder";
	
	/**
	 * Client info header that carries the id from the session state; setCustomClientProperties
	 * fills it and resetApplication sets it to an empty string.
	 */
	public static final String CLIENT_PROPERTY_SESSION_ID = "Lumi-Compass-Session-Id";
	
	/**
	 * Set by lc_saveform only when a language was already stored and the new choice differs;
	 * lc_is_language_changed reads it once and clears it, so the changed target fires a single
	 * time per change.
	 */
	public boolean languageChanged = false;
	
	/**
	 * Shared by every path in the plugin: targets no branch returns for, quotas, the upload
	 * handler, respondent state and the active survey instance all go through this one handler.
	 */
	SurveyHandler surveyHandler = new SurveyHandler();
	
	/**
	 * Variable names without their leading character; getTextVariable drops the first character of
	 * the incoming variable before looking it up in the lists below.
	 */
	private static final String androidIDVariable = "androidid";
	private static final String aaidVariable = "aaid";
	private static final String imeiVariable = "imei";
	private static final String imsiVariable = "imsi";
	
	/**
	 * Request code passed to requestPermissions when an imei or imsi variable is resolved without
	 * the phone-state permission.
	 */
	public static final int PERMISSION_READ_PHONE_STATE_REQUEST = 9089;
	
	/**
	 * Ids that need no runtime permission. Of these, only aaid also needs the shared-device-id
	 * property to be "1"; androidid is always resolved.
	 */
	private static final ArrayList<String> deviceIDVariables = new ArrayList<String>(Arrays.asList(androidIDVariable, aaidVariable));
	/**
	 * Ids that getTextVariable resolves only after READ_PHONE_STATE has been granted.
	 */
	private static final ArrayList<String> dangerousIDVariables = new ArrayList<String>(Arrays.asList(imeiVariable, imsiVariable));

	public static final String TARGET_MACRO_CHECK_SAVED_SURVEYS = "lc_check_saved_surveys";
	public static final String TARGET_MACRO_CLEAR_ANONYMOUS_DATA = "lc_clear_anonymous_data";
	public static final String TARGET_MACRO_OPEN_FOLDER = "openfolder";
	public static final String TARGET_MACRO_CLOSE_FOLDER = "closefolder";
	public static final String TARGET_MACRO_LC_SAVEFORM = "lc_saveform";
	public static final String TARGET_MACRO_LC_FLAG_UPDATE_SURVEYS = "lc_flag_update_surveys";
	public static final String TARGET_MACRO_LC_RELOAD_SURVEYS = "lc_reload_surveys";
	public static final String TARGET_MACRO_ACTIVATE_REMINDERS = "lc_activate_reminders";
	public static final String TARGET_MACRO_DEACTIVATE_REMINDERS = "lc_deactivate_reminders";
	public static final String TARGET_MACRO_LC_UPDATE_QUOTAS = "lc_update_quotas";
	public static final String TARGET_MACRO_UPLOAD_RESPONDENT_STATE = "lc_upload_respondent_state";
	public static final String TARGET_MACRO_SET_UPLOAD_END_TARGET = "lc_set_upload_end_target";
	public static final String TARGET_MACRO_LC_OPEN_URL = "lc_open_url";
    public static final String TARGET_MACRO_IS_ANONYMOUS = "lc_is_anonymous";
    public static final String TARGET_MACRO_OPEN_ANONYMOUS_SURVEY = "lc_open_anonymous_survey";
	public static final String TARGET_MACRO_LC_CANCEL_OPEN_URL = "lc_cancel_open_url";
    public static final String TARGET_MACRO_OPEN_DEMO_SURVEY = "open_demo_survey";
	
	public static final String TARGET_MACRO_LC_CHECKBOX_PROPERTY = "lc_checkbox_property";
	public static final String TARGET_MACRO_LC_HAS_NOTIFICATION_ACCEPTED = "lc_has_notification_accepted";
	public static final String TARGET_MACRO_LC_NOTIFICATION_ACCEPTED_SWITCH = "lc_notification_accepted_switch";
	public static final String TARGET_MACRO_LC_GPS_ACCEPTED_SWITCH = "lc_gps_accepted_switch";
	public static final String TARGET_MACRO_LC_HAS_GPS_ACCEPTED = "lc_has_gps_accepted";
	public static final String TARGET_MACRO_LC_GPS_ACCEPTED = "lc_gps_accepted";
	public static final String TARGET_MACRO_LC_GPS_ACCEPTED_DELETE = "lc_gps_accepted_delete";
	
	public static final String TARGET_MACRO_LC_IS_NOTIFICATION_PENDING = "lc_is_notification_pending";
	public static final String TARGET_MACRO_LC_IS_LANGUAGE_SET = "lc_is_language_set";
	public static final String TARGET_MACRO_LC_IS_LANGUAGE_CHANGED = "lc_is_language_changed";
	public static final String TARGET_MACRO_LC_SAVE_USER_ID = "lc_save_user_id";
	public static final String TARGET_MACRO_LC_HAS_USER_ID = "lc_has_user_id";
	public static final String TARGET_MACRO_LC_CLEAR_USER_ID = "lc_clear_user_id";
	public static final String MACRO_TARGET_LC_REGISTER_REMOTE_NOTIFICATIONS = "lc_registerremotenotifications";
	public static final String MACRO_TARGET_LC_UNREGISTER_REMOTE_NOTIFICATIONS = "lc_unregisterremotenotifications";

	public static final String SELECTED_LANGUAGE_OBJECT = "langsettings.langselect";
	
	/**
	 * Written as the leading int of every quota file by saveSurveyQuota; loadSurveyQuota reads it
	 * and discards it. Its value is 1, taken from ACCEPTED_NO_PENDING.
	 */
	public static final Integer QUOTA_FILE_FORMAT_VERSION = ACCEPTED_NO_PENDING;
	
	/**
	 * Set by lc_flag_update_surveys when the current screen cannot reload right away. onTabChanged
	 * and lc_reload_surveys clear it before invoking the reload, so one flag causes at most one
	 * reload.
	 */
	public boolean doUpdateSurveys = false;
	
	/**
	 * Maps a survey object folder name to its folder. It is rebuilt by the uploadsavedsurvey
	 * macro, emptied by lc_clear_user_id and read by showMenuItemForOneTimeSurveyWithObjectId, so
	 * that method only sees folders listed at the last rebuild.
	 */
	public Map<String, File> surveyTakenId = new HashMap<String, File>();
	
	private RespondentSamples respondentSamples;
	private SurveyListController surveyListController;
	private TetherClickerPlugin tetherClickerPlugin;
	
	private AndroidOSDataPlugin androidOSDataPlugin;
	
	private ReactorController reactorController;
	
	/**
	 * The settled YES or NO status captured when the notification switch is pressed from a settled
	 * state; lc_is_notification_pending compares the pending value against it.
	 */
	private Integer original_notification_status;
	
	/**
	 * Created by onPrepareOptionsMenu and compared by identity in onOptionsItemSelected; a field
	 * left null never matches a selected item.
	 */
	private MenuItem compassPauseItem;
	private MenuItem compassStopItem;
	private MenuItem compassSettingsItem;
	private MenuItem compassLogoutItem;
	private MenuItem compassAboutItem;
	
	/**
	 * Set by the appOpenURL hook only for a /survey path with a numeric sid and a uid or a token.
	 * hasHandledURL stops the same URL from being acted on twice. dataClearOnStartCalled tells
	 * resetApplication that the start-up clear target already dealt with the anonymous fields.
	 */
	private Uri openWithURL = null;
	private boolean hasHandledURL = false;
	private boolean dataClearOnStartCalled = false;
	
	/**
	 * The first sid and token seen win: setAsAnonymousUser and assignAnonymousSurveyInSection fill
	 * these only while they are null, and clearAnonymousVariables resets them.
	 */
	private String uriSurveyId = null;
	private String uriToken = null;
	private boolean isAnonymous = false;
	/**
	 * Filled from query parameters named global(name); keys are added or overwritten, and nothing
	 * in this class removes them, including clearAnonymousVariables.
	 */
	HashMap<String, String> anonymousGlobalVars = new HashMap<>();
	
	/**
	 * Stays -1 when the no-argument constructor is used; the getNotificationIcon hook hands the
	 * value on unchanged.
	 */
	private int appIconResourceId = -1;
	
	public LumiCompassLibPlugin() { }
	
	public LumiCompassLibPlugin(int appIconResourceId) {
		this.appIconResourceId = appIconResourceId;
	}
	
    /**
     * Must run before any target or hook reaches the plugin, because almost every path uses
     * reactorController. respondentSamples is created before setCustomClientProperties because
     * that method reads its last-updated timestamp, and the upload handler receives the controller
     * before quotas are loaded into the same surveyHandler.
     */
    public void initPlugin(Re4ctorApplication app)
    {
    	reactorController = app.getController(); 
    	reactorController.registerUIFactory(new LumiCompassLibUIFactory(this));    	
    	reactorController.registerSectionListener(this);
    	
    	respondentSamples = new RespondentSamples(reactorController, createLCFolder());
    	app.registerPlugin(respondentSamples);
    	
    	tetherClickerPlugin = new TetherClickerPlugin();
    	app.registerPlugin(tetherClickerPlugin);
    	
    	androidOSDataPlugin = new AndroidOSDataPlugin();
    	app.registerPlugin(androidOSDataPlugin);
    	
    	setCustomClientProperties();
    	// Registers CompassSurveyObject under type code 41, so incoming content objects of that
    	// type are built as survey objects; the invokeObject hook checks for the same code to
    	// start them.
    	ContentObjectPacket.registerObjectType(41, CompassSurveyObject.class);
		
    	// Survey instance data goes into the same private folder, so clearLCFolder in
    	// resetApplication also removes it.
    	SurveyInstance.setDataDirectory(createLCFolder());
		surveyHandler.getSurveyUploadHandler().reactorController = reactorController;
    	// Restores every Quota<id> file into surveyHandler, so quotas that arrived in an earlier
    	// session apply before the server sends new ones.
    	loadSurveyQuotas();
    	
    	surveyListController = new SurveyListController();
    	app.registerPlugin(surveyListController);
    	app.registerPlugin(new GlobalVariables(reactorController, surveyHandler));
    	app.registerPlugin(new DateTimeHandler(reactorController, surveyHandler));
		app.registerPlugin(surveyHandler.getSurveyUploadHandler());

    	LumiCompassLibNotificationList.getInstance().setReactorController(reactorController);
        initLumiCompassWorker();
    }

    /**
     * KEEP leaves an existing periodic work item with the same unique name untouched, so calling
     * this on every start does not restart its schedule. Fifteen minutes is the shortest interval
     * WorkManager accepts for periodic work.
     */
    private void initLumiCompassWorker() {
		PeriodicWorkRequest compassWorkRequest =
				new PeriodicWorkRequest.Builder(LumiCompassWorker.class, 15, TimeUnit.MINUTES)
						.build();

		WorkManager
				.getInstance(Re4ctorApplication.currentApp)
				.enqueueUniquePeriodicWork("lumicompass-worker",
						ExistingPeriodicWorkPolicy.KEEP,
						compassWorkRequest);
	}

	/**
	 * Returns a three-state answer. It is true when a stored answer's EntryType is "paused", or
	 * when a survey object folder named objectId still exists; false when EntryType is
	 * "incomplete"; null when surveyTakenId has no folder for the id or no folder matches. For
	 * example, a folder whose one answer has EntryType "incomplete" yields false. The result
	 * relies on surveyTakenId having been filled by the uploadsavedsurvey macro.
	 */
	public Boolean showMenuItemForOneTimeSurveyWithObjectId(String objectId) {
		Boolean showMenuItem = null;

		File answerDir = surveyTakenId.get(objectId);

		if (answerDir != null) {
			// If there is an undone quest
			File[] answerFiles = answerDir.listFiles();
			if (answerFiles != null) {
				// More than one answer file is only logged; the loop goes on and the first file
				// whose EntryType is paused or incomplete decides the result.
				if (answerFiles.length > 1) {
					Console.println("More than one answer found for non-diary/capi survey!");
				}
				for (int j = 0; j < answerFiles.length; j++) {
					AnswerPacket answerPacket = SurveyFileStore.loadSurvey(answerFiles[j]);
					if(answerPacket != null) {
						AnswerPacket entryTypePacket = answerPacket.getAnswerPacketWithObjectId("EntryType");
						if(entryTypePacket != null) {
							String entryTypeValue = entryTypePacket.inputAnswer;
							if (entryTypeValue.equals("paused")) {
								// This normal survey has been paused, show
								return true;
							}
							if (entryTypeValue.equals("incomplete")) {
								// This normal survey is still on the save list to be uploaded, hide
								return false;
							}
                        }
					}
				}
			}
			// Reached when no answer file decides. The current folder listing is scanned again, so
			// a folder removed after surveyTakenId was built leaves the result null.
			File[] surveyObjectDirs = SurveyFileStore.listSurveyObjectFolders();

			if (surveyObjectDirs != null && surveyObjectDirs.length > 0) {
				for (File dirFile : surveyObjectDirs) {
					if (dirFile.getName() == null) {
						continue;
					}
					if (dirFile.getName().equals(objectId)) {
						showMenuItem = true;
						break;
					}
				}
			}
		}

		return showMenuItem;
	}

	/**
	 * Does nothing unless lc_flag_update_surveys left a reload pending. It resolves the tab's
	 * target object and reloads only when that object has reload-surveys set to 1; the flag is
	 * cleared first so the reload runs once.
	 */
	public void onTabChanged(String tabTarget, MenuViewController mvc) {
        Console.println("LumiCompassPlugin.onTabChanged(): " + tabTarget);
        if (doUpdateSurveys) {
	        String tabTargetId = mvc.getMenu().getTargetForItemWithId(tabTarget);
	        ContentObject menuItemTab = mvc.getSection().getObject(tabTargetId);
	        if (menuItemTab != null && menuItemTab.getPropertyInt("reload-surveys", 0) == 1) {
	        	doUpdateSurveys = false;
	            mvc.getSection().invokeTarget(RELOAD_SURVEYS_TARGET);
	        }
        }
	}
    
    /**
     * Each macro branch returns true once it has handled the target. The revalidate branch returns
     * false after rebuilding. A few branches, such as uploadsavedsurvey, dumpdata and the
     * anonymous clear and open macros, do not return and fall through to the shareid checks and
     * then to the surveyHandler.
     */
    public boolean invokeTarget(ReactorSection section, UserInterface ui, String target)
    {    	
        Console.println("LumiCompassLibPlugin.invokeTarget(): " + target + " ui = " + (ui == null ? ui : ui.getObject().objectId));
        
        // Not part of the chain below: the clicker is stopped and the same target is still matched
        // against the other macros.
        if(Script.isMacro(target, "clickerend") && tetherClickerPlugin != null){
        	tetherClickerPlugin.stopClicker();
		}
        
        if (Script.isMacro(target, TARGET_MACRO_LC_RELOAD_SURVEYS)) {
            // For lc_reload_surveys(a,b): with a reload pending, the flag is cleared and a is
            // invoked; otherwise b is invoked when it is present and not empty. With no flag and
            // no b, nothing is invoked but the target still counts as handled.
            String param1 = Script.getFirstParameter(target);
            String param2 = Script.getSecondParameter(target);
            if (doUpdateSurveys) {
            	doUpdateSurveys = false;
            	section.invokeTarget(param1);
			}
			else if(param2 != null && !"".equals(param2)){
				section.invokeTarget(param2);
			}
        	return true;
        } else if (Script.isMacro(target, "revalidate")) {
        	recreateNoteListUI(ui);
        	return false;
        } else if (Script.isMacro(target, TARGET_MACRO_LC_FLAG_UPDATE_SURVEYS)) {
        	// Reloads at once when the current UI has reload-surveys set to 1, is the notification
        	// center or notification view, or is a menu whose current child has reload-surveys set
        	// to 1. In those cases the flag is cleared again; otherwise it stays set for
        	// onTabChanged or lc_reload_surveys.
        	doUpdateSurveys = true;
            UserInterface activeUI = section.getCurrentUI();
            if (activeUI != null &&
                    (activeUI.getObject().getPropertyInt("reload-surveys", 0) == 1 ||
	            	activeUI.getObject().getObjectId().equals("notification_center") ||
	            	activeUI.getObject().getObjectId().equals("notification_view"))) {
            	doUpdateSurveys = false;
            	section.invokeTarget(RELOAD_SURVEYS_TARGET);
            } else if (activeUI instanceof MenuViewController) {
                MenuViewController mvc = (MenuViewController) activeUI;
                if (mvc.currentController != null && mvc.currentController.getObject() != null &&
                		mvc.currentController.getObject().getPropertyInt("reload-surveys", 0) == 1) {
                	doUpdateSurveys = false;
                    section.invokeTarget(RELOAD_SURVEYS_TARGET);
                }
            }
        	return true;
        } else if (Script.isMacro(target, TARGET_MACRO_LC_SAVE_USER_ID)) {
        	// Takes three parameters: the text box id, the name of the property holding the user
        	// id, and the name of the property holding the respondent state JSON. The extra user
        	// data always comes from the fixed property user_data_property, and a parse failure
        	// leaves userData null.
        	String userIdTextBoxId = Script.getFirstParameter(target);
        	String userIdProperty = Script.getSecondParameter(target);
        	String respondentStateProperty = Script.getThirdParameter(target);
        	Console.println("user_id_textbox " + userIdTextBoxId);
        	Console.println("user_id_property " + userIdProperty);
        	Console.println("respondent_state_property " + respondentStateProperty);
        	
        	ContentObject userIdObject = section.getObject(userIdTextBoxId);
        	String userId = null;
        	JSONObject userData = null;
        	String respondentState = null;
        	if (userIdObject instanceof TextBox) {
        		TextBox userIdTextBox = (TextBox) userIdObject;
        		userId = userIdTextBox.getProperty(userIdProperty);
        		String userDataString = userIdTextBox.getProperty("user_data_property");
        		try {
        			userData = new JSONObject(userDataString);
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        		respondentState = userIdTextBox.getProperty(respondentStateProperty);
        	}
        	// The respondent id is set even when it is null, which clears any earlier in-memory id
        	// before getUserId next reads it.
        	SurveyInstance.setRespondentId(userId);
        	// With no respondent state property, an empty JSON object is stored, so the handler
        	// never keeps the state of an earlier user.
        	if (respondentState == null) {
        		respondentState = new JSONObject().toString();
        	}
        	
        	// A session_state JSON, when present, is applied and saved at once; a parse failure is
        	// logged and the login continues without it.
        	String sessionState = userIdObject.getProperty("session_state");
        	if (sessionState != null) {
        		try {
        			JSONObject sessionStateJson = new JSONObject(sessionState);
        			surveyHandler.setSessionState(sessionStateJson);
        			surveyHandler.saveSessionState();
        			Console.println("Set Session State: " + sessionState);
        		} catch (Exception e) {
        			Console.println("Could not set session state", e);
        		}
        	}
        	surveyHandler.setRespondentStateJSON(respondentState);
        	
        	Console.println("store user_id " + userId);
        	// The id file and respondent data are written only for a non-null id; respondent data
        	// also needs the user data JSON to have parsed.
        	if (userId != null) {
        		saveUserId(userId);
        		if (userData != null) {
        			respondentSamples.saveRespondentData(userData);
        		}
        	}
        	// Runs after the id is saved so the respondent_id client property and the sysprop
        	// packet carry the new id.
        	setCustomClientProperties();
        	
        	// The enable-share-device-id style sets sharing to "1" only when no value is stored
        	// yet, so an earlier choice of "0" is kept.
        	if (reactorController.getCurrentSection().getStyleFlag("enable-share-device-id", "", false)
        			&& Re4ctorApplication.currentApp.getStorageManager().getPersistentProperty("shared-device-id") == null) {
        		Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty("shared-device-id", "1");
        	}
        	
        	HashMap<String, Object> map = new HashMap<String, Object>();
        	map.put("user_data", userData);
        	// The notification list recomputes its storage period and re-validates its entries for
        	// the new user before the compassSurveyUserLoggedIn hook receives the user data map.
        	LumiCompassLibNotificationList.getInstance().storeStoragePeriod();
        	LumiCompassLibNotificationList.getInstance().validateCurrentNotifications();
        	reactorController.getHookManager().throwHook("compassSurveyUserLoggedIn", map);
        	return true;
        } else if (Script.isMacro(target, TARGET_MACRO_LC_HAS_USER_ID)) {
        	// With no stored user but an opened URL, the start-up clear target runs first and
        	// dataClearOnStartCalled is set so resetApplication later skips
        	// clearAnonymousVariables. If the URL has both token and sid, the user becomes
        	// anonymous and the has-user-id target is loaded through __ct(__load,...) instead of
        	// being invoked directly.
        	String targetHasUserId = Script.getFirstParameter(target);
        	String targetNoUserId = Script.getSecondParameter(target);
        	String userId = getUserId();
        	if (userId == null && openWithURL != null) {
        		String token = openWithURL.getQueryParameter("token");
        		String surveyId = openWithURL.getQueryParameter("sid");
        		dataClearOnStartCalled = true;
        		section.invokeTarget("anonymous_data_clear_onstart");
        		if (token != null && surveyId != null) {
        			setAsAnonymousUser(token, surveyId);
        			hasHandledURL = true;
        			section.invokeTarget("__ct(__load," + targetHasUserId + ")");
        			return true;
        		}
        	}
        	SurveyInstance.setRespondentId(userId);
        	if (userId == null) {
        		section.invokeTarget(targetNoUserId);
        	} else {
        		// A logged-in user who opened a survey URL gets the survey assigned before the
        		// has-user-id target runs.
        		assignAnonymousSurveyInSection(section, userId);
        		section.invokeTarget(targetHasUserId);
        	}
        	return true;
        } else if (Script.isMacro(target, TARGET_MACRO_LC_CLEAR_USER_ID)) {
        	// Clears the in-memory id, the id file, the survey folder map and the respondent_id
        	// client property; consent files and quotas stay.
        	SurveyInstance.setRespondentId(null);
        	removeUserId();
        	surveyTakenId.clear();
        	clearCustomClientProperties();
        	return true;
        } else if (Script.isMacro(target, "lc_resetapp")) {
        	resetApplication();
        	return true;
        } else if (Script.isMacro(target, TARGET_MACRO_LC_NOTIFICATION_ACCEPTED_SWITCH)) {
        	// Toggles between pending states: YES becomes NO_PENDING, NO becomes YES_PENDING, and
        	// a pending value flips direction. The settled value is recorded only when pressed
        	// from YES or NO. Example: from YES, two presses give NO_PENDING and then YES_PENDING,
        	// while the recorded value stays YES.
        	Integer status = getData(NOTIFICATION_ACCEPTED_NAME);
        	if (status == ACCEPTED_YES || status == ACCEPTED_NO) {
        		original_notification_status = new Integer(status.intValue());
        	}
        	if (status == ACCEPTED_YES) {
        		status = ACCEPTED_NO_PENDING;
        	} else if (status == ACCEPTED_NO) {
        		status = ACCEPTED_YES_PENDING;
        	} else if (status == ACCEPTED_YES_PENDING) {
        		status = ACCEPTED_NO_PENDING;
        	} else if (status == ACCEPTED_NO_PENDING) {
        		status = ACCEPTED_YES_PENDING;
        	}
        	// A missing file matches no branch, so the first press stores YES_PENDING without
        	// recording a settled value.
        	saveData(status == null ? ACCEPTED_YES_PENDING : status, NOTIFICATION_ACCEPTED_NAME);
        	section.invokeTarget("__revalidate", ui);
        	return true;
        } else if (Script.isMacro(target, TARGET_MACRO_LC_CHECKBOX_PROPERTY)) {
        	// Toggles a persistent property by removing it and writing the opposite. A missing
        	// property becomes "1", except that wifi-only becomes "0" when the app configuration
        	// enables wifi-only. An existing "1" becomes "0", and anything else becomes "1".
        	String propertyName = Script.getFirstParameter(target);
        	StorageManager storageManager = Re4ctorApplication.currentApp.getStorageManager();
        	PropertyPacket oldProperty = storageManager.removePersistentProperty(propertyName);
        	if (oldProperty == null) {
        		if (propertyName.equals("wifi-only")) {
        			if (Re4ctorApplication.currentApp.getRe4ctorConfig().wifiOnlyEnabled) {
        				storageManager.setPersistentProperty(propertyName, "0");
        			} else {
        				// Turning wifi-only on while not connected to wifi disconnects first, then
        				// stores "1".
        				if (!section.getReactorController().isConnectedToWifi()) {
        					section.invokeTarget("__disconnect");
        				}
        				storageManager.setPersistentProperty(propertyName, "1");
        			}
        		} else {
        			storageManager.setPersistentProperty(propertyName, "1");
        		}
        	} else if (propertyName.equals("wifi-only")) {
        		if ("1".equals(oldProperty.propertyValue)) {
        			storageManager.setPersistentProperty(propertyName, "0");
        		} else {
        			if (!section.getReactorController().isConnectedToWifi()) {
        				section.invokeTarget("__disconnect");
        			}
        			storageManager.setPersistentProperty(propertyName, "1");
        		}
        	} else if (propertyName.equals("shared-device-id")) {
        		// Turning sharing off only shows the shareid_disable_txt prompt; the property
        		// stays removed until shareid_activate or shareid_deactivate writes a value.
        		if ("1".equals(oldProperty.propertyValue)) {
        			// Ask before turning device id sharing off
        			section.invokeTarget("shareid_disable_txt");
        		} else {
        			storageManager.setPersistentProperty(propertyName, "1");
        		}
        	} else if ("1".equals(oldProperty.propertyValue)) {
        		storageManager.setPersistentProperty(propertyName, "0");
        	} else {
        		storageManager.setPersistentProperty(propertyName, "1");
        	}
        	
        	// The hook receives the value read back after the toggle, which is null while the
        	// shared-device-id prompt is pending.
        	HashMap<String, Object> map = new HashMap<String, Object>();
        	map.put("setting_name", propertyName);
        	map.put("setting_value", storageManager.getPersistentProperty(propertyName));
        	reactorController.getHookManager().throwHook("compassSurveysSettingChanged", map);
        	return true;
        } else if (Script.isMacro(target, TARGET_MACRO_LC_GPS_ACCEPTED_SWITCH)) {
        	// Never writes a pending value: YES or YES_PENDING becomes NO, and anything else,
        	// including a missing file, becomes YES.
        	Integer status = getData(GPS_ACCEPTED_NAME);
        	saveData(status == ACCEPTED_YES || status == ACCEPTED_YES_PENDING ? ACCEPTED_NO : ACCEPTED_YES, GPS_ACCEPTED_NAME);
        	section.invokeTarget("__revalidate", ui);
        	HashMap<String, Object> map = new HashMap<String, Object>();
        	reactorController.getHookManager().throwHook("compassGpsSettingChanged", map);
        	return true;
        } else if (Script.isMacro(target, TARGET_MACRO_LC_GPS_ACCEPTED)) {
        	// "1", "true" or "yes" (the last two ignoring case) store YES; any other value,
        	// including a missing parameter, stores NO.
        	String accepted = Script.getFirstParameter(target);
        	removeData(GPS_ACCEPTED_NAME);
        	if ("1".equals(accepted) || "true".equalsIgnoreCase(accepted) || "yes".equalsIgnoreCase(accepted)) {
        		saveData(ACCEPTED_YES, GPS_ACCEPTED_NAME);
        	} else {
        		saveData(ACCEPTED_NO, GPS_ACCEPTED_NAME);
        	}
        	HashMap<String, Object> map = new HashMap<String, Object>();
        	reactorController.getHookManager().throwHook("compassGpsSettingChanged", map);
        	return true;
        } else if (Script.isMacro(target, TARGET_MACRO_LC_HAS_GPS_ACCEPTED)) {
        	// Invokes its first parameter without checking the stored GPS status.
        	section.invokeTarget(Script.getFirstParameter(target));
        	return true;
        } else if (Script.isMacro(target, TARGET_MACRO_LC_GPS_ACCEPTED_DELETE)) {
        	removeData(GPS_ACCEPTED_NAME);
        	return true;
        } else if (Script.isMacro(target, TARGET_MACRO_LC_HAS_NOTIFICATION_ACCEPTED)) {
        	// Chooses among three targets: unknown when the file is missing, unreadable or holds a
        	// value outside the known states, and otherwise accepted or not accepted with pending
        	// states counted by their new direction.
        	String targetAccepted = Script.getFirstParameter(target);
        	String targetNotAccepted = Script.getSecondParameter(target);
        	String targetUnknown = Script.getThirdParameter(target);
        	Boolean accepted = getDataAsBoolean(NOTIFICATION_ACCEPTED_NAME);
        	if (accepted == null) {
        		section.invokeTarget(targetUnknown);
        	} else if (accepted) {
        		section.invokeTarget(targetAccepted);
        	} else {
        		section.invokeTarget(targetNotAccepted);
        	}
        	return true;
        } else if (Script.isMacro(target, "uploadsavedsurvey")) {
        	// Rebuilds surveyTakenId from the current survey object folders. There is no return
        	// here, so the same target also reaches the surveyHandler.
        	File[] surveyObjectDirs = SurveyFileStore.listSurveyObjectFolders();
        	surveyTakenId.clear();
        	if (surveyObjectDirs != null) {
        		for (File dirFile : surveyObjectDirs) {
        			if (dirFile.getName() != null) {
        				surveyTakenId.put(dirFile.getName(), dirFile);
        			}
        		}
        	}
        } else if (Script.isMacro(target, MACRO_TARGET_LC_REGISTER_REMOTE_NOTIFICATIONS)) {
        	// Registering or unregistering writes a settled YES or NO, replacing any pending
        	// value.
        	section.invokeTarget("__enableremotenotifications");
        	saveData(ACCEPTED_YES, NOTIFICATION_ACCEPTED_NAME);
        	return true;
        } else if (Script.isMacro(target, MACRO_TARGET_LC_UNREGISTER_REMOTE_NOTIFICATIONS)) {
        	section.invokeTarget("__disableremotenotifications");
        	saveData(ACCEPTED_NO, NOTIFICATION_ACCEPTED_NAME);
        	return true;
        } else if (Script.isMacro(target, "dumpdata")) {
        	Console.println("isNotifiAccepted " + getDataAsBoolean(NOTIFICATION_ACCEPTED_NAME));
        	Console.println("isGpsAccepted " + getDataAsBoolean(GPS_ACCEPTED_NAME));
        } else if (Script.isMacro(target, TARGET_MACRO_LC_IS_NOTIFICATION_PENDING)) {
        	// Settles a pending notification choice. NO_PENDING stays pending and invokes the
        	// no-pending target only when the recorded value is not NO; otherwise it is saved as
        	// NO. YES_PENDING is handled the same way with YES. Example: recorded YES and file
        	// NO_PENDING invokes the no-pending target and leaves the file unchanged; recorded
        	// null and file NO_PENDING saves NO and invokes the not-pending target.
        	String targetYesPending = Script.getFirstParameter(target);
        	String targetNoPending = Script.getSecondParameter(target);
        	String targetNotPending = Script.getThirdParameter(target);
        	Integer status = getData(NOTIFICATION_ACCEPTED_NAME);
        	if (status == ACCEPTED_NO_PENDING) {
        		if (original_notification_status != null
        				&& original_notification_status.intValue() != ACCEPTED_NO.intValue()) {
        			section.invokeTarget(targetNoPending);
        			return true;
        		}
        		saveData(ACCEPTED_NO, NOTIFICATION_ACCEPTED_NAME);
        	} else if (status == ACCEPTED_YES_PENDING) {
        		if (original_notification_status != null
        				&& original_notification_status.intValue() != ACCEPTED_YES.intValue()) {
        			section.invokeTarget(targetYesPending);
        			return true;
        		}
        		saveData(ACCEPTED_YES, NOTIFICATION_ACCEPTED_NAME);
        	}
        	section.invokeTarget(targetNotPending);
        	return true;
        } else if (Script.isMacro(target, TARGET_MACRO_LC_IS_LANGUAGE_CHANGED)) {
        	// Reports a language change at most once, because the flag is cleared before the
        	// changed target runs.
        	String targetChanged = Script.getFirstParameter(target);
        	String targetNotChanged = Script.getSecondParameter(target);
        	if (languageChanged) {
        		languageChanged = false;
        		section.invokeTarget(targetChanged);
        	} else {
        		section.invokeTarget(targetNotChanged);
        	}
        	return true;
        } else if (Script.isMacro(target, TARGET_MACRO_LC_IS_LANGUAGE_SET)) {
        	// A missing langsettings.langselect object or an initialSelection below zero counts as
        	// not set.
        	String targetSet = Script.getFirstParameter(target);
        	String targetNotSet = Script.getSecondParameter(target);
        	if (getLanguageData(section) < 0) {
        		section.invokeTarget(targetNotSet);
        	} else {
        		section.invokeTarget(targetSet);
        	}
        	return true;
        } else if (Script.isMacro(target, TARGET_MACRO_LC_SAVEFORM)) {
        	// Scans the form answers for one whose id, from its last dot onwards, contains
        	// langselect and which has exactly one selection; for example, answer id
        	// langsettings.langselect gives .langselect. The selected value is stored as the new
        	// initial selection and also used as the item id whose lang property is sent. The
        	// server receives that language code instead of the index.
        	if (ui instanceof FormViewController) {
        		ReactorPacket[] answerPackets = ((FormViewController) ui).getAnswerPacket().ansPackets;
        		for (int i = 0; i < answerPackets.length; i++) {
        			AnswerPacket answerPacket = (AnswerPacket) answerPackets[i];
        			int[] selectedAnswers = answerPacket.getSelectedAnswers();
        			if (selectedAnswers != null && selectedAnswers.length == 1
        					&& answerPacket.answerId.substring(answerPacket.answerId.lastIndexOf(".")).indexOf("langselect") >= 0) {
        				int previousLanguage = getLanguageData(section);
        				int selectedLanguage = selectedAnswers[0];
        				languageChanged = previousLanguage >= 0 && previousLanguage != selectedLanguage;
        				saveLanguageData(section, selectedLanguage);
        				String languageCode = getLanguageCodeFromChoiceInput(section, selectedAnswers[0]);
        				Console.println("Setting language to " + selectedLanguage + " +sending packet");
        				AnswerPacket languagePacket = new AnswerPacket(answerPacket.answerSection, answerPacket.answerId, languageCode);
        				section.getReactorController().sendPacket(languagePacket);
        			}
        		}
        	}
        	return true;
        } else if (Script.isMacro(target, TARGET_MACRO_ACTIVATE_REMINDERS)) {
        	// Reminder scheduling and cancelling are left to the reminder manager, keyed by the
        	// first parameter.
        	LumiCompassReminderManager.activateReminders(Script.getFirstParameter(target), section, surveyHandler);
        	return true;
        } else if (Script.isMacro(target, TARGET_MACRO_DEACTIVATE_REMINDERS)) {
        	LumiCompassReminderManager.deactivateReminders(Script.getFirstParameter(target), section);
        	return true;
        } else if (Script.isMacro(target, TARGET_MACRO_LC_UPDATE_QUOTAS)) {
        	// With a survey id, asks the server for that quota through __getupdatedquota; the
        	// reply arrives as a compassquota binary packet in handleHook. Without an id, the
        	// survey list controller refreshes all quotas.
        	String surveyId = Script.getFirstParameter(target);
        	if (surveyId != null) {
        		section.invokeTarget("__msg(__getupdatedquota(" + surveyId + "))");
        	} else {
        		surveyListController.updateSurveyQuotas();
        	}
        	return true;
        } else if (Script.isMacro(target, TARGET_MACRO_UPLOAD_RESPONDENT_STATE)) {
        	// The state JSON is written with writeUTF, which puts a two-byte length in front and
        	// throws for text longer than 65535 encoded bytes; the exception is caught and only
        	// logged.
        	JSONObject respondentState = surveyHandler.getRespondentState().getRespondentStateJSON();
        	ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        	DataOutputStream dataStream = new DataOutputStream(byteStream);
        	try {
        		dataStream.writeUTF(respondentState.toString());
        		section.sendPacket(new BinaryPacket("respondent_state_packet", byteStream.toByteArray()));
        	} catch (IOException e) {
        		Console.println("Could not send remote notification token", e);
        	}
        	return true;
        } else if (Script.isMacro(target, TARGET_MACRO_SET_UPLOAD_END_TARGET)) {
        	// The upload handler invokes these targets when an upload ends or fails.
        	String uploadEndTarget = Script.getFirstParameter(target);
			String uploadFailTarget = Script.getSecondParameter(target);
			surveyHandler.getSurveyUploadHandler().setUploadEndAndFailTarget(uploadEndTarget, uploadFailTarget);
			return true;
		} else if(Script.isMacro(target, TARGET_MACRO_LC_OPEN_URL)) {
		    doOpenURLInSection(section);
			return true;
		} else if(Script.isMacro(target, TARGET_MACRO_LC_CANCEL_OPEN_URL)) {
			openWithURL = null;
			hasHandledURL = false;
			return true;
        } else if(Script.isMacro(target, TARGET_MACRO_OPEN_DEMO_SURVEY)) {
            // Opens the first list entry that has an id, is not downloading and is of type demo:
            // it is opened when survey_loaded is 1, otherwise survey_not_loaded is invoked; either
            // way the search stops. With no such entry, the optional first parameter is invoked as
            // a failure target.
            JSONObject listDic = surveyListController.getSurveyList();
            JSONArray surveyArray = listDic.optJSONArray("surveys");
            if (surveyArray != null) {
                for (int i = 0; i < surveyArray.length(); i++) {
                    try {
                        JSONObject surveyDic = (JSONObject) surveyArray.get(i);
                        if (surveyDic.has("id") && !surveyDic.optBoolean("is_downloading") && surveyDic.optString("type").equals("demo")) {
                            if (surveyDic.optInt("survey_loaded", -1) == 1) {
                                section.invokeTarget("__lc_open_survey(" + surveyDic.optString("id") + ")");
                                return true;

                            } else {
                                // Survey isn't loaded yet
                                section.invokeTarget("survey_not_loaded");
                                return true;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            String onfailureTarget = Script.getFirstParameter(target);
            if (onfailureTarget == null || onfailureTarget.length() == 0)
                return true;

            section.invokeTarget(onfailureTarget);
            return true;
        } else if (Script.isMacro(target, "lc_menu_item_selected")) {
			// By default the active question's main answer is the raw first parameter. When that
			// parameter names a MenuItem object, the answer becomes menuId.itemId.stateId, with
			// the state taken from the current answer or defaulting to "1"; for example menu m2
			// and item 5 with no state give m2.5.1. The survey start time is reset here, and the
			// per-entry random seed reads it.
			SurveyInstance surveyInstance = surveyHandler.getSurveyInstance();
        	String questionId = surveyInstance.getActiveQuestion().getMainAnswerId();
			AnswerPacket answer = new AnswerPacket("", questionId, Script.getFirstParameter(target));

			String menuItemObjectId = Script.getFirstParameter(target);
			String menuId = Script.getSecondParameter(target);
			
			ContentObject menuItem = reactorController.getCurrentSection().getObject(menuItemObjectId);

			if(menuItem instanceof com.dorvovik.content.MenuItem){
				String itemId = menuItem.getProperty("ls-item-id");
				String stateId = surveyInstance.getMenuStateFromAnswer(menuId, itemId, false);
				if (stateId == null || stateId.equals(""))
					stateId = "1";
		
				answer = new AnswerPacket("", questionId, menuId + "." + itemId + "." + stateId);
			}
			
			surveyInstance.setActiveQuestionMainAnswer(answer);
			surveyInstance.surveyStartTime = System.currentTimeMillis();
			
			return true;

		} else if (Script.isMacro(target, TARGET_MACRO_IS_ANONYMOUS)) {
            // Selects the first target for an anonymous URL user and the second otherwise.
            String targetLogin = Script.getFirstParameter(target);
            String targetNotLogin = Script.getSecondParameter(target);
            if (isAnonymous) {
                section.invokeTarget(targetLogin);
            } else {
                section.invokeTarget(targetNotLogin);
            }
            return true;
        } else if (Script.isMacro(target, TARGET_MACRO_CLEAR_ANONYMOUS_DATA)) {
            // Sends an empty token sysprop and removes the token client property. There is no
            // return, so the target also reaches the surveyHandler.
            clearAnonymousVariables();
            PropertyPacket tokenPacket = new PropertyPacket("sysprop ls-survey-token", "");
            tokenPacket.setImportant(true);
            ReactorController.reactorController.sendPacket(tokenPacket);
            Re4ctorApplication.currentApp.removeClientInfoProperty("ls-survey-token");
        } else if (Script.isMacro(target, TARGET_MACRO_OPEN_ANONYMOUS_SURVEY) && uriSurveyId != null) {
            // Matches only when a URL survey id is known; otherwise the macro falls through to the
            // surveyHandler.
            section.invokeTarget("__lc_open_survey(" + uriSurveyId + ")");
        }
		
		// Checked for every target outside the chain above; these set the sharing property
		// directly, for example after the shareid_disable_txt prompt.
		if (Script.isMacro(target, "shareid_deactivate")) {
			Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty("shared-device-id", "0");
		}

		if (Script.isMacro(target, "shareid_activate")) {
			Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty("shared-device-id", "1");
		}
		
        // Also invoked by the networkFailure and compassAnswerUploadCompleted hooks. Offline with
        // saved surveys shows the reminder text box; in every other case the reminder notification
        // with the same id is cancelled.
        if (Script.isMacro(target, TARGET_MACRO_CHECK_SAVED_SURVEYS)) {
            //If we have saved surveys to upload while offline, remind user to upload them.
            if(!reactorController.isConnectedOrConnecting() && getSurveyHandler().getSurveyUploadHandler().hasSavedSurveysToUpload()){
                section.invokeTarget(LumiCompassLibPlugin.TEXT_BOX_UPLOAD_REMINDER);
            } else {
                LocalNotificationManager.getInstance().cancelLocalNotificationWithId(LumiCompassLibPlugin.TEXT_BOX_UPLOAD_REMINDER);
            }
        }

		// Every target that reaches this point, including those from branches without their own
		// return, is finally handled by the surveyHandler, and its result becomes the result here.
		return surveyHandler.invokeTarget(section, ui, target);
    }

    public void doOpenURLInSection(ReactorSection section) {
        // Acts only on an unhandled URL and never while the user is anonymous. With an empty UI
        // stack it returns without marking the URL handled, so lc_open_url can try again later.
        // Without a stored user, a token and sid make the user anonymous and open survey_list;
        // otherwise the not-logged-in target runs.
        if (openWithURL != null && !hasHandledURL && !isAnonymous) {
            if (section.getReactorController().uiController.getStackSize() == 0)
                return;
            String respondentID = getUserId();
            if (respondentID == null || respondentID.length() == 0) {
                String token = openWithURL.getQueryParameter("token");
                String surveyId = openWithURL.getQueryParameter("sid");
                if (token != null && surveyId != null) {
                    setAsAnonymousUser(token, surveyId);
                    section.invokeTarget("survey_list");
                } else {
                    section.invokeTarget("lc_open_url_not_logged_in");
                }
                hasHandledURL = true;
                return;
            }
            String respondentIDFromURL = openWithURL.getQueryParameter("uid");
            // A uid in the URL only checks identity: a mismatch, ignoring case, invokes the
            // wrong-respondent target, and a match marks the URL handled with nothing else done.
            if (respondentIDFromURL != null) {
                if (!respondentIDFromURL.equalsIgnoreCase(respondentID)) {
                    section.invokeTarget("lc_open_url_wrong_respondent");
                }
                hasHandledURL = true;
                return;
            }
            // With no uid, the survey is assigned to the logged-in user and the survey list is
            // flagged for reload through the plugin's own macro, invoked with the "__" prefix.
            assignAnonymousSurveyInSection(section, respondentID);
            section.invokeTarget("__" + LumiCompassLibPlugin.TARGET_MACRO_LC_FLAG_UPDATE_SURVEYS);
        }
    }

	private void resetApplication() {
		
		// Wipes survey stores, resource caches, the ticket, respondent and session state, survey
		// instances, notifications, the survey list and the private folder. It then throws
		// compassResetApplication, clears resources, removes the sharing property and finally logs
		// out of the server. The anonymous fields are kept only when the start-up clear target
		// already handled them, and that marker is reset on every call.
		SurveyFileStore.clearSurveyStore();
        ResourceFileStore.clearFileCache("__ls");
        ResourceFileStore.clearFileCache("__lc");
        ResourceFileStore.clearFileCache("__globalres");
		ReactorController.reactorController.clearTicket();
        clearCustomClientProperties();
        surveyHandler.getRespondentState().setJSON(new JSONObject());
        surveyHandler.getRespondentState().saveRespondentState();
        surveyHandler.resetSurveyInstances();
		LumiCompassLibNotificationList.getInstance().deleteNotificationListData();
        LocalNotificationManager.getInstance().cancelAllLocalNotifications();
        surveyListController.clearSurveyList();

		// Deletes the files written by saveUserId, saveData and saveSurveyQuota, because all of
		// them live in this folder.
		clearLCFolder();
        
        surveyHandler.setSessionState(new JSONObject());
        Re4ctorApplication.currentApp.setClientInfoProperty(CLIENT_PROPERTY_SESSION_ID, "");
        
        HashMap<String,Object> map = new HashMap<String,Object>();
		reactorController.getHookManager().throwHook("compassResetApplication", map);

        reactorController.clearResources();

		StorageManager storageManager = Re4ctorApplication.currentApp.getStorageManager();
		if(storageManager != null){
			storageManager.removePersistentProperty("shared-device-id");
		}

		//This should only be called if there was no call to handle a URIs client properties
        if (!dataClearOnStartCalled) {
            clearAnonymousVariables();
        }
        dataClearOnStartCalled = false;
        reactorController.dynamicServerLogout();
	}

	public static File createLCFolder() {
		// getDir with MODE_PRIVATE gives the app-private directory. If that call throws, a
		// relative File named after the project is returned instead, so callers always get a
		// non-null File.
		try {
			File lcDir = Re4ctorApplication.currentApp.getDir(PROJECT_NAME, Context.MODE_PRIVATE);
			if (!lcDir.exists()) {
				lcDir.mkdirs();
			}
			return lcDir;
		} catch (Exception e) {}
		return new File(PROJECT_NAME);
	}

	public static void clearLCFolder() {
		// The folder is created again right after deletion, so later writes that rely on it still
		// find a directory.
		SurveyFileStore.deleteRecursive(LumiCompassLibPlugin.createLCFolder());
		LumiCompassLibPlugin.createLCFolder();
	}
	
	private void saveUserId(String userId) {
		// The id is wrapped as {"userId": id} and written as one serialized String object;
		// getUserId reads it back with readObject. Failures are printed and not reported to the
		// caller.
		JSONObject userDataJsonObj = new JSONObject();
		try {
			userDataJsonObj.put("userId", userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			File lcDir = createLCFolder();
			File userFile = new File(lcDir, USER_ID_NAME);
			ObjectOutputStream obOutStream = new ObjectOutputStream(new FileOutputStream(userFile));

			obOutStream.writeObject(userDataJsonObj.toString());
			obOutStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static String getUserId() {
        // The in-memory respondent id takes priority over the file. The file may use the key
        // userId or respondent_id. The result is null when the file is missing, unreadable or has
        // neither key.
        if (SurveyInstance.getRespondentId() != null)
            return SurveyInstance.getRespondentId();

        String userId = null;

		try {
			File lcDir = createLCFolder();
			File userFile = new File(lcDir, USER_ID_NAME);

			if (!userFile.exists()) {
				Console.println("File " + USER_ID_NAME + " does not exist");
				return null;
			}

			ObjectInputStream obInputStream = new ObjectInputStream(new FileInputStream(userFile));

			JSONObject userDataJsonObj = new JSONObject((String) obInputStream.readObject());
			obInputStream.close();

			if (userDataJsonObj.has("userId")) {
                userId = userDataJsonObj.getString("userId");
            } else if (userDataJsonObj.has("respondent_id")) {
                userId = userDataJsonObj.getString("respondent_id");
            }
        } catch (Exception e) {
			e.printStackTrace();
		}
		
		return userId;
	}

	private void removeUserId() {
		// A missing file is not an error; nothing is written afterwards.
		try {
			File lcDir = createLCFolder();
			File userFile = new File(lcDir, USER_ID_NAME);
			if(userFile.exists())
				userFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	public static void saveData(int accepted, String notificationFilename) {
		// The int is autoboxed and serialized as an Integer, which getData and getDataAsBoolean
		// cast back. The same method stores both GPS and notification consent, despite the
		// parameter name.
		try {
			File lcDir = createLCFolder();
			File userFile = new File(lcDir, notificationFilename);
			ObjectOutputStream obOutStream = new ObjectOutputStream(new FileOutputStream(userFile));

			obOutStream.writeObject(accepted);
			obOutStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Boolean getDataAsBoolean(String filename) {
		// Returns null for a missing file, a failed read or a stored value outside 0 to 3; for
		// example a stored 3 (YES_PENDING) gives true, and 1 (NO_PENDING) gives false.
		int dataStatus = 0;
		
		try {
			File lcDir = createLCFolder();
			File userFile = new File(lcDir, filename);
		
			if(!userFile.exists()) {
				Console.println("File " + filename + " does not exist");
				return null;
			}
			
			ObjectInputStream obInputStream = new ObjectInputStream(new FileInputStream(userFile));
			
			dataStatus = (Integer) obInputStream.readObject();
			obInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		if(dataStatus == ACCEPTED_NO || dataStatus == ACCEPTED_NO_PENDING) {
			return false;
		} else if(dataStatus == ACCEPTED_YES || dataStatus == ACCEPTED_YES_PENDING) {
			return true;
		} 		
		
		return null;
	}

	public static void saveLanguageData(ReactorSection section, int index){
		// The index lives only on the in-memory ChoiceInput as its initial selection; nothing is
		// written to disk, and a missing object makes this a no-op.
		if(section.getObject(SELECTED_LANGUAGE_OBJECT) != null)
			((ChoiceInput) section.getObject(SELECTED_LANGUAGE_OBJECT)).initialSelection = index;
	}

	public static int getLanguageData(ReactorSection section){
		// Returns -1 when the language object is absent, which callers treat as no language
		// chosen.
		if(section.getObject(SELECTED_LANGUAGE_OBJECT) != null){
			return ((ChoiceInput) section.getObject(SELECTED_LANGUAGE_OBJECT)).initialSelection;
		}
		else{
			return -1;
		}
	}

	public static String getLanguageCodeFromChoiceInput(ReactorSection section, int item)
	{
		ContentObject obj = section.getObject(SELECTED_LANGUAGE_OBJECT);
		if(obj != null && obj instanceof ChoiceInput)
		{
			ChoiceInput ci = (ChoiceInput)obj;
			int index = ci.indexOfItemWithId(item);
			System.out.println("index of item with id " + item + " = " + index);
			if(index >= 0 && index < ci.getItems().length) {
				System.out.println("Getting lang property from " + ci.getItems()[index].itemLabel + ": " + ci.getItems()[index].getProperty("lang"));
				return ci.getItems()[index].getProperty("lang");
			}
		}
		return null;
	}
	
	public static Integer getData(String filename) {
		// Returns null for a missing file or any read or cast failure, so callers must handle null
		// next to the four ACCEPTED values.
		Integer dataStatus = new Integer(0);
		
		try {
			File lcDir = createLCFolder();
			File userFile = new File(lcDir, filename);
		
			if(!userFile.exists()) {
				Console.println("File " + filename + " does not exist");
				return null;
			}
			
			ObjectInputStream obInputStream = new ObjectInputStream(new FileInputStream(userFile));
			
			dataStatus = (Integer) obInputStream.readObject();
			obInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		// Re-boxed so callers get the cached instances the ACCEPTED_* constants are compared with
		return dataStatus.intValue();
	}

	public static void removeData(String filename) {
		// Deleting a missing file is skipped; errors are printed only.
		try {
			File lcDir = createLCFolder();
			File dataFile = new File(lcDir, filename);
			if(dataFile.exists())
				dataFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveSurveyQuota(JSONObject quota) {
		// Writes a file named Quota plus survey_id, for example Quota123, holding the version int
		// followed by the JSON written with writeUTF. A quota without survey_id throws inside the
		// try, and nothing is written.
		try {
			File lcFolder = createLCFolder();
			String suveyId = quota.getString("survey_id");
			
			File surveyQuotaFile = new File(lcFolder, "Quota" + suveyId);
			DataOutputStream dataOutStream = new DataOutputStream(new FileOutputStream(surveyQuotaFile));
	
			dataOutStream.writeInt(QUOTA_FILE_FORMAT_VERSION);
			dataOutStream.writeUTF(quota.toString());
			dataOutStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public static void removeSurveyQuotas() {
	    File directory = createLCFolder();
	    class QuotaFilter implements FilenameFilter {
	    	public boolean accept(File dir, String name) {
	            // Matches only Quota followed by digits: Quota123 is deleted and QuotaX is kept.
	            // The 5 is the length of Quota.
	            return name.startsWith("Quota") && name.substring(5).matches("[0-9]+");
	        }
	    }
	    FilenameFilter quotaFilter = new QuotaFilter();
	    String[] files = directory.list(quotaFilter);
	    if (files != null) {
	        for (String fileName : files) {
	        	File quotaFile = new File(directory, fileName);
	        	if (quotaFile.exists()) {
	        		quotaFile.delete();
	        	}
	        }
	    }
	}

	public void loadSurveyQuota(String surveyId) {
		// Reads and discards the version, then adds the JSON to the handler. Any failure, such as
		// a missing file or bad JSON, is ignored silently and that quota is skipped.
		try {
			File lcFolder = createLCFolder();
	
			File surveyQuotaFile = new File(lcFolder, "Quota" + surveyId);
			DataInputStream dataInputStream = new DataInputStream(new FileInputStream(surveyQuotaFile));
			
			@SuppressWarnings("unused")
			int version = dataInputStream.readInt();
			String quotaString = dataInputStream.readUTF();
			JSONObject jsonObject = new JSONObject(quotaString);
			
			dataInputStream.close();
			
			surveyHandler.addQuota(jsonObject);
			
		} catch (Exception e) {
		}
		
	}

	public void loadSurveyQuotas() {
	    File directory = createLCFolder();
	    class QuotaFilter implements FilenameFilter {
	    	public boolean accept(File dir, String name) {
	            // Uses the same digits-only rule as removeSurveyQuotas; the prefix is removed to
	            // give the survey id passed to loadSurveyQuota.
	            return name.startsWith("Quota") && name.substring(5).matches("[0-9]+");
	        }
	    }
	    FilenameFilter quotaFilter = new QuotaFilter();
	    String[] files = directory.list(quotaFilter);
	    if (files != null) {
	        for (String fileName : files) {
	        	loadSurveyQuota(fileName.substring(5));
	        }
	    }
	}
	
	public String getTextVariable(String static_var, ReactorSection reactorSection){
		// Resolves plugin-specific variables by name and passes every other variable to the
		// surveyHandler. For selected_language, the first parameter names a ChoiceInput, and its
		// label at the stored index is returned, using index 0 when no language is stored.
		if (ReactorSection.isVariable(static_var, "selected_language")) {
            int selectedLanguageIndex = getLanguageData(reactorSection);
            if (selectedLanguageIndex < 0)
                selectedLanguageIndex = 0;
            String selectedObj = Script.getFirstParameter(static_var);
			ChoiceInput language = (ChoiceInput) reactorSection.getObject(selectedObj);
			return language.getItemLabel(selectedLanguageIndex);
		} else if ("$user_id".equals(static_var)) {
			return getUserId();
		} else if ("$gpslocation".equals(static_var)) {
			// Joins the gpslocationtext sub-answer of every stored form whose answer id is
			// gpslocation, each followed by a newline; it returns an empty string when there are
			// no forms.
			String gpsText = "";
			File[] files = FormFileStore.listFormFiles();
			if(files == null || files.length == 0)
				return gpsText;
			
			for(int i = 0; i < files.length; ++i) {
				AnswerPacket answer = FormFileStore.loadForm(files[i]);
				if(answer != null) {
					if(answer.answerId.equals("gpslocation")) {
						AnswerPacket ap = answer.getAnswerPacketWithObjectId("gpslocationtext");
						if(ap != null) {
							gpsText += ap.inputAnswer + "\n";
						}
					}
				}
			}
			
			return gpsText;
		} else if (ReactorSection.isVariable(static_var, "survey_name")) {
			// Returns an empty string when no survey instance is active.
			SurveyInstance surveyInstance = getSurveyHandler().getSurveyInstance();
			if (surveyInstance == null)
            	return "";
			return getSurveyHandler().getSurveyName(surveyInstance);
		} else if (ReactorSection.isVariable(static_var, "survey_amount")) {
            // Counts list entries minus the mini-polls that have an id; for example 5 entries with
            // 2 such polls give "3". Without a surveys array it returns "0".
            JSONObject listDic = getSurveyListController().getSurveyList();
            JSONArray surveyArray = listDic.optJSONArray("surveys");
            if (surveyArray != null) {
            	int numberOfPolls = 0;
            	try {
                    for (int i = 0; i < surveyArray.length(); i++) {
                        JSONObject surveyDic = (JSONObject) surveyArray.get(i);
                        if (surveyDic.has("id") && surveyDic.optString("type").equals("mini-poll")) {
                        	numberOfPolls += 1;
	                    }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return Integer.toString(surveyArray.length() - numberOfPolls);
            }
            return "0";
		} else if (ReactorSection.isVariable(static_var, "respondent_name")) {
            // Falls back to the literal user when no id is stored.
            String userId = getUserId();
            if (userId != null)
                return userId;
            return "user";
        } else if (ReactorSection.isVariable(static_var, "lc_open_url_uid")) {
            // Returns the uid from the opened URL, or an empty string when there is no URL or no
            // uid.
            if (openWithURL == null)
                return "";
            String uid = openWithURL.getQueryParameter("uid");
            if (uid == null)
                return "";
            return uid;
        } else if (ReactorSection.isVariable(static_var, "ls_diary_done_header_txt")) {
			// Finds the item of the previous menu whose menuId.itemId.stateId matches that menu's
			// stored answer; for example answer m1.4.1 matches the item with ls-item-id 4 and no
			// state. That item's header text is used, then the menu's own text, and the style
			// value when the text is empty or still starts with $.
			SurveyInstance surveyInstance = surveyHandler.getSurveyInstance();
        	
			Menu prevMenu = surveyInstance.findPreviousMenuOnQuestionstack();
			
			String menuId = prevMenu.getPropertyString("ls-menu-id", "");
			AnswerPacket mainAnswer = surveyInstance.getAnswer(menuId);
			
			String text = null;
			
			if (mainAnswer != null) {
				String answer = mainAnswer.inputAnswer;
				
				for (int i = 0; i < prevMenu.menuItems.length; ++i) {
					com.dorvovik.content.MenuItem item = (com.dorvovik.content.MenuItem) reactorSection.getObject(prevMenu.menuItems[i].itemId);
					if (item != null) {

						String itemId = item.getProperty("ls-item-id");
						String stateId = item.getProperty("ls-state-id");
						
						if (stateId == null || stateId.equalsIgnoreCase("")) {
							stateId = "1";
						}
						
						String compareString = menuId + "." + itemId + "." + stateId;

						if (compareString.equals(answer)) {
							text = item.getPropertyString("ls-upload-header-txt", null);
							break;
						}
					}
				}
			}
			
			if (text == null) {
				text = prevMenu.getPropertyString("ls-upload-header-txt", null);
			}
			
			if (text == null || text.equalsIgnoreCase("") || text.startsWith("$")) {
				text = reactorSection.getStyleValue("compass-menu-diary-done-header-txt", "");
			}
			
			return text;
			
		} else if (ReactorSection.isVariable(static_var, "ls_diary_done_txt")) {
			// Follows the same lookup as the header text above, with the upload message property
			// and the diary-done text style.
			SurveyInstance surveyInstance = surveyHandler.getSurveyInstance();
        	
			Menu prevMenu = surveyInstance.findPreviousMenuOnQuestionstack();
			
			String menuId = prevMenu.getPropertyString("ls-menu-id", "");
			AnswerPacket mainAnswer = surveyInstance.getAnswer(menuId);
			
			String text = null;
			
			if (mainAnswer != null) {
				String answer = mainAnswer.inputAnswer;
				
				for (int i = 0; i < prevMenu.menuItems.length; ++i) {
					com.dorvovik.content.MenuItem item = (com.dorvovik.content.MenuItem) reactorSection.getObject(prevMenu.menuItems[i].itemId);
					if (item != null) {
						String itemId = item.getProperty("ls-item-id");
						String stateId = item.getProperty("ls-state-id");
						
						if (stateId == null || stateId.equalsIgnoreCase("")) {
							stateId = "1";
						}
						
						String compareString = menuId + "." + itemId + "." + stateId;
						if (compareString.equals(answer)) {
							text = item.getPropertyString("ls-upload-msg-txt", null);
							break;
						}
					}
				}
			}
			
			if (text == null) {
				text = prevMenu.getPropertyString("ls-upload-msg-txt", null);
			}
			
			if (text == null || text.equalsIgnoreCase("") || text.startsWith("$")) {
				text = reactorSection.getStyleValue("compass-menu-diary-done-txt", "");
			}
			
			return text;
		} else if (ReactorSection.isVariable(static_var, "deviceidshared")) {
			// An unset or empty sharing property is reported as "0".
			StorageManager storageManager = Re4ctorApplication.currentApp.getStorageManager();
			String value = storageManager.getPersistentProperty("shared-device-id");
			if(value == null || value.equals("")){
				value = "0";
			}
			
			return value;
		} else if (deviceIDVariables.contains(static_var.substring(1))) {
			// The first character is dropped before the list lookup. aaid returns "0" unless
			// sharing is exactly "1"; androidid is resolved in all cases.
			StorageManager storageManager = Re4ctorApplication.currentApp.getStorageManager();
			String value = storageManager.getPersistentProperty("shared-device-id");
			
			if(ReactorSection.isVariable(static_var, aaidVariable)) {
				if(value == null || !value.equals("1")){					
					return "0";
				}
			}
			
			return resolveDeviceIdVariable(static_var);						
		} else if (dangerousIDVariables.contains(static_var.substring(1))) {
			// Without the phone-state permission, this requests it from the root activity and
			// returns "0" at once; the request is asynchronous, so only a later evaluation after
			// it is granted resolves the real id.
			if (ContextCompat.checkSelfPermission(reactorController.getRootActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(reactorController.getRootActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSION_READ_PHONE_STATE_REQUEST);				
				return "0";
			}else
				return resolveDeviceIdVariable(static_var);
		}
		
		return surveyHandler.getTextVariable(static_var, reactorSection);
	}

	public void recreateNoteListUI(UserInterface ui) {
		// Rebuilds the view by passing it its own content object again; other UI types are
		// ignored.
		if (ui instanceof Re4ctorViewController) {
			Re4ctorViewController rvc = (Re4ctorViewController) ui;
			rvc.onContentObjectUpdate(ui.getObject());
		}
    }
    
    public void handleHook(String hook, Map<String, Object> args) {
    	// Most hooks sit in one else-if chain, while the hooks from video content view onwards are
    	// separate checks. Here the notification target extra is removed before it is handed on,
    	// so a later pass over the same intent does not apply it again.
    	if (hook.equals("activityOnCreate")) {
    		Re4ctorActivity activity = (Re4ctorActivity) args.get("activity");
    		if (activity != null) {
    			Intent intent = activity.getIntent();
    			if (intent != null) {
    				String notificationTarget = intent.getStringExtra("notification_target");
    				if (notificationTarget != null) {
    					intent.removeExtra("notification_target");
    					reactorController.setNotificationTarget(notificationTarget);
    				}
    			}
    		}
    	}
    	// The show-reminder extra is set back to false once used, so a resumed activity shows the
    	// reminder only once. A notification target returns from the notification view to the
    	// center with __back, or otherwise navigates only for a logged-in user with no running
    	// survey who is not already on that screen.
    	if (hook.equals("activityOnResume")) {
    		Re4ctorActivity activity = (Re4ctorActivity) args.get("activity");
    		SurveyInstance surveyInstance = getSurveyHandler().getCurrentSurveyInstance();
    		boolean activeSurvey = (surveyInstance != null && surveyInstance.surveyRunning);
    		boolean surveyFinished = (surveyInstance != null && surveyInstance.surveyFinished);
    		if (activity != null) {
    			Intent intent = activity.getIntent();
    			if (intent != null) {
    				boolean showReminder = intent.getBooleanExtra("com.drabevan.lc.reminders.ShowReminderFlag", false);
    				if (showReminder) {
    					intent.putExtra("com.drabevan.lc.reminders.ShowReminderFlag", false);
    					String localNotificationJSON = intent.getStringExtra("com.drabevan.lc.reminders.NotificationJSON");
    					LocalNotification localNotification = LocalNotification.fromJSONString(localNotificationJSON);
    					if (localNotification != null && localNotification.getNotificationType().equals("reminder")) {
    						LocalNotificationManager.getInstance().showReminder(localNotification, activity);
    					}
    				}
    				
    				String notificationTarget = intent.getStringExtra("notification_target");
    				if (notificationTarget != null) {
    					intent.removeExtra("notification_target");
    					String uiID = reactorController.getCurrentUI().getObject().getObjectId();
                        if (uiID.equals("notification_view") && notificationTarget.equals("notification_center")) {
                            reactorController.getCurrentSection().invokeTarget("__back");
                        } else if (getUserId() != null && !activeSurvey && !uiID.equals(notificationTarget)) {
                            reactorController.getCurrentSection().invokeTarget(notificationTarget);
                        }
    				}
    			}
    		}

    		// A running, unfinished survey records a resume timestamp that pairs with the pause
    		// timestamp written on stop.
    		if (activeSurvey && !surveyFinished) {
                surveyInstance.addSurveyTimeStamp("resumed_timestamps");
    		}
    	} else if (hook.equals("activityOnStop")) {
            // Records a pause timestamp and checkpoints the running survey, so its progress is
            // saved while the app is in the background.
            SurveyInstance surveyInstance = getSurveyHandler().getCurrentSurveyInstance();
            if (surveyInstance != null && surveyInstance.surveyRunning && !surveyInstance.surveyFinished) {
                surveyInstance.addSurveyTimeStamp("paused_timestamps");
                surveyInstance.checkpoint();
            }
    	} else if (hook.equals("activityOnDestroy")) {

    	} else if(hook.equals("onPrepareOptionsMenu")) {
    		// Both options-menu hooks forward to the methods below, which build and handle the
    		// menu items.
    		android.view.Menu menu = (android.view.Menu) args.get("menu");
    		onPrepareOptionsMenu(menu);
    	}  else if(hook.equals("onOptionsItemSelected")) {
    		MenuItem menuitem = (MenuItem) args.get("menu_item");
    		Activity activity = (Activity) args.get("activity");
    		onOptionsItemSelected(menuitem, activity);
    	} else if (hook.equals("invokeObject")) {
			// Type 41 objects start a survey; type 2 objects with compass-id upload-dialog show
			// the upload dialog; survey_list shown to an anonymous user runs its on-appear target
			// instead; text boxes of type localnotification schedule a notification. Each of these
			// sets handled to true, except survey_list for a user who is not anonymous.
			ContentObject object = (ContentObject) args.get("object");
			if (object.getObjectType() == 41) {
                Console.println("Invoking Compass survey " + object.getObjectId());
                surveyHandler.invokeSurvey((CompassSurveyObject) object, (ReactorSection) args.get("section"));
                args.put("handled", true);
			} else if (object.getObjectType() == 2
					&& object.getPropertyString("compass-id", "").equals("upload-dialog")) {
				ReactorSection section = (ReactorSection) args.get("section");
				UserInterface ui = (UserInterface) args.get("source");
				surveyHandler.getSurveyUploadHandler().showUploadDialog((TextBox) object, section, ui);
				args.put("handled", true);
			} else if (object.getObjectId().equals("survey_list")) {
			    ReactorSection section = (ReactorSection) args.get("section");
				UserInterface ui = (UserInterface) args.get("source");
				if (isAnonymous) {
                    String targetMacro = object.getPropertyString("on-appear", "");
                    section.invokeTarget(targetMacro, ui);
                    args.put("handled", true);
                }
            } else if (object instanceof TextBox) {
				TextBox textBox = (TextBox) object;
				String textBoxType = textBox.getPropertyString("textbox-type", null);
				if(textBoxType != null && textBoxType.equals("localnotification")) {
					handleTextBoxLocalNotification(args, textBox);	
				}
			}
		} else if (hook.equals("objectAdded")) {
			// Each survey object added to a section has its resources checked right away.
			ReactorSection reactorSection = (ReactorSection) args.get("section");
			ContentObject object = (ContentObject) args.get("object");
			if (object instanceof CompassSurveyObject) {
				CompassSurveyObject sublistObject = (CompassSurveyObject) object;
				surveyHandler.checkSurveyResources(sublistObject, reactorSection);
			}
		} else if(hook.equals("getAnswerPacket")) {
        	// Only choice inputs with a has-include property supply a text answer packet, and only
        	// when one exists.
        	Re4ctorViewController ch = (Re4ctorViewController) args.get("view_controller");
        	if(ch instanceof ChoiceInputViewController){
        		ChoiceInputViewController chic = (ChoiceInputViewController) ch;
        		if (chic.getObject().hasProperty("has-include")) {
					AnswerPacket ap = chic.getTextAnswerPacket((String) args.get("section_id"));
					if (ap != null)
						args.put("answerpacket", ap);
				}
        	}
        } else if (hook.equals("checkAlternativeVisibility")) {
			// A condition property takes priority over the if expression; the result is placed
			// under eval only when the survey object is a SurveyInstance.
			Object object = args.get("survey_object");
			String conditionProperty = (String) args.get("condition_property");
			String ifProperty = (String) args.get("if_property");
			if (object instanceof SurveyInstance) {
				boolean eval;
				if (conditionProperty != null) {
					eval = ((SurveyInstance) object).evaluateCondition(conditionProperty);
				}
				else
					eval = ExpressionEvaluator.evaluateAndOrExpression(ifProperty, (SurveyInstance) object);
				args.put("eval", eval);
			}
		} else if (hook.equals("binaryPacketArrived")) {
            // A compassquota packet is decoded as JSON, applied and saved. Malformed JSON returns
            // early, so that packet never reaches the upload handler. Every other packet, and a
            // valid quota packet, is then passed to the upload handler.
            BinaryPacket packet = (BinaryPacket) args.get("packet");
            try {
            	if("compassquota".equals(packet.getBinaryType())) {
					JSONObject quota = new JSONObject(new String(packet.getBinaryData()));
					surveyHandler.addQuota(quota);
					saveSurveyQuota(quota);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
            surveyHandler.getSurveyUploadHandler().binaryPacketArrived(packet);
        } else if(hook.equals("getChoiceItemRandomSeed")) {
            // The seed is the respondent seed, or the survey start time when
            // ls_randomize_every_entry is set, plus the hash of the active question's main answer
            // id. For example, seed 1000 and hash 42 give "1042". Without a content object the raw
            // respondent seed is used, and reset_choice_order is always set.
            Re4ctorViewController re4ctorViewController = (Re4ctorViewController) args.get("view_controller");
            ContentObject contentObject = (ContentObject) args.get("content_object");
            String randomSeed = surveyHandler.getRespondentState().getRandomSeed();
            if(contentObject != null){
            	long respondentSeed = Long.valueOf(randomSeed);
            	boolean perEntrySeed = contentObject.getBooleanProperty("ls_randomize_every_entry", false);
            	SurveyInstance surveyInstance = surveyHandler.getSurveyInstance();
            	long seed = perEntrySeed ? surveyInstance.surveyStartTime : respondentSeed;
				Console.println(surveyInstance.getActiveQuestion().getMainAnswerId());
				String newSeed = String.valueOf(seed + surveyInstance.getActiveQuestion().getMainAnswerId().hashCode());
				randomSeed = newSeed;
			}
            args.put("reset_choice_order", true);
            args.put("randomSeed", randomSeed);
        } else if (hook.equals("onVideoFinished")) {
			// Stores videoplayed as "1" and videoautostart as the replay flag under the active
			// question's id, which the content-view hook reads back. When replay is not allowed,
			// the controls are hidden.
			VideoPlayerController videoController = (VideoPlayerController) args.get("view_controller");
			String allowReplay = "1";

			boolean videoReplay = videoController.getVideoPlayer().getBooleanProperty("compass-allow-video-replay", false);
			if(!videoReplay) {
				// Hide the play button
				args.put("hide_controls", "1");	
				allowReplay = "0";
			} else {
				// Show the play button
				args.put("hide_controls", "0");		
				allowReplay = "1";
			}
			
			SurveyInstance surveyInstance = surveyHandler.getSurveyInstance();
			
			String videoPlayedQuestionID = surveyInstance.getActiveQuestion().getMainAnswerId() + "videoplayed";
			String videoAutoStartQuestionID = surveyInstance.getActiveQuestion().getMainAnswerId() + "videoautostart";
			
			surveyInstance.getSurveyPropertyAnswers().setAnswerPacket(new AnswerPacket("", videoPlayedQuestionID, "1"));
            surveyInstance.getSurveyPropertyAnswers().setAnswerPacket(new AnswerPacket("", videoAutoStartQuestionID, allowReplay));
            
		}
		
         // Answers missing on a first view throw inside the try and leave both values null. Played
         // with no replay blocks playing and shows the finish commands; not played with replay
         // allows play with controls; not played with no replay allows play but hides controls and
         // finish commands. Played with replay sets none of the three keys, so the controller's
         // own defaults apply.
         if (hook.equals("onVideoPlayerControllerCreateContentView")) {
         	VideoPlayerController videoController = (VideoPlayerController) args.get("view_controller");
         	
			boolean videoReplay = videoController.getVideoPlayer().getBooleanProperty("compass-allow-video-replay", false);

         	SurveyInstance surveyInstance = surveyHandler.getSurveyInstance();
                     	
         	//Check if the video has already been played
         	String videoPlayedQuestionId = null;
         	String videoAutoStartQuestionId = null;
         	String answer = null;
         	String autoStartAnswer = null;
         	
         	try {
	         	videoPlayedQuestionId = surveyInstance.getActiveQuestion().getMainAnswerId() + "videoplayed";
	         	videoAutoStartQuestionId = surveyInstance.getActiveQuestion().getMainAnswerId() + "videoautostart";
	         	answer = surveyInstance.getSurveyPropertyAnswers().getAnswer(videoPlayedQuestionId).inputAnswer;
	         	autoStartAnswer = surveyInstance.getSurveyPropertyAnswers().getAnswer(videoAutoStartQuestionId).inputAnswer;
         	} catch (Exception e) {
         	}
         	
         	boolean videoHasBeenPlayed = "1".equals(answer);
         	
         	if(autoStartAnswer != null) {
     			args.put("video_auto_start", autoStartAnswer);
         	}
         	
         	args.put("not_allowed_target", VIDEO_PLAYED_TARGET);
         	
		 	if(videoHasBeenPlayed && !videoReplay) {
		 		args.put("allow_play", "0");
		 		args.put("show_finish_commands", "1");
		 		args.put("hide_controls", "1");		 		
		 	} else if(!videoHasBeenPlayed && videoReplay) {
		 		args.put("allow_play", "1");
		 		args.put("show_finish_commands", "1");
		 		args.put("hide_controls", "0");	
		 	} else if(!videoReplay) {
		 		args.put("allow_play", "1");
		 		args.put("show_finish_commands", "0");
		 		args.put("hide_controls", "1");	
		 	}
         }      
        
		// Resolving these functions is left to the reminder manager, which reads and writes the
		// args map.
		if (hook.equals("compassResolveFunction")) {
			LumiCompassReminderManager.resolveFunction(args);
		}
		
		if(hook.equals("createformitemview")){
			// A string item whose nonzero compass_timer equals one of the survey's timeouts is
			// given a TimerItemController as its view; other items keep the default view.
			FormItem formitem = (FormItem) args.get("form_item");
			ReactorSection section = (ReactorSection) args.get("section");
			ContentObject formitem_object = (ContentObject) args.get("form_item_object");
			FormViewController fv = (FormViewController) args.get("form_view_controller");
			SurveyInstance surveyInstance = surveyHandler.getSurveyInstance();
			
			if (formitem_object instanceof StringItem) {
				if (formitem_object.hasProperty("compass_timer")) {
					if (surveyHandler.getTimeouts(surveyInstance) != null) {
						for (String timeout : surveyHandler.getTimeouts(surveyInstance))
							if (formitem_object.getPropertyInt("compass_timer", 0) != 0 && formitem_object.getPropertyInt("compass_timer", 0) == Integer.parseInt(timeout))
								args.put("form_item_view", new TimerItemController(fv, formitem, surveyInstance));
					}
				}
			}
		}
		
		// Only for anonymous users: the URL survey is marked loaded in the list dictionary before
		// isSurveyLoaded is asked, and on success anonymous_survey_downloaded runs. A survey not
		// in the list ends the hook early. The controller comes from args, not from the field.
		if (hook.equals("compassSurveysUpdated")) {
			if (isAnonymous) {
                ReactorController reactorController = (ReactorController) args.get("reactor_controller");
                JSONObject surveyDic = surveyListController.getSurveyDictionary(uriSurveyId);
                if (surveyDic == null) {
                	return;
                } else {
                    try {
                        surveyDic.put("survey_loaded", "1"); // set it to loaded in case it isn't already
                        if (surveyListController.isSurveyLoaded(surveyDic)) {
                            reactorController.getCurrentSection().invokeTarget("anonymous_survey_downloaded");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (hook.equals("appOpenURL")) {
			// Accepts only /survey with a numeric sid plus a uid or token. hasHandledURL is reset
			// so a new URL is processed even after an earlier one, and the first attempt is made
			// at once.
			Uri uri = (Uri) args.get("uri");
			String uriPath = uri.getPath();
			if (uriPath != null && uriPath.equals("/survey")) {
			    String sid = uri.getQueryParameter("sid");
			    if (sid != null && sid.matches("[0-9]+") && (uri.getQueryParameter("uid") != null || uri.getQueryParameter("token") != null)) {
                    openWithURL = uri;
                    hasHandledURL = false;
                    doOpenURLInSection(reactorController.getCurrentSection());
                }
            }
        }
        
        if (hook.equals("shouldDisplayMenuItem")){
        	// Applies only to menus with ls-type surveymenu. should_display is written only to
        	// hide an item, when its state does not match or the menu has ls-visible false.
        	ContentObject menuItem = (ContentObject) args.get("menu_item");
        	MenuViewController menuViewController = (MenuViewController) args.get("view_controller");
        	DisplayableObject displayableObject = menuViewController.getDisplayableObject();
			String lsType = displayableObject.getPropertyString("ls-type", "");
			
			if(lsType.equals("surveymenu")){
				boolean shouldDisplay = checkStates(menuItem, displayableObject);
				if(shouldDisplay){
					shouldDisplay = displayableObject.getBooleanProperty("ls-visible", true);
				}
				if(!shouldDisplay){
					args.put("should_display", shouldDisplay);					
				}
			}
        }

        if (hook.equals("getNotificationIcon")) {
            // Hands back the constructor value, which is -1 when none was given.
            args.put("notification_icon", appIconResourceId);
        }

        if(hook.equals("networkFailure"))
        {
        	// A network failure and a finished upload both re-check saved surveys, so the upload
        	// reminder appears or is cancelled to match.
        	reactorController.getCurrentSection().invokeTarget("__" + LumiCompassLibPlugin.TARGET_MACRO_CHECK_SAVED_SURVEYS);
        }
        
        if(hook.equals("compassAnswerUploadCompleted"))
        {
        	reactorController.getCurrentSection().invokeTarget("__" + TARGET_MACRO_CHECK_SAVED_SURVEYS);
        }
        if(hook.equals("loadedSectionUpdated")) {
            // Refreshes the notification list in the same way as a login does, after a loaded
            // section has been updated.
            LumiCompassLibNotificationList.getInstance().storeStoragePeriod();
            LumiCompassLibNotificationList.getInstance().validateCurrentNotifications();
        }
    }

	private void handleTextBoxLocalNotification(Map<String, Object> args, TextBox textBox) {
		// The text box's object id is the notification id, so a text box that is already scheduled
		// is not scheduled again. notification-firemillisecondsfromnow is required, because it is
		// parsed with parseLong.
		LocalNotificationManager localNotificationManager = LocalNotificationManager.getInstance();
		String notificationId = textBox.getObjectId();
		
		if(localNotificationManager.isLocalNotificationScheduled(notificationId)) {
			args.put("handled", Boolean.valueOf(true));
			return;
		}
		
		String notificationFireMilliseconds = textBox.getProperty("notification-firemillisecondsfromnow");
		boolean showInForeground = textBox.getBooleanProperty("notification-show-in-foreground", true);
		long repeatIntervalMilliseconds = textBox.getPropertyLong("notification-repeat-interval-milliseconds", 0);
		String startTriggerHour = textBox.getProperty("notification-start-trigger-hour");
		String endTriggerHour = textBox.getProperty("notification-end-trigger-hour");
		
		Date date = new Date(System.currentTimeMillis() + Long.parseLong(notificationFireMilliseconds));
		Calendar fireDate = Calendar.getInstance();
		fireDate.setTime(date);
		
		if(startTriggerHour != null && endTriggerHour != null) {
			int startTriggerHourInt = Integer.parseInt(startTriggerHour);
			int endTriggerHourint = Integer.parseInt(endTriggerHour);
			
			// With a trigger window, an hour before the start moves to the start hour on the same
			// day, and an hour after the end moves to the start hour on the next day, keeping the
			// minutes. With start 9 and end 20, 07:15 becomes 09:15, 21:30 becomes 09:30 the next
			// day, and 20:45 stays as it is.
			if(fireDate.get(Calendar.HOUR_OF_DAY) < startTriggerHourInt) {
				fireDate.set(Calendar.HOUR_OF_DAY, startTriggerHourInt);
			} else if(fireDate.get(Calendar.HOUR_OF_DAY) > endTriggerHourint) {
				fireDate.add(Calendar.DAY_OF_MONTH, 1);
				fireDate.set(Calendar.HOUR_OF_DAY, startTriggerHourInt);
			}			
		}
		
		// Marked as a text-box notification with survey id "-1" and request code 0, tied to the
		// current section.
		LocalNotification localNotification = new LocalNotification();
		localNotification.setRepeatInterval(repeatIntervalMilliseconds);
		localNotification.setAlertTitle(textBox.objectTitle);
		localNotification.setAlertBody(textBox.textBoxText);
		localNotification.setAlwaysShow(showInForeground);
		localNotification.setNotificationType("tb-notification");
		localNotification.setPlaySound(true);
		localNotification.setVibrate(true);
		localNotification.setSectionId(reactorController.getCurrentSection().getId());
		localNotification.setSurveyId("-1");
		localNotification.setFireDate(fireDate);
		localNotification.setRequestCode(0);
		localNotification.setNotificationId(notificationId);
		
		localNotificationManager.scheduleLocalNotification(localNotification);
		args.put("handled", Boolean.valueOf(true));
	}
	
	public boolean checkStates(ContentObject menuItem, DisplayableObject displayableObject) {
		// An item without ls-state-id always passes. Otherwise the state stored in the survey
		// answer, defaulting to "1", must equal it ignoring case; for example an item with state 2
		// is shown only after the answer moved that item to state 2.
		SurveyInstance surveyInstance = surveyHandler.getSurveyInstance();
		
		String menuId = displayableObject.getProperty("ls-menu-id");
		String itemId = menuItem.getProperty("ls-item-id");
		String stateIdDescriptor = menuItem.getProperty("ls-state-id");
		
		String currentState = surveyInstance.getMenuStateFromAnswer(menuId, itemId, false);
		
		if (currentState == null || currentState.equals(""))
			currentState = "1";
		
		return stateIdDescriptor == null || stateIdDescriptor.equalsIgnoreCase(currentState);
	}
	
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		// Clears and rebuilds the menu on every call. A running survey with pause and stop enabled
		// shows Pause (except for anonymous users) and Stop; otherwise Settings, About and Sign
		// out appear when settings are enabled. Item fields are set to null whenever their entries
		// are not added in the non-survey branch, so old references cannot match.
		if(ReactorController.reactorController.getReactorConfig().isCompassControlMenuEnabled()){
			ReactorSection reactorSection = ReactorController.reactorController.getCurrentSection();
			SurveyInstance surveyInstance = surveyHandler.getSurveyInstance();

            DisplayableObject dso = (DisplayableObject) reactorSection.getCurrentUI().getObject();
            
            boolean showPauseStopMenu = reactorSection.getStyleFlag("compass-enable-pause-stop-menu", dso.getStyle(), false);
            boolean showSettingsMenu = reactorSection.getStyleFlag("compass-enable-settings-menu", dso.getStyle(), false);           
            
            String pauseMenu = reactorSection.getStyleString("compass-pause-menu-label", dso.getStyle(), "Pause");
            String stopMenu = reactorSection.getStyleString("compass-stop-menu-label", dso.getStyle(), "Stop");
            String settingsMenu = reactorSection.getStyleString("compass-settings-menu-label", dso.getStyle(), "Settings");
            String aboutMenu = reactorSection.getStyleString("compass-about-menu-label", dso.getStyle(), "About");
            String logoutMenu = reactorSection.getStyleString("compass-logout-menu-label", dso.getStyle(), "Sign out");
                            
            if (reactorSection != null && surveyInstance != null && surveyInstance.surveyRunning && showPauseStopMenu) {            	
				menu.clear();

            	if(!isAnonymous){
            		compassPauseItem = menu.add(pauseMenu).setIcon(android.R.drawable.ic_media_pause);
            	}
				
            	compassStopItem = menu.add(stopMenu).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
				
            } else {
            	menu.clear();
            	
            	compassPauseItem = null;
            	compassStopItem = null;
            	
            	if(showSettingsMenu){
                	compassSettingsItem = menu.add(settingsMenu).setIcon(android.R.drawable.ic_menu_preferences);
                	compassAboutItem = menu.add(aboutMenu).setIcon(android.R.drawable.ic_menu_info_details);
                	compassLogoutItem = menu.add(logoutMenu).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
            	}else{
                	compassSettingsItem = null;
                	compassAboutItem = null;
                	compassLogoutItem = null;            		
            	}
            }
			
		}
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item, Activity activity) {
		
		// Decides which items apply using the same survey and style checks as
		// onPrepareOptionsMenu, then compares the selected item by identity. Pause and stop ask
		// for confirmation in a dialog; settings, logout and about invoke the targets named by
		// section properties, logging when a target is absent. The method always returns true.
		if(ReactorController.reactorController.getReactorConfig().isCompassControlMenuEnabled()){
			ReactorSection reactorSection = ReactorController.reactorController.getCurrentSection();
			SurveyInstance surveyInstance = surveyHandler.getSurveyInstance();
            
            DisplayableObject dso = (DisplayableObject) reactorSection.getCurrentUI().getObject();
            boolean showPauseStopMenu = reactorSection.getStyleFlag("compass-enable-pause-stop-menu", dso.getStyle(), false);
            
            if (reactorSection != null && surveyInstance != null && surveyInstance.surveyRunning && showPauseStopMenu) {
	            String pauseMenuTitle = reactorSection.getStyleString("compass-pause-title-txt", dso.getStyle(), "Pause Survey");
	            String pauseMenuMessage = reactorSection.getStyleString("compass-pause-msg", dso.getStyle(), "Are you sure you want to pause the survey?");
	            
				String stopMenuTitle = reactorSection.getStyleString("compass-stop-title-txt", dso.getStyle(), "Stop Survey");
	            String stopMenuMessage = reactorSection.getStyleString("compass-stop-msg", dso.getStyle(), "Are you sure you want to stop the survey?");
	            
	            String menuOk = reactorSection.getStyleString("compass-pause-stop-menu-ok", dso.getStyle(), "Yes");
	            String menuCancel = reactorSection.getStyleString("compass-pause-stop-menu-cancel", dso.getStyle(), "No");
	            
	            
				if(item == compassPauseItem){					 
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					
					builder.setIcon(android.R.drawable.ic_menu_compass);
					
					builder.setTitle(pauseMenuTitle);
					builder.setMessage(pauseMenuMessage);					
					builder.setPositiveButton(menuOk,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									// The section is looked up when the dialog is confirmed, not
									// when it was built, so the target runs in whatever section is
									// current then.
									ReactorSection rSection = ReactorController.reactorController.getCurrentSection();
									rSection.invokeTarget("__userpause", rSection.getCurrentUI());
								}
							});
					builder.setNegativeButton(menuCancel, null);
				
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
					ReactorButton.applyTheme(alertDialog);
				}
				
				if(item == compassStopItem){			
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					
					builder.setIcon(android.R.drawable.ic_menu_compass);
					
					builder.setTitle(stopMenuTitle);
					builder.setMessage(stopMenuMessage);
					  
					builder.setPositiveButton(menuOk,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									ReactorSection rSection = ReactorController.reactorController.getCurrentSection();
									// Stopping as an anonymous user runs the anonymous
									// finish-clear target instead of __userstop; the survey id
									// comes from the instance captured when the item was selected.
									if (isAnonymous) {
                                        rSection.invokeTarget("anonymous_data_clear_onfinish", rSection.getCurrentUI());
                                    } else {
                                        rSection.invokeTarget("__userstop(" + surveyInstance.getSurveyObject().getSurveyId() + ")", rSection.getCurrentUI());
                                    }
								}
								
							});
					builder.setNegativeButton(menuCancel, null);
				
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
					ReactorButton.applyTheme(alertDialog);
					return true;
				}				
        	}else{
				if(item == compassSettingsItem) {	
					ReactorSection rSection = ReactorController.reactorController.getCurrentSection();					
					String settingsTarget = rSection.getPropertyValue("settings-target");
					
					if (settingsTarget != null) {
						rSection.invokeTarget(settingsTarget, rSection.getCurrentUI());
					}else{
						Console.println("No settings target specified");
					}
				}
				
				if(item == compassLogoutItem) {
					ReactorSection rSection = ReactorController.reactorController.getCurrentSection();
					String logoutTarget = rSection.getPropertyValue("logout-target");
					
					if (logoutTarget != null) {
						rSection.invokeTarget(logoutTarget, rSection.getCurrentUI());
					}else{
						Console.println("No logout target specified");
					}
				}				
				
				if(item == compassAboutItem) {
					ReactorSection rSection = ReactorController.reactorController.getCurrentSection();					
					String aboutTarget = rSection.getPropertyValue("about-target");
					
					if (aboutTarget != null) {
						rSection.invokeTarget(aboutTarget, rSection.getCurrentUI());
					}else{
						Console.println("No about target specified");
					}
				}    			
         
        	}
				
		}
		return true;
	}

	public void setCustomClientProperties(){
		// Publishes respondent_id (an empty string when there is none), the app version ("0.0.0"
		// when the package lookup fails), the session id when the state has one, and the samples
		// timestamp when known. It then sends respondent_id as an important sysprop packet.
		Re4ctorApplication reApHandle = Re4ctorApplication.currentApp;
		String respondentID = getUserId();
        String respondentUpdateTimeStamp = respondentSamples.getRespondentSamplesLastUpdatedTimeStamp();
        
        if(respondentID == null)
        	respondentID = "";
        
        reApHandle.setClientInfoProperty("respondent_id", respondentID);
        
		String versionName = "0.0.0";
		try {
			PackageManager manager = reApHandle.getPackageManager();
			PackageInfo info = manager.getPackageInfo(reApHandle.getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Could not get package info.");
		}
		
		reApHandle.setClientInfoProperty("Lumi-Compass-Version", versionName);
		
		String sessionId = surveyHandler.getSessionState().optString("id", null);
		Console.println("session_id: " + sessionId);
		if (sessionId != null) {
			reApHandle.setClientInfoProperty(CLIENT_PROPERTY_SESSION_ID, sessionId);
		}
		
		if(respondentUpdateTimeStamp != null){
			reApHandle.setClientInfoProperty("Respondent-Samples-Last-Updated-TimeStamp", respondentUpdateTimeStamp);			
		}
		
		PropertyPacket packet = new PropertyPacket("sysprop respondent_id", respondentID);
		packet.setImportant(true);
		ReactorController.reactorController.sendPacket(packet);
	}
	
	public void clearCustomClientProperties() {
		// Only respondent_id is blanked; the version, session and timestamp properties stay as
		// they were.
		Re4ctorApplication reApHandle = Re4ctorApplication.currentApp;
		reApHandle.setClientInfoProperty("respondent_id", "");
		
		PropertyPacket packet = new PropertyPacket("sysprop respondent_id", "");
		packet.setImportant(true);
		ReactorController.reactorController.sendPacket(packet);
	}

	public void setAsAnonymousUser(String token, String surveyId) {
		// The token packet and client property are sent only the first time a token is set; later
		// calls keep the first sid and token but reread the global variables from the URL.
		if (uriSurveyId == null) {
            uriSurveyId = surveyId;
        }
        if ((uriToken == null)) {
            uriToken = token;
            PropertyPacket tokenPacket = new PropertyPacket("sysprop ls-survey-token", token);
            tokenPacket.setImportant(true);
            ReactorController.reactorController.sendPacket(tokenPacket);
            Re4ctorApplication.currentApp.setClientInfoProperty("ls-survey-token", token);
        }
        setAnonymousGlobalVars();
        isAnonymous = true;
	}

	public void setAnonymousGlobalVars() {
		// Requires openWithURL to be set. A key such as global(city)=x stores x under city, taking
		// the text between the first "(" and the first ")".
		Set<String> queryParameters = getQueryParameterNames(openWithURL);
        for (String key : queryParameters) {
            String value = openWithURL.getQueryParameter(key);
            if (key.startsWith("global(")) {
                int openParenth = key.indexOf("(");
                int closeParenth = key.indexOf(")");
                String globalVariable = key.substring(openParenth + 1, closeParenth);
                anonymousGlobalVars.put(globalVariable, value);
            }
        }
	}
	
	private void assignAnonymousSurveyInSection(ReactorSection section, String respondentID) {
		// For a logged-in user only: sends __lc_assign_survey with the URL's sid and the global
		// variables as JSON, then marks the URL handled. A JSON reader decodes the escaped
		// parentheses back to "(" and ")", so values such as a(b) arrive unchanged.
		if (openWithURL == null || hasHandledURL || respondentID == null || respondentID.length() == 0)
            return;

        String token = openWithURL.getQueryParameter("token");
        String surveyId = openWithURL.getQueryParameter("sid");
        if (token != null && surveyId != null) {
            if (uriSurveyId == null) {
                uriSurveyId = surveyId;
            }
            if (uriToken == null) {
                uriToken = token;
            }
            setAnonymousGlobalVars();
            // Parentheses inside the JSON are written as unicode escapes so they cannot close the macro arguments
            String globalVarsJson = new JSONObject(anonymousGlobalVars).toString()
                    .replace("(", "\\u0028")
                    .replace(")", "\\u0029");
            section.invokeTarget("__msg(__lc_assign_survey(" + surveyId + ",(" + globalVarsJson + "),))");
            hasHandledURL = true;
        }
	}

	// Returns the decoded names of all query parameters of a hierarchical URI
	public Set<String> getQueryParameterNames(Uri uri) {
        // Splits the still-encoded query on '&' and takes each name up to the first '=' inside its
        // pair, decoding it afterwards. A LinkedHashSet drops repeated names and keeps the order
        // in which they first appear. Example: a=1&b&a=2 gives a then b, since the '=' after b
        // lies past that pair's end.
        if (uri.isOpaque()) {
            throw new UnsupportedOperationException("This isn't a hierarchical URI.");
        }

        String query = uri.getEncodedQuery();
        if (query == null) {
            return Collections.emptySet();
        }

        Set<String> names = new LinkedHashSet();
        int start = 0;
        do {
            int next = query.indexOf('&', start);
            int end = next == -1 ? query.length() : next;

            int separator = query.indexOf('=', start);
            if (separator > end || separator == -1) {
                separator = end;
            }

            String name = query.substring(start, separator);
            names.add(Uri.decode(name));

            // Move start to end of name.
            start = end + 1;
        } while (start < query.length());

        return Collections.unmodifiableSet(names);
    }
	
	private String resolveDeviceIdVariable(String static_var) {

		// Returns the Android id, or "0" when the platform gives none.
		if (ReactorSection.isVariable(static_var, androidIDVariable)) {
			String androidID = Settings.Secure.getString(
					Re4ctorApplication.currentApp.getBaseContext()
							.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (androidID != null)
				return androidID;
			return "0";
		} else if (ReactorSection.isVariable(static_var, imeiVariable)) {
			// The telephony id is read only up to Android P and only with the permission; a
			// missing permission gives "0", while on newer versions the value stays "-1" and is
			// returned as such.
			TelephonyManager telephonyManager = (TelephonyManager) Re4ctorApplication.currentApp
					.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = "-1";
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
				if (ContextCompat.checkSelfPermission(reactorController.rootActivity, Manifest.permission.READ_PHONE_STATE)
						== PackageManager.PERMISSION_GRANTED) {
					deviceId = telephonyManager.getDeviceId();
				} else {
					deviceId = null;
				}
			}
			if (deviceId != null)
				return deviceId;
			return "0";
		} else if (ReactorSection.isVariable(static_var, imsiVariable)) {
			// Follows the same rules as imei, reading the subscriber id instead.
			TelephonyManager telephonyManager = (TelephonyManager) Re4ctorApplication.currentApp
					.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = "-1";
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
				if (ContextCompat.checkSelfPermission(reactorController.rootActivity, Manifest.permission.READ_PHONE_STATE)
						== PackageManager.PERMISSION_GRANTED) {
					deviceId = telephonyManager.getSubscriberId();
				} else {
					deviceId = null;
				}
			}
			if (deviceId != null)
				return deviceId;
			return "0";

		} else if (ReactorSection.isVariable(static_var, aaidVariable)) {
			// Advertising Identifier
			String aaid = null;
			
			// The advertising id comes from any hook listener that fills advertising_id; with
			// none, "0" is returned. A variable name matching no branch yields null.
			HashMap<String,Object> map = new HashMap<String,Object>();
			reactorController.getHookManager().throwHook("getAdvertisingId", map);
			aaid =  (String)map.get("advertising_id");

			if (aaid != null)
				return aaid;
			return "0";
		}
		return null;
	}

    private void clearAnonymousVariables() {
        // Resets the URL and anonymous-session fields, so a later URL is processed from the start;
        // the global variable map is left as it is.
        openWithURL = null;
        hasHandledURL = false;
        uriSurveyId = null;
        uriToken = null;
        isAnonymous = false;
    }

    public HashMap<String, String> getAnonymousGlobalVars() {
		// Returns the field itself, so changes made by the caller show up in later survey
		// assignments.
		return anonymousGlobalVars;
	}

	public SurveyHandler getSurveyHandler() {
		return surveyHandler;
	}
	
	public SurveyListController getSurveyListController() {
		return surveyListController;
	}

	public boolean isAnonymous() {
		return isAnonymous;
	}

}
