/*
 * Runs Compass surveys in a reactor section: it starts or resumes survey instances, handles the
 * survey macros found in script targets, moves between questions and records finished, paused or
 * stopped entries. invokeSurvey registers each SurveyInstance in an insertion-ordered map keyed by
 * survey object id, and most other methods act on the last entry of that map as the current
 * survey. Script targets reach invokeTarget, which matches them against the macro names and hands
 * them to navigation, answer-setting, menu-state, save, pause, stop and upload code. Navigation
 * ends in invokeSurveyItem, which builds and displays the UI for a question. Start, finish, pause,
 * quit and save are reported as hooks on the controller's hook manager, and saved entries update
 * one RespondentState held by the handler.
 */
package com.dorvovik.survey;

import com.drabevan.lclib.LumiCompassLibPlugin;
import com.drabevan.lclib.reminders.LumiCompassReminderManager;
import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.Re4ctorLocationManager;
import com.dorvovik.ReactorSection;
import com.dorvovik.ResourceFileStore;
import com.dorvovik.Script;
import com.dorvovik.SurveyFileStore;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.content.BarcodeInput;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DateInput;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.GridQuestion;
import com.dorvovik.content.Menu;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.MultiChoiceInput;
import com.dorvovik.content.PlatformRequest;
import com.dorvovik.content.TargetedMenuItem;
import com.dorvovik.content.TextBox;
import com.dorvovik.content.TextInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.survey.SurveyInstance.QuestionInstance;
import com.dorvovik.ui.UserInterface;
import com.dorvovik.ui.controller.ChoiceInputViewController;
import com.dorvovik.ui.controller.FormViewController;
import com.dorvovik.ui.controller.InputViewController;
import com.dorvovik.ui.controller.MultipleTextViewController;
import com.dorvovik.ui.controller.VideoPlayerController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the instance map, each handler holds the anonymous-survey settings, quotas, session
 * state and the allowClosingUI flag, while the pending delayed gotonext task is a static field
 * shared by every handler.
 */
public class SurveyHandler
{
	// Survey entry completion status

	public static final String ENTRY_TYPE_INCOMPLETE = "incomplete"; // Defaults to incomplete
	public static final String ENTRY_TYPE_COMPLETE = "complete";
	public static final String ENTRY_TYPE_PAUSED = "paused";
	public static final String ENTRY_TYPE_SCREENED_OUT = "screened_out";
	public static final String ENTRY_TYPE_TEST = "test";
	public static final String ENTRY_TYPE_ERROR = "error";
	public static final String ENTRY_TYPE_QUOTA_FULL = "quota_full";

	// End survey parameters

	public static final String PARAMETER_SCREEN_OUT = "screenout";
	public static final String PARAMETER_COMPLETE = "complete";
	public static final String PARAMETER_QUOTA_FULL = "quotafull";

	// Survey object property names

	public static final String PROPERTY_STOPPED_TARGET = "stopped-target";
	public static final String PROPERTY_PAUSE_TARGET = "paused-target";
	public static final String PROPERTY_SURVEY_ERROR_TARGET = "survey-error-target";
	public static final String PROPERTY_RESTART_TARGET = "restart-target";
	public static final String PROPERTY_ADDITIONAL_ANSWERS = "additional-answers";

	/**
	 * Macro names that invokeTarget compares each incoming target against through Script.isMacro,
	 * in the order of its if-else chain.
	 */
	public static final String TARGET_MACRO_GOTO_NEXT = "gotonext";
	public static final String TARGET_MACRO_GOTO_PREVIOUS = "gotoprevious";
	public static final String TARGET_MACRO_GOTO_PREVIOUS_MENU = "gotopreviousmenu";
	public static final String TARGET_MACRO_GOTO = "goto";
	public static final String TARGET_MACRO_END_SURVEY = "endsurvey";
	public static final String TARGET_MACRO_SAVE_ANSWER = "saveanswer";
	public static final String TARGET_MACRO_SET_QUESTION_ANSWER = "setans";
	public static final String TARGET_MACRO_APPEND_QUESTION_ANSWER = "appendans";
	public static final String TARGET_MACRO_RESET_QUESTION_ANSWER = "resetans";
	public static final String TARGET_MACRO_RESET_SURVEY = "resetsurvey";
	public static final String TARGET_MACRO_SAVE_SURVEY = "savesurvey";
	public static final String TARGET_MACRO_SET_VARIABLE = "setvar";
	public static final String TARGET_MACRO_UPLOAD_SAVED_SURVEY = "uploadsavedsurvey";
	public static final String TARGET_MACRO_HAS_SAVED_ENTRIES = "hassavedentries";
	public static final String TARGET_MACRO_SET_UPLOAD_SAVED_SURVEY_TARGET = "setuploadsavedsurveytarget";
	public static final String TARGET_MACRO_UPLOAD_SURVEY = "uploadsurvey";
	public static final String TARGET_MACRO_CLEAR_SAVED_SURVEY = "clearsavedsurvey";
	public static final String TARGET_MACRO_SET_ALL_MENUSTATES = "setallmenustates";
	public static final String TARGET_MACRO_GET_MENUSTATE = "getmenustate";
	public static final String TARGET_MACRO_SET_MENUSTATE = "setmenustate";
	public static final String TARGET_MACRO_ERROR_STOP = "errorstop";
	public static final String TARGET_MACRO_USER_STOP = "userstop";
	public static final String TARGET_MACRO_USER_PAUSE = "userpause";
	public static final String TARGET_MACRO_GOTO_LINK = "gotolink";
	public static final String TARGET_MACRO_CHECK_MENU_DONE_TEXT = "checkmenudonetexts";
	public static final String TARGET_MACRO_SET_DEVICE_ID_SHARED = "setdeviceidshared";

	/**
	 * File name of the session-state JSON, placed inside the folder returned by
	 * LumiCompassLibPlugin.createLCFolder.
	 */
	public static final String SESSION_STATE_FILE_NAME = "session_state.json";

	/**
	 * Static, so one pending delayed gotonext is shared by every handler; scheduleGotoNext cancels
	 * and replaces it and the task clears it when it has run. While it is non-null, invokeTarget
	 * returns false for targets from any other thread.
	 */
	public static GotoNextTask currentGotoNextTask = null;

	/**
	 * Timer task that performs a delayed gotoNext for the source UI and then re-enables selection
	 * on a choice view, which scheduleGotoNext disabled. It is an inner class, so gotoNext runs on
	 * the handler that scheduled it.
	 */
	public class GotoNextTask extends TimerTask implements Runnable
	{
		/**
		 * Set to the timer thread while run executes, so targets raised from inside this gotoNext
		 * pass the pending-task guard in invokeTarget.
		 */
		Thread gotoNextTaskThread = null;
		/**
		 * Holds what scheduleGotoNext was given as surveyObjId, which from invokeTarget is the
		 * whole gotonext target text.
		 */
		final String surveyObjId;
		final UserInterface sourceUI;
		ReactorSection reactorSection;

		public GotoNextTask( String a_surveyObjId, UserInterface a_sourceUI,
				ReactorSection a_reactorSection )
		{
			surveyObjId = a_surveyObjId;
			sourceUI = a_sourceUI;
			reactorSection = a_reactorSection;
		}

		@Override
		public void run()
		{
			try
			{
				// Recorded before gotoNext so nested invokeTarget calls on this same thread are
				// not blocked by the guard for this task.
				gotoNextTaskThread = Thread.currentThread();
				gotoNext( sourceUI, reactorSection );
				// Selection is re-enabled only after gotoNext returns; if gotoNext throws, the
				// catch below skips this step and the reset of the thread field.
				if ( sourceUI instanceof ChoiceInputViewController )
					( (ChoiceInputViewController) sourceUI )
							.setSelectionEnabled( true );
				gotoNextTaskThread = null;
			} catch ( Exception e )
			{

			}
			// Outside the try, so it is cleared even after an exception and invokeTarget stops
			// blocking other threads once the task has finished.
			currentGotoNextTask = null;
		}
	}

	// Current survey instances running - each inner survey invocation gets a
	// value in the hashmap.
	private LinkedHashMap<String, SurveyInstance> surveyInstances = new LinkedHashMap<String, SurveyInstance>();

	// Contains flags for each survey timeout
	private RespondentState respondentState = null;
	/**
	 * Quota JSON objects keyed by their survey_id string, filled by addQuota and handed to the
	 * survey object in invokeSurvey; a survey without an entry gets null.
	 */
	protected HashMap<String, JSONObject> surveyQuotas = new HashMap<String, JSONObject>();

	/**
	 * Replaced by loadSessionState in the constructor and by setSessionState; getSessionState
	 * hands out this same object, so changes made through it are what saveSessionState writes.
	 */
	private JSONObject sessionState = new JSONObject();
	/**
	 * Used by getTextVariable to build a temporary SurveyInstance when none is running; it is
	 * public and is not assigned anywhere in this class.
	 */
	public CompassSurveyObject currentSurveyObject = null;

	/**
	 * Performs the uploadsavedsurvey macro; one per handler, exposed through
	 * getSurveyUploadHandler.
	 */
	private SurveyUploadHandler surveyUploadHandler = new SurveyUploadHandler();

	/**
	 * Creates the respondent state first, then reads the session file; a missing or unreadable
	 * file leaves an empty session state rather than failing construction.
	 */
	public SurveyHandler()
	{
		respondentState = new RespondentState();
		loadSessionState();
	}

	/**
	 * Refreshed from the LumiCompassLib plugin on each invokeSurvey when that plugin is
	 * registered. When true, the plugin's global variables are applied to each new instance, and
	 * gotoPrevious does nothing when there is no earlier question.
	 */
	public boolean isAnonymousSurvey = false;
	public HashMap<String, String> anonymousGlobalVars = new HashMap<String, String>();

	/**
	 * Resolves the file anew on each call, inside the folder that
	 * LumiCompassLibPlugin.createLCFolder returns.
	 */
	public File getSessionStateFile()
	{
		File parentFolder = LumiCompassLibPlugin.createLCFolder();
		return new File( parentFolder, SESSION_STATE_FILE_NAME );
	}

	/**
	 * Writes the whole session JSON as UTF-8, replacing the file contents; any failure is logged
	 * and the in-memory state is kept as it was.
	 */
	public void saveSessionState()
	{
		try
		{
			byte[] content = sessionState.toString().getBytes( "UTF-8" );
			FileOutputStream fos = new FileOutputStream( getSessionStateFile() );
			fos.write( content );
			fos.close();
		} catch ( Exception e )
		{
			Console.println( "Could not save session state", e );
		}
	}

	/**
	 * Reads the file in chunks of up to 50000 bytes into memory and parses the result as one JSON
	 * object. A missing file, a read error or invalid JSON all land in the catch and leave an
	 * empty JSONObject, so sessionState is never null after this call.
	 */
	public void loadSessionState()
	{
		try
		{
			byte[] buf = new byte[50000];
			int size;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			FileInputStream fis = new FileInputStream( getSessionStateFile() );
			// read returns -1 only at end of file; writing just size bytes keeps a short last
			// chunk from adding stale bytes left in the buffer.
			while ( ( size = fis.read( buf ) ) != -1 )
			{
				bos.write( buf, 0, size );
			}
			sessionState = new JSONObject( new String( bos.toByteArray(),
					"UTF-8" ) );
			fis.close();
		} catch ( Exception e )
		{
			sessionState = new JSONObject();
		}
	}

	/**
	 * Invokes a Compass Survey object, resuming a saved instance if one exists
	 * 
	 * @param surveyObj
	 *            The CompassSurveyObject to invoke the survey from
	 * @param reactorSection
	 *            The ReactorSection to invoke the survey in
	 */
	public void invokeSurvey( CompassSurveyObject surveyObj,
			ReactorSection reactorSection )
	{

		// When the plugin is not registered, the anonymous flag and variables keep whatever values
		// the previous call left.
		LumiCompassLibPlugin lclib = (LumiCompassLibPlugin) reactorSection
				.getReactorController().getRegisteredPlugin(
						LumiCompassLibPlugin.class );
		if ( lclib != null )
		{
			isAnonymousSurvey = lclib.isAnonymous();
			anonymousGlobalVars = lclib.getAnonymousGlobalVars();
		}
		// A one-time survey whose latest recorded entry type is anything other than paused is not
		// started again; only the completed-pending-upload target runs.
		if ( surveyObj.isOneTimeSurvey() && isSurveyCompleted( surveyObj.getSurveyId() ) )
		{
			reactorSection
					.invokeTarget( surveyObj.xmlElement
							.getPropertyValue(
									"survey-completed-pending-upload-target" ) );
			return;
		}
		// Null when no quota was added for this survey id.
		surveyObj.setQuota( surveyQuotas.get( surveyObj.getSurveyId() ) );
		// Any stored GPS location is cleared before each run, whether or not GPS start is enabled
		// for this survey.
		Re4ctorLocationManager.deleteGPSLocation();
		if ( surveyObj.isStartGPS() )
		{
			String gpsTarget = surveyObj.xmlElement.getPropertyValue(
					"start-gps-target" );
			if ( gpsTarget != null )
			{
				reactorSection.invokeTarget( gpsTarget );
			}
		}
        
        // Runs only for a non-empty property value, and before the instance is resumed or created.
        String beforeTarget = surveyObj.xmlElement.getPropertyValue( "before-survey-target" );
        if ( beforeTarget != null && beforeTarget.length() > 0 ) {
            reactorSection.invokeTarget(beforeTarget);
        }

		QuestionInstance firstQuestion = null;

		// A null result from resume leads to a fresh instance in the branch below; a non-null one
		// is shown from its active question.
		SurveyInstance surveyInstance = SurveyInstance.resume( surveyObj,
				reactorSection, this );
		boolean invokeSurvey = true;

		if ( surveyInstance == null )
		{
			surveyInstance = new SurveyInstance( surveyObj, reactorSection,
					this );
			surveyInstance.setEntryType( ENTRY_TYPE_INCOMPLETE );		
			try
			{
				// Applies the survey's global variables to the new instance. For an anonymous
				// survey, each anonymous variable not marked reset for this instance is also
				// written into respondent state as a JSON object with a value field.
				GlobalVariables globalVars = ( (GlobalVariables) reactorSection
						.getReactorController().getRegisteredPlugin(
								GlobalVariables.class ) )
						.applyGlobalVarsFromSurvey( surveyObj, surveyInstance );
				if ( isAnonymousSurvey )
				{
					for ( String key : anonymousGlobalVars.keySet() )
					{
						String value = anonymousGlobalVars.get( key );
						if ( !globalVars.isGlobalVarReset( key, surveyInstance ) )
						{
							JSONObject jsonObject = new JSONObject();
							jsonObject.put( "value", value );
							globalVars.applyGlobalVarToRespondentState(
									surveyObj.getSurveyId(), key, jsonObject );
						}
					}

				}

			} catch ( JSONException e )
			{
				e.printStackTrace();
			}
			// Removing before putting moves the key to the end of the insertion-ordered map, so
			// getSurveyInstance treats this survey as current even if its object id was registered
			// earlier.
			surveyInstances.remove( surveyObj.getObjectId() );
			surveyInstances.put( surveyObj.getObjectId(), surveyInstance );
			respondentState.clearSurveyTimeout( surveyInstance );
			// startSurvey gives the first question to show, or null when there is none; null leads
			// to the section-closing branch at the end of this method.
			firstQuestion = surveyInstance.startSurvey();
			// Hook data for compassSurveyStarted: the survey list, the instance, and the survey id
			// and type.
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put( "survey_list", getSurveyListJSONObject( reactorSection ) );
			map.put( "survey_instance", surveyInstance );
			map.put( "survey_id", surveyObj.getSurveyId() );
			map.put( "survey_type", surveyObj.getSurveyType() );
			reactorSection.getReactorController().getHookManager()
					.throwHook( "compassSurveyStarted", map );
			// After the start hook the anonymous variables are set again, this time on the
			// instance through setGlobalVar, again skipping any marked reset.
			try
			{
				if ( isAnonymousSurvey )
				{
					GlobalVariables globalVars = (GlobalVariables) reactorSection
							.getReactorController().getRegisteredPlugin(
									GlobalVariables.class );
					for ( String key : anonymousGlobalVars.keySet() )
					{
						String value = anonymousGlobalVars.get( key );
						if ( !globalVars.isGlobalVarReset( key, surveyInstance ) )
						{
							globalVars.setGlobalVar( key, value,
									surveyInstance, false, true );
						}
					}
				}
			} catch ( JSONException e )
			{
				e.printStackTrace();
			}
		} else
		{

			// Same reordering as for a new instance, so the resumed survey becomes the current
			// one.
			surveyInstances.remove( surveyObj.getObjectId() );
			surveyInstances.put( surveyObj.getObjectId(), surveyInstance );

			// The resumed instance continues from its active question rather than from
			// startSurvey.
			firstQuestion = surveyInstance.getActiveQuestion();
			// Resume survey
			HashMap<String, Object> map = new HashMap<String, Object>();
			// The hook map starts empty; a handler may put a Boolean under invoke_survey, and
			// false keeps the resumed instance registered but shows no question.
			reactorSection.getReactorController().getHookManager()
					.throwHook( "compassSurveyResumed", map );
			if ( map.containsKey( "invoke_survey" ) )
				invokeSurvey = (Boolean) map.get( "invoke_survey" );
			surveyInstance.addSurveyTimeStamp( "resumed_timestamps" );
		}
		// With no question to show, the survey section is closed only when the current view
		// belongs to another section, so a survey section that is on screen stays open.
		if ( firstQuestion != null )
		{
			if ( invokeSurvey )
				invokeSurveyItem( surveyInstance, firstQuestion, "next" );
		} else
		{
			// No questions found, close the survey section
			if ( reactorSection.getReactorController().uiController
					.getCurrentViewController().getSection() != surveyInstance
					.getSection() )
			{
				reactorSection.getReactorController().closeSection(
						surveyInstance.getSection() );
				Console.println( "Cannot invoke survey, no questions found or shown, closing survey section" );
			}

		}
	}

	/**
	 * Assumes SurveyListController is registered as a plugin; the list goes into the
	 * compassSurveyStarted hook data.
	 */
	public JSONObject getSurveyListJSONObject(ReactorSection section) {
		SurveyListController slc = (SurveyListController) section.getReactorController().getRegisteredPlugin( SurveyListController.class );
		return slc.getSurveyList();
	}

	/**
	 * Returns the topmost running survey instance
	 * @return The topmost running survey instance
	 */
	public SurveyInstance getCurrentSurveyInstance()
	{
		// The map keeps insertion order and invokeSurvey re-inserts on each invocation, so the
		// last key is the most recently invoked survey. The key array is rebuilt on each call, in
		// time linear in the number of instances.
		if ( surveyInstances.size() == 0 )
			return null;
		Object[] keys = surveyInstances.keySet().toArray( new String[0] );
		String lastKey = (String) keys[keys.length - 1];
		return surveyInstances.get( lastKey );
	}

	/**
	 * Looks up by the survey object id used as the map key in invokeSurvey; an unknown id gives
	 * null.
	 */
	public SurveyInstance getSurveyInstance( String surveyInstanceId )
	{
		return surveyInstances.get( surveyInstanceId );
	}

	/**
	 * Gives the same result as getCurrentSurveyInstance; the macro handlers in this class use this
	 * no-argument form.
	 */
	public SurveyInstance getSurveyInstance()
	{

		if ( surveyInstances.size() == 0 )
			return null;
		Object[] keys = surveyInstances.keySet().toArray( new String[0] );
		String lastKey = (String) keys[keys.length - 1];
		return surveyInstances.get( lastKey );
	}

	/**
	 * Drops every registered instance without saving anything; afterwards getSurveyInstance
	 * returns null until invokeSurvey runs again.
	 */
	public void resetSurveyInstances()
	{
		surveyInstances.clear();
	}

	/**
	 * Handles targets specified in the script that are related to compass
	 * surveys. All targets used for a specific purpose should be prefixed with
	 * __
	 * This method should be called prior to executing the target normally, so
	 * that the controller might handle the survey-related target instead.
	 *
	 * @param reactorSection The ReactorSection to handle the target in
	 * @param sourceUI The UserInterface that invoked the target
	 * @param target The target to handle
	 * @return boolean <code>true</code>, if the target was related to a compass
	 *         survey and the target was handled (by a SurveyInstance) and the
     *         caller should not continue handling this target.
     *         <code>false</code>, if the target was not handled here and it
     *         should be handled by the content object.
	 */
	public boolean invokeTarget( ReactorSection reactorSection, UserInterface sourceUI,
			String target )
	{
		// While a delayed gotonext is pending, only its own thread handles
		// targets here.
		GotoNextTask pendingTask = currentGotoNextTask;
		// Returning false here makes the caller handle the target as ordinary content while
		// another thread's delayed gotonext is pending.
		if ( pendingTask != null
				&& pendingTask.gotoNextTaskThread != Thread
						.currentThread() )
		{
			return false;
		}
		// A choice view with a positive quiz delay gets a scheduled gotoNext instead of an
		// immediate one; a delay of 0 or less moves on at once.
		if ( isMacro( target, TARGET_MACRO_GOTO_NEXT ) )
		{

			if ( sourceUI instanceof ChoiceInputViewController )
			{
				ChoiceInputViewController citvc = (ChoiceInputViewController) sourceUI;
				if ( citvc.getQuizNextDelay() > 0 )
				{
					scheduleGotoNext( target, sourceUI,
							citvc.getQuizNextDelay(), reactorSection );
					return true;
				}
			}
			gotoNext( sourceUI, reactorSection );
			return true;
		} else if ( isMacro( target, TARGET_MACRO_GOTO_PREVIOUS ) )
		{
			// A first parameter of "1" steps back one extra question; any other value, or none,
			// steps back once.
			gotoPrevious( sourceUI, reactorSection,
					"1".equals( Script.getFirstParameter( target ) ) );
			return true;
		} else if ( isMacro( target, TARGET_MACRO_GOTO_PREVIOUS_MENU ) )
		{
			gotoPreviousMenuFromSource( sourceUI, reactorSection,
					"1".equals( Script.getFirstParameter( target ) ) );
			return true;
		} else if ( isMacro( target, TARGET_MACRO_GOTO ) )
		{
			// With a running survey the item reference may contain functions and is resolved by
			// the instance's expression evaluator first; without one it is passed on as written
			// and gotoItem only logs.
			SurveyInstance surveyInstance = getSurveyInstance();
			if ( surveyInstance != null )
			{
				String gotoItem = Script.getFirstParameter( target );
				gotoItem = surveyInstance.expressionEvaluator
						.resolveFunctionString( gotoItem, false );
				gotoItem( gotoItem, sourceUI, reactorSection );
			} else
			{
				gotoItem( Script.getFirstParameter( target ), sourceUI,
						reactorSection );
			}
			return true;
		} else if ( isMacro( target, TARGET_MACRO_END_SURVEY ) )
		{

			// Without a running survey the macro is still consumed and nothing happens. The entry
			// type set here is what surveyFinished reports in its hook; running is cleared before
			// the hook and the end target runs last.
			SurveyInstance surveyInstance = getSurveyInstance();
			if ( surveyInstance != null )
			{
				// Mark the survey as finished, and invoke end target
				if ( PARAMETER_SCREEN_OUT.equals( Script
						.getFirstParameter( target ) ) )
				{
					surveyInstance.invalidateCheckpoint();
					surveyInstance.setEntryType( ENTRY_TYPE_SCREENED_OUT );
				} else if ( PARAMETER_QUOTA_FULL.equals( Script
						.getFirstParameter( target ) ) )
				{
					surveyInstance.invalidateCheckpoint();
					surveyInstance.setEntryType( ENTRY_TYPE_QUOTA_FULL );
				} else if ( PARAMETER_COMPLETE.equals( Script
						.getFirstParameter( target ) ) )
				{
					surveyInstance.invalidateCheckpoint();
					surveyInstance.setEntryType( ENTRY_TYPE_COMPLETE );
				}

				surveyInstance.surveyRunning = false;
				surveyFinished( reactorSection, surveyInstance );
				reactorSection.invokeTarget( surveyInstance.surveyObject
						.getEndTarget() );
			}
			return true;
		} else if ( isMacro( target, TARGET_MACRO_SAVE_ANSWER ) )
		{
			// An input view whose validateAnswer(true) fails stops here, and the macro still
			// counts as handled so the caller does not run it as a normal target.
			boolean isInputView = sourceUI instanceof InputViewController;

			AnswerPacket ap = null;
			if ( isInputView
					&& !( (InputViewController) sourceUI ).validateAnswer( true ) )
			{
				return true;
			}
			SurveyInstance surveyInstance = getSurveyInstance();
			if ( surveyInstance == null )
			{
				// The message falls back to the text null when there is no source UI.
				Console.println( "Could not answer, survey object not found for "
						+ ( sourceUI == null ? "null" : sourceUI
								.getObject().objectId ) );
			} else if ( isInputView )
			{

				if ( sourceUI instanceof ChoiceInputViewController )
				{
					ChoiceInputViewController choiceInputViewController = (ChoiceInputViewController) sourceUI;
					ap = choiceInputViewController
							.getAnswerPacket( surveyInstance.surveyObject
									.getAnswerSectionId() );
					// An answer number of -1 returns before anything is stored for the question.
					if ( ap.answerNumber == -1 )
						return true;
				} else if ( sourceUI instanceof FormViewController )
				{
					FormViewController formVC = (FormViewController) sourceUI;
					ap = formVC.getAnswerPacket();

					// Prefer the sub-answer of the object id given as third
					// parameter, if present
					AnswerPacket insideAP = ap.getAnswerPacketWithObjectId( Script
							.getParameter( target, 2 ) );
					if ( insideAP != null )
						ap = insideAP;
				} else
				{
					ap = ( (InputViewController) sourceUI ).getAnswerPacket();
				}

				// The packet becomes the main answer of the active question, and dumpSurveyStatus
				// follows each such save.
				surveyInstance.setActiveQuestionMainAnswer( ap );
				surveyInstance.dumpSurveyStatus();

				// VideoRecording
			} else if ( sourceUI instanceof VideoPlayerController
					&& ( (VideoPlayerController) sourceUI ).hasVideoInputView() )
			{
				VideoPlayerController videoController = (VideoPlayerController) sourceUI;

				if ( !videoController.validateAnswer( true ) )
					return true;

				// For a video player with a video input view, the packet carries video information
				// under the active question's main answer id.
				ap = videoController
						.getAnswerPacketWithVideoInfo( surveyInstance
								.getActiveQuestion().mainAnswerId );

				surveyInstance.setActiveQuestionMainAnswer( ap );
				surveyInstance.dumpSurveyStatus();

			} else
				Console.w( "Survey answering is not implemented for object type "
						+ sourceUI.getClass().getName() );

			return true;

		} else if ( isMacro( target, TARGET_MACRO_SAVE_SURVEY ) )
		{
			String surveyObjId = null;
			surveyObjId = Script.getFirstParameter( target );
			// The first parameter names the survey object id to save; saveSurvey falls back to the
			// current instance when it is empty.
			saveSurvey( surveyObjId, sourceUI, reactorSection );
			return true;
		} else if ( isMacro( target, TARGET_MACRO_HAS_SAVED_ENTRIES ) )
		{
			// Parameter order is target-if-found, target-if-none, survey id. Without the third
			// parameter any saved survey object folder counts; with it only that survey's files
			// count. For example, with targets a and b and no saved folders, b is invoked.
			File[] list = null;
			String surveyId = Script.getThirdParameter( target );
			if ( surveyId == null )
			{
				list = SurveyFileStore.listSurveyObjectFolders();
			} else
			{
				list = SurveyFileStore.listSurveyFiles( surveyId );
			}
			if ( list == null || list.length <= 0 )
			{
				if ( Script.getSecondParameter( target ) != null )
					reactorSection.invokeTarget(
							Script.getSecondParameter( target ), sourceUI );
			} else
			{
				if ( Script.getFirstParameter( target ) != null )
					reactorSection.invokeTarget(
							Script.getFirstParameter( target ), sourceUI );
			}
			return true;
		} else if ( isMacro( target, TARGET_MACRO_SET_UPLOAD_SAVED_SURVEY_TARGET ) )
		{
			// Stores the first parameter on the section as onAllReceiptsReceived; returning false
			// lets the caller go on to handle the same target as ordinary content.
			String onAllTarget = Script.getFirstParameter( target );
			Script.getSecondParameter( target );
			reactorSection.onAllReceiptsReceived = onAllTarget;
			return false;
		} else if ( isMacro( target, TARGET_MACRO_UPLOAD_SAVED_SURVEY ) )
		{
			// Five positional parameters, 0 to 4: target when all uploads succeed, error target,
			// error message, prompt and survey id, passed on as Script.getParameter returns them.
			String onAllTarget = Script.getParameter( target, 0 );
			String onErrorTarget = Script.getParameter( target, 1 );
			String errorMessage = Script.getParameter( target, 2 );
			String prompt = Script.getParameter( target, 3 );
			String surveyId = Script.getParameter( target, 4 );
			surveyUploadHandler.uploadSavedSurveys( surveyId, reactorSection,
					onAllTarget, onErrorTarget, errorMessage, prompt );
			return true;
		} else if ( isMacro( target, TARGET_MACRO_RESET_SURVEY ) )
		{
			// A paused entry is left untouched; the macro counts as handled either way.
			SurveyInstance surveyInstance = getSurveyInstance();
			if ( surveyInstance != null )
			{
				if ( surveyInstance.getEntryType()
						.equals( ENTRY_TYPE_PAUSED ) )
				{
					// Cannot reset a paused survey
				} else
					surveyInstance.resetSurvey( reactorSection );
			}
			return true;
		} else if ( isMacro( target, TARGET_MACRO_SET_VARIABLE ) )
		{
			// A quoted value containing $ is compiled as section text; any other value goes to the
			// expression resolver, and the raw value is used when that gives null. A third
			// parameter of "1" sets the flag passed to setVariable. Without an instance this
			// returns false.
			SurveyInstance surveyInstance = getSurveyInstance();
			if ( surveyInstance != null )
			{
				String varName = Script.getFirstParameter( target );
				String varValue = Script.getSecondParameter( target );
				String flagParam = Script.getThirdParameter( target );
				String resolvedValue = null;
				if ( Script.isQuoted( varValue ) && varValue.indexOf( '$' ) != -1 )
				{
					CharSequence evaluatedText = reactorSection
							.getCompiledText( varValue );
					resolvedValue = evaluatedText.toString();
				} else
				{
					resolvedValue = surveyInstance.expressionEvaluator.expressionResolver
							.resolveValue( varValue );
				}
				surveyInstance.setVariable( ( varName ),
						resolvedValue != null ? resolvedValue : varValue,
						( flagParam != null && ( flagParam.equals( "1" ) ) ) ? true : false );
				return true;
			} else
			{
				Console.println( "Could not set variable, survey instance not found for "
						+ sourceUI.getObject().objectId );
			}
			return false;
		} else if ( isMacro( target, TARGET_MACRO_SET_MENUSTATE ) )
		{
			// The three menu-state macros are always consumed, even when no survey instance is
			// running.
			setMenuStateWithTarget( target, sourceUI, reactorSection );
			return true;
		} else if ( isMacro( target, TARGET_MACRO_GET_MENUSTATE ) )
		{
			getMenuStateWithTarget( target, sourceUI, reactorSection );
			return true;
		} else if ( isMacro( target, TARGET_MACRO_SET_ALL_MENUSTATES ) )
		{
			setAllMenuStatesWithTarget( target, sourceUI, reactorSection );
			return true;
		} else if ( isMacro( target, TARGET_MACRO_SET_QUESTION_ANSWER ) )
		{
			SurveyInstance surveyInstance = getSurveyInstance();
			if ( surveyInstance != null && sourceUI != null )
			{
				// Parameters are a question reference, optionally question.subId, a value and an
				// optional answer type. A $ in the value makes the section compile it; a value
				// wrapped in single quotes then loses them, so 'abc' becomes abc.
				String questionRef = Script.getFirstParameter( target );
				String answerValue = Script.getSecondParameter( target );
				if ( answerValue.indexOf( '$' ) != -1 )
				{
					CharSequence evaluatedText = reactorSection
							.getCompiledText( answerValue );
					answerValue = evaluatedText.toString();
				}
				// Remove quotes from answer value
				if ( answerValue.length() >= 2 && answerValue.startsWith( "'" )
						&& answerValue.endsWith( "'" ) )
				{
					answerValue = answerValue.substring( 1,
							answerValue.length() - 1 );
				}
				String answerType = Script.getThirdParameter( target );
				// An empty type string counts as absent, letting the content object's class pick
				// the branch below.
				if ( answerType != null && answerType.length() == 0 )
					answerType = null;

				// Defaults are the active question's item id and the source UI's object; a
				// resolved reference replaces both.
				QuestionInstance qi = surveyInstance.getActiveQuestion();
				ContentObject currentCO = sourceUI.getObject();
				String currentAnswerId = qi.itemId;
				String subId = null;

				// Only the first dot splits: for q3.2.1 the question part is q3 and the sub id is
				// 2.1.
				int delimPos = questionRef.indexOf( "." );
				if ( delimPos != -1 )
				{
					subId = questionRef.substring( delimPos + 1 );
					questionRef = questionRef.substring( 0, delimPos );
				}

				if ( questionRef != null )
				{
					// The reference is resolved by the instance and looked up among the survey's
					// questions; an unknown question is logged and the macro still counts as
					// handled.
					questionRef = surveyInstance
							.resolveItemReference( questionRef );
					CompassSurveyItem csi = surveyInstance.surveyObject.surveyItemsRoot
							.findQuestion( questionRef );
					if ( csi == null )
					{
						Console.println( "ERROR, could not find question in the survey object" );
						return true;
					}
					currentCO = (ContentObject) surveyInstance.reactorSection.
							getObject( surveyInstance.getInvokeTarget( csi ) );
					// Inside a looping folder the answer id gets the prefix from the folder's last
					// loop state; with no loop state the active question's id stays in use.
					if ( csi.parentFolder.isLoopingFolder( surveyInstance ) )
					{
						LoopState loop = surveyInstance.getLastLoopState( csi.parentFolder.itemId );
						if ( loop != null )
							currentAnswerId = loop
									.getPrefixedAnswerId( csi.itemId );
					} else
					{
						currentAnswerId = csi.itemId;
					}
				}
				String sectionId = surveyInstance.surveyObject
						.getAnswerSectionId();
				// determine correct question type
				DateInput dateQuestion = surveyInstance
						.getDateInputForContentObject( currentCO );
				TextInput textQuestion = surveyInstance
						.getTextInputForContentObject( currentCO );
				ChoiceInput choiceQuestion = surveyInstance
						.getChoiceInputForContentObject( currentCO );
				String currentCOType = currentCO.getPropertyString( "type",
						null );

				AnswerPacket answerPacket = null;

				// Branches are tried in order and the first match wins. An explicit type string
				// selects its branch directly, while the class checks apply only when no type was
				// given.
				if ( ( answerType == null && currentCO instanceof ChoiceInput )
						|| "choice".equals( answerType ) )
				{
					answerPacket = null;
					try
					{
						// Use constructor that determines if include answer is
						// present. Can also determine other types of answers
						// correctly (e.g. considered answers)
						if ( ( currentCO.hasProperty( "has-include" ) && choiceQuestion != null ) )
							answerPacket = new AnswerPacket( sectionId, currentAnswerId, answerValue );

						if ( answerPacket == null )
						{
							int value = Integer.parseInt( answerValue, 10 );
							answerPacket = new AnswerPacket(
									10, sectionId,
									currentAnswerId, value );
						}

					} catch ( NumberFormatException e )
					{
						Console.println( "Could not set answer - could not parse integer answer." );
					}
				} else if ( answerType == null
						&& currentCO instanceof MultiChoiceInput || "multichoice".equals( answerType ) )
				{
					answerPacket = null;

					// Parse "[xx,..,yy]" or "(xx,..,yy)"
					try
					{
						int parPos0 = 0;
						int parPos1 = answerValue.length();

						// Only one matching outer pair is removed: [1,3] and (1,3) both become
						// 1,3, while [1,3) keeps its brackets and then fails to parse as integers.
						if ( ( answerValue.charAt( 0 ) == '[' && answerValue
								.charAt( answerValue.length() - 1 ) == ']' )
								|| ( answerValue.charAt( 0 ) == '(' && answerValue
										.charAt( answerValue.length() - 1 ) == ')' ) )
						{
							parPos0 = 1;
							parPos1 -= 1;
						}

						answerValue = answerValue.substring( parPos0, parPos1 );

						// Use constructor that determines if include answer is
						// present. Can also determine other types of answers
						// correctly (e.g. considered answers)
						if ( ( currentCO.hasProperty( "has-include" ) ) )
							answerPacket = new AnswerPacket( sectionId, currentAnswerId, answerValue );

						if ( answerPacket == null )
						{
							// Every listed id is marked selected: 1,3 gives values {1,3} and
							// selects {true,true}. The parts are not trimmed, so a space after a
							// comma makes parseInt fail.
							String[] valueStrings = answerValue.split( "," );
							int[] values = new int[valueStrings.length];
							boolean[] selects = new boolean[values.length];
							for ( int i = 0; i < values.length; i++ )
							{
								values[i] = Integer.parseInt(
										valueStrings[i], 10 );
								selects[i] = true;
							}
							answerPacket = new AnswerPacket( sectionId,
									currentAnswerId, values, selects );
						}

					} catch ( NumberFormatException e )
					{
						Console.println( "Could not set answer - could not parse integer answer." );
					}
				} else if ( ( answerType == null && currentCO instanceof Form && ( "multiple_text".equals( currentCOType ) || "multiple_numeric".equals( currentCOType ) ) )
						|| ( textQuestion != null && ( "multiple_text".equals( answerType ) || "multiple_numeric"
								.equals( answerType ) ) ) )
				{
					if ( answerType == null )
						answerType = currentCOType;

					List<AnswerPacket> answers = new LinkedList<AnswerPacket>();

					// The sub-answer id is answerId.subId; without a dot in the reference subId is
					// null and the id ends in .null.
					String currentSubAnswerId = currentAnswerId + "." + subId;
					// Earlier sub-answers of type 9 are carried over, except the one being
					// replaced and the stored type entry. The new value and a fresh type entry are
					// then appended, so the rebuilt list ends with the type entry.
					AnswerPacket areadyAnswListAP = surveyInstance
							.getAnswer( currentAnswerId );
					if ( areadyAnswListAP != null
							&& areadyAnswListAP.ansPackets != null )
					{
						ReactorPacket[] subAnswPackets = areadyAnswListAP.ansPackets;
						for ( ReactorPacket rPacket : subAnswPackets )
						{
							AnswerPacket subAP = (AnswerPacket) rPacket;
							if ( 9 == subAP
									.getType()
									&& !"type"
											.equals( subAP.answerId ) )
							{
								if ( currentSubAnswerId
										.equals( subAP.answerId ) ) // skip
																	// old
																	// entry
								{
									continue;
								}
								answers.add( new AnswerPacket( sectionId,
										subAP.answerId, subAP.asString() ) );
							}
						}
					}
					answers.add( new AnswerPacket( sectionId,
							currentSubAnswerId, answerValue ) );
					answers.add( new AnswerPacket( sectionId, "type",
							answerType ) );

					answerPacket = new AnswerPacket( sectionId, currentAnswerId, answers.toArray( new AnswerPacket[answers.size()] ) );

				} else if ( ( answerType == null && currentCO instanceof Form && "multitype"
						.equals( currentCOType ) ) )
				{
					if ( answerType == null )
						answerType = currentCOType;

					String currentSubAnswerId = currentAnswerId + "." + subId;

					List<AnswerPacket> answers = new LinkedList<AnswerPacket>();

					// Important that we retain old answers/values for this
					// multitype object.

					AnswerPacket areadyAnswListAP = surveyInstance
							.getAnswer( currentAnswerId );
					if ( areadyAnswListAP != null
							&& areadyAnswListAP.ansPackets != null )
					{
						ReactorPacket[] subAnswPackets = areadyAnswListAP.ansPackets;
						for ( ReactorPacket rPacket : subAnswPackets )
						{
							AnswerPacket subAP = (AnswerPacket) rPacket;
							if ( 9 == subAP
									.getType()
									&& !"type"
											.equals( subAP.answerId ) )
							{
								if ( currentSubAnswerId
										.equals( subAP.answerId ) ) // skip
																	// old
																	// entry
								{
									continue;
								}
								answers.add( new AnswerPacket( sectionId,
										subAP.answerId, subAP.asString() ) );

							}
						}
					}

					answers.add( new AnswerPacket( sectionId,
							currentSubAnswerId, answerValue ) );
					answers.add( new AnswerPacket( sectionId, "type",
							answerType ) );

					answerPacket = new AnswerPacket( sectionId,
							currentAnswerId,
							answers.toArray( new AnswerPacket[answers.size()] ) );

				} else if ( ( answerType == null && currentCO instanceof Form && "feedback"
						.equals( currentCOType ) ) )
				{
					if ( answerType == null )
						answerType = currentCOType;

					String currentSubAnswerId = currentAnswerId + "." + subId;

					List<AnswerPacket> answers = new LinkedList<AnswerPacket>();

					String itemId = currentAnswerId;

					// Keep earlier sub-answers except the one being replaced
					AnswerPacket areadyAnswListAP = surveyInstance.getAnswer( itemId );
					if ( areadyAnswListAP != null && areadyAnswListAP.ansPackets != null )
					{
						ReactorPacket[] subAnswPackets = areadyAnswListAP.ansPackets;
						for ( ReactorPacket rPacket : subAnswPackets )
						{
							AnswerPacket subAP = (AnswerPacket) rPacket;
							if ( 9 == subAP.getType() &&
								 !"type".equals( subAP.answerId )
							   )
							{
								if ( currentSubAnswerId.equals( subAP.answerId ) ) // skip old entry
								{
									continue;
								}

								answers.add( new AnswerPacket( sectionId, subAP.answerId, subAP.asString() ) );
							}
						}
					}

					answers.add( new AnswerPacket( sectionId, currentSubAnswerId, answerValue ) );
					answers.add( new AnswerPacket( sectionId, "type", answerType ) );

					answerPacket = new AnswerPacket( sectionId, currentAnswerId,
							answers.toArray( new AnswerPacket[answers.size()] ) );

				} else if ( ( answerType == null && currentCO instanceof TextInput && ( (TextInput) currentCO )
						.getObjectType() == 7 )
						|| "numeric".equals( answerType ) )
				{
					try
					{
						int numValue = Integer.parseInt( answerValue, 10 );
						answerPacket = new AnswerPacket(
								11, sectionId,
								currentAnswerId, numValue );
					} catch ( NumberFormatException e )
					{
						Console.println( "Could not set answer - could not parse integer answer." );
					}
				} else if ( ( answerType == null
						&& currentCO instanceof Form && textQuestion != null && textQuestion
						.getObjectType() == 7 )
						|| ( "numeric".equals( answerType ) && textQuestion != null ) )
				{
					try
					{
						int numValue = Integer.parseInt( answerValue, 10 );
						answerPacket = new AnswerPacket(
								11, sectionId,
								currentAnswerId, numValue );
					} catch ( NumberFormatException e )
					{
						Console.println( "Could not set answer - could not parse integer answer." );
					}
				} else if ( ( answerType == null && currentCO instanceof DateInput )
						|| "date".equals( answerType ) )
				{
					answerPacket = new AnswerPacket( sectionId, currentAnswerId,
							DateInput.stringToDate( answerValue ) );
				} else if ( ( answerType == null
						&& currentCO instanceof Form && dateQuestion != null )
						|| ( "date".equals( answerType ) && dateQuestion != null ) )
				{

					// Using new date timestamp
					DateTimeHandler dth = (DateTimeHandler) surveyInstance.reactorSection.getReactorController().getRegisteredPlugin( DateTimeHandler.class );
					// The Form date variant parses through the registered DateTimeHandler's
					// getTimeStamp instead of DateInput.stringToDate.
					Date dateAnswer = dth.getTimeStamp( answerValue );
					answerPacket = new AnswerPacket( sectionId, currentAnswerId, dateAnswer );
				} else if ( ( answerType == null
						&& currentCO instanceof TextInput && ( (TextInput) currentCO )
						.getObjectType() == 5 )
						|| "text".equals( answerType ) )
				{
					answerPacket = new AnswerPacket( sectionId, currentAnswerId,
							answerValue );
				} else if ( ( answerType == null
						&& currentCO instanceof Form && textQuestion != null && textQuestion
						.getObjectType() == 5 )
						|| ( "text".equals( answerType )  && textQuestion != null ) )
				{
					answerPacket = new AnswerPacket( sectionId, currentAnswerId,
							answerValue );
				} else if ( ( answerType == null && currentCO instanceof Form && choiceQuestion != null && choiceQuestion
						.getObjectType() == 6 )
						|| ( "slider".equals( answerType ) && choiceQuestion != null ) )
				{
					try
					{
						int value = Integer.parseInt( answerValue, 10 );
						answerPacket = new AnswerPacket(
								10, sectionId,
								currentAnswerId, value );
					} catch ( NumberFormatException e )
					{
						Console.println( "Could not set answer - could not parse slider answer." );
					}
				} else if ( ( answerType == null
						&& currentCO instanceof BarcodeInput && ( (BarcodeInput) currentCO )
						.getObjectType() == 39 )
						|| "barcode".equals( answerType ) )
				{
					answerPacket = new AnswerPacket( sectionId, currentAnswerId,
							answerValue );
				}

				// The packet is stored as a sub-answer of the active question and checkpointed;
				// when every branch failed, the value is only logged.
				if ( answerPacket != null )
				{
					surveyInstance.setActiveQuestionSubAnswer( answerPacket );
					surveyInstance.checkpoint();
				} else
					Console.println( "Could not set answer - could not find the correct question type." );
			} else
				Console.println( "Could not set answer, survey instance not found for object" );
			return true;
		} else if ( isMacro( target, TARGET_MACRO_APPEND_QUESTION_ANSWER ) )
		{
			SurveyInstance surveyInstance = getSurveyInstance();
			if ( surveyInstance != null && sourceUI != null )
			{
				// Unlike setans, only the multichoice form is supported here, the reference has no
				// sub id part and single quotes are not stripped.
				String questionRef = Script.getFirstParameter( target );
				String answerValue = Script.getSecondParameter( target );
				if ( answerValue.indexOf( '$' ) != -1 )
				{
					CharSequence evaluatedText = reactorSection
							.getCompiledText( answerValue );
					answerValue = evaluatedText.toString();
				}
				String answerType = Script.getThirdParameter( target );
				if ( answerType != null && answerType.length() == 0 )
					answerType = null;

				QuestionInstance qi = surveyInstance.getActiveQuestion();
				ContentObject currentCO = sourceUI.getObject();
				String currentAnswerId = qi.itemId;

				if ( questionRef != null )
				{
					questionRef = surveyInstance
							.resolveItemReference( questionRef );
					CompassSurveyItem csi = surveyInstance.surveyObject.surveyItemsRoot
							.findQuestion( questionRef );
					if ( csi == null )
					{
						Console.println( "ERROR, could not find question in the survey object" );
						return true;
					}
                    currentCO = (ContentObject) surveyInstance.reactorSection.
							getObject( surveyInstance.getInvokeTarget( csi ) );
					if ( csi.parentFolder.isLoopingFolder( surveyInstance ) )
					{
						LoopState loop = surveyInstance.getLastLoopState( csi.parentFolder.itemId );
						if ( loop != null )
							currentAnswerId = loop
									.getPrefixedAnswerId( csi.itemId );
					} else
					{
						currentAnswerId = csi.itemId;
					}
				}
				String sectionId = surveyInstance.surveyObject
						.getAnswerSectionId();
				AnswerPacket answerPacket = null;

				if ( ( answerType == null
						&& currentCO instanceof MultiChoiceInput ) ||
						"multichoice".equals( answerType ) )
				{
					try
					{

						// Parse "[xx,..,yy]" or "(xx,..,yy)"

						int parPos0 = 0;
						int parPos1 = answerValue.length();
						if ( ( answerValue.charAt( 0 ) == '[' && answerValue
								.charAt( answerValue.length() - 1 ) == ']' )
								|| ( answerValue.charAt( 0 ) == '(' && answerValue
										.charAt( answerValue.length() - 1 ) == ')' ) )
						{
							parPos0 = 1;
							parPos1 -= 1;
						}
						answerValue = answerValue.substring( parPos0, parPos1 );

						Vector<Integer> values = new Vector<Integer>();
						Vector<Boolean> selects = new Vector<Boolean>();

						String[] valueStrings = answerValue.split( "," );
						for ( int i = 0; i < valueStrings.length; i++ )
						{
							values.add( Integer.parseInt( valueStrings[i], 10 ) );
							selects.add( true );
						}

                        // The earlier answer is merged only when it has type 45: new ids come
                        // first, followed by old ids not among them with their stored flags.
                        // Stored {2,5} with flags {true,false} plus new 5,7 gives {5,7,2} with
                        // {true,true,true}.
                        AnswerPacket ap = surveyInstance.getAnswer( currentAnswerId );

						// Keep earlier selections not given in the new value
						if ( ap != null && ap.getType() == 45 )
						{
							int ids[] = ap.answerIds;
							boolean selects2[] = ap.answerSelects;
							for ( int i = 0; i < ids.length; i++ )
							{
								if ( !values.contains( ids[i] ) )
								{
									values.add( ids[i] );
									selects.add( selects2[i] );
								}
							}
						}

					 // The vectors are copied into primitive arrays for the AnswerPacket
					 // constructor; both have the same size because every add pairs a value with a
					 // flag.
					 int [] ss = new int[values.size()];
					 boolean [] ssb = new boolean[selects.size()] ;
					 for (int i = 0; i < ss.length; i++) {
						ss[i] = values.get(i);
						ssb[i] = selects.get(i);
					 }

					 answerPacket = new AnswerPacket( sectionId, currentAnswerId, ss, ssb );

					} catch ( NumberFormatException e )
					{
						Console.println( "Could append answer - could not parse integer answer." );
					}
				}

				if ( answerPacket != null )
				{
					surveyInstance.setActiveQuestionSubAnswer( answerPacket );
					surveyInstance.checkpoint();
				} else
					Console.println( "Could not append answer - could not find the correct question type." );
			} else
				Console.println( "Could not append answer, survey instance not found for object" );
			return true;
		} else if ( isMacro( target, TARGET_MACRO_RESET_QUESTION_ANSWER ) )
		{
			SurveyInstance surveyInstance = getSurveyInstance();
			if ( surveyInstance != null && sourceUI != null )
			{
				// The reference is resolved the same way as in setans, including the loop prefix,
				// but the question's content object is not used afterwards.
				String questionRef = Script.getFirstParameter( target );

				QuestionInstance qi = surveyInstance.getActiveQuestion();
				ContentObject currentCO = sourceUI.getObject();
				String currentAnswerId = qi.itemId;

				if ( questionRef != null )
				{
					questionRef = surveyInstance.resolveItemReference( questionRef );
					CompassSurveyItem csi = surveyInstance.surveyObject.surveyItemsRoot
							.findQuestion( questionRef );
					if ( csi == null )
					{
						Console.println( "ERROR, could not find question in the survey object" );
						return true;
					}
					currentCO = (ContentObject) surveyInstance.reactorSection.
							getObject( surveyInstance.getInvokeTarget( csi ) );
					if ( csi.parentFolder.isLoopingFolder( surveyInstance ) )
					{
						LoopState loop = surveyInstance.getLastLoopState( csi.parentFolder.itemId );
						if ( loop != null )
							currentAnswerId = loop
									.getPrefixedAnswerId( csi.itemId );
					} else
					{
						currentAnswerId = csi.itemId;
					}
				}
				String sectionId = surveyInstance.surveyObject
						.getAnswerSectionId();

				// The answer is replaced by the marker value [__resetAnswer:1];
				// handleDeprecatedPostConditions treats a main answer for which
				// isResetAnswerPacket is true as no answer.
				surveyInstance.setActiveQuestionSubAnswer(
						new AnswerPacket( sectionId, currentAnswerId,
						"[__resetAnswer:1]" ) ) ;

				surveyInstance.checkpoint();
				return true;
			}
			// Without an instance or source UI this returns false, so the caller handles the
			// target normally.
			return false;
		} else if ( isMacro( target, TARGET_MACRO_USER_PAUSE ) )
		{
			SurveyInstance surveyInstance = getSurveyInstance();
			if ( surveyInstance != null )
			{
				// Entry type, pause timestamp and checkpoint are set before saveSurvey, which then
				// records the paused type in respondent state and keeps the pause/resume
				// timestamps because the type is paused.
				surveyInstance.setEntryType( ENTRY_TYPE_PAUSED );
				surveyInstance.addSurveyTimeStamp( "paused_timestamps" );
				surveyInstance.checkpoint();
				AnswerPacket ap = surveyInstance.getSurveyAnswerPacket( true );
				surveyInstance.surveyRunning = false;
				saveSurvey( surveyInstance.surveyObject.objectId, sourceUI,
						reactorSection );

				String targetAttr = surveyInstance.surveyObject
						.getProperty( PROPERTY_PAUSE_TARGET );
				if ( targetAttr == null )
					targetAttr = surveyInstance.surveyObject.xmlElement
							.getPropertyValue( PROPERTY_PAUSE_TARGET );
				// Without a pause target only a message is logged; the pause hook still fires
				// afterwards.
				if ( targetAttr != null )
					reactorSection.invokeTarget( targetAttr, reactorSection.getCurrentUI() );
				else
					Console.println( "No pause target specified - should enter some default behaviour here" );
				onSurveyPause( reactorSection, surveyInstance );
			} else
			{
				Console.println( "Error: can't pause survey. No survey instance found" );
			}
			return true;
		} else if ( isMacro( target, TARGET_MACRO_USER_STOP ) )
		{
			// The instance is looked up under s followed by the parameter. When none is found, a
			// load target is built whose second argument is a __userstop call for the same id.
			String surveyObjId = Script.getFirstParameter( target );
			String openSurveyTarget = "__lc_open_survey("+surveyObjId+")";
			SurveyInstance surveyInstance = getSurveyInstance( "s"
					+ surveyObjId );
			if ( surveyInstance != null )
			{
				// The entry is saved as incomplete unless the survey is one-time without
				// terminate-participation-upon-quit; a saved one-time survey also has its
				// reminders deactivated.
				if ( !surveyInstance.surveyObject.isOneTimeSurvey() ||
						surveyInstance.getSurveyObject().isTerminateParticipationUponQuitEnabled() )
				{
					surveyInstance.setEntryType( ENTRY_TYPE_INCOMPLETE );
					AnswerPacket ap = surveyInstance.getSurveyAnswerPacket( true );
					surveyInstance.surveyRunning = false;
					surveyInstance.invalidateCheckpoint();
					saveSurvey( surveyInstance.surveyObject.objectId, sourceUI,
							reactorSection );
					if ( surveyInstance.surveyObject.isOneTimeSurvey() )
					{
						LumiCompassReminderManager.deactivateReminders( surveyInstance.surveyObject.getSurveyId(), reactorSection );
					}
				} else
				{
					// One-time survey: stop without saving an entry
					surveyInstance.surveyRunning = false;
					surveyInstance.invalidateCheckpoint();
				}

				// Falls back to the survey's end target when no restart target is set on the
				// object or its XML element.
				String targetAttr = surveyInstance.surveyObject
						.getProperty( PROPERTY_RESTART_TARGET );
				if ( targetAttr == null )
					targetAttr = surveyInstance.surveyObject.xmlElement
							.getPropertyValue( PROPERTY_RESTART_TARGET );
				if ( targetAttr != null )
					reactorSection.invokeTarget( targetAttr, reactorSection.getCurrentUI() );
				else
					reactorSection
							.invokeTarget( surveyInstance.surveyObject
									.getEndTarget() );
				// The source UI is closed before the quit hook, and the open-survey target for the
				// same id runs last.
				if ( sourceUI != null )
					sectionCloseUI( reactorSection, sourceUI );
				onSurveyQuit( reactorSection, surveyInstance );
				reactorSection.invokeTarget(openSurveyTarget);
			} else
			{
				String loadSurveyTarget = "__lc_load_survey("+surveyObjId+","+ "__userstop("+surveyObjId+")"+")";
				reactorSection.invokeTarget( loadSurveyTarget );
			}
			return true;
		} else if ( isMacro( target, TARGET_MACRO_ERROR_STOP ) )
		{
			// Saves directly through SurveyFileStore instead of saveSurvey, so respondent state is
			// not updated and no compassSurveySaved hook fires for an error entry.
			SurveyInstance surveyInstance = getSurveyInstance();
			if ( surveyInstance != null )
			{
				surveyInstance.setEntryType( ENTRY_TYPE_ERROR );
				AnswerPacket ap = surveyInstance.getSurveyAnswerPacket( true );
				surveyInstance.surveyRunning = false;
				surveyInstance.invalidateCheckpoint();
				SurveyFileStore
						.saveSurvey( ap, surveyInstance.surveyStartTime,
								surveyInstance.surveyObject.objectId );

				String targetAttr = surveyInstance.surveyObject
						.getProperty( PROPERTY_SURVEY_ERROR_TARGET );
				if ( targetAttr == null )
					targetAttr = surveyInstance.surveyObject.xmlElement
							.getPropertyValue( PROPERTY_SURVEY_ERROR_TARGET );
				if ( targetAttr != null )
					reactorSection.invokeTarget( targetAttr, reactorSection.getCurrentUI() );
				else
					reactorSection
							.invokeTarget( surveyInstance.surveyObject
									.getEndTarget() );
				if ( sourceUI != null )
					sectionCloseUI( reactorSection, sourceUI );
			}
			return true;
		} else if ( isMacro( target, TARGET_MACRO_GOTO_LINK ) )
		{
			// Parameters are url, open mode, title and back target; the mode defaults to "0". Url
			// and title are compiled as section text, and a quoted url has its outer quotes
			// dropped.
			String url = Script.getFirstParameter( target );
			String openAsParam = Script.getSecondParameter( target );
			String title = Script.getThirdParameter( target );
			String backTarget = Script.getParameter( target, 3 );

			// Default to a normal link
			if ( openAsParam == null )
				openAsParam = "0";

			url = reactorSection.getCompiledText( url ).toString();
			if ( title != null )
				title = reactorSection.getCompiledText( title ).toString();

			if ( Script.isQuoted( url ) )
				url = url.substring( 1, url.length() - 1 );

			// "1" shows the url in a web text box, otherwise the platform url
			// handler is invoked.
			if ( openAsParam.equals( "1" ) )
			{
				// Works on a clone of the web template, replaces the target of any back_cmd
				// command with the back target, and registers the copy as gotolink_tb before
				// invoking it. A template of another type is ignored.
				ContentObject webTemplate = reactorSection
						.getObject( "$ls_gotolink_web_template" )
						.cloneObject();
				if ( webTemplate instanceof TextBox )
				{
					TextBox gotoWebTemplate = (TextBox) webTemplate;

					// title
					if ( title != null )
					{
						gotoWebTemplate.setTitle( title );
					}

					// back target if specified
					if ( backTarget != null && backTarget.length() > 0 )
					{

						String[] targets = gotoWebTemplate.commandIds;
						for ( int i = 0; i < targets.length; i++ )
						{
							if ( "back_cmd".equals( targets[i] ) )
								gotoWebTemplate.commandTargets[i] = backTarget;
						}
					}
					gotoWebTemplate.setObjectId( "gotolink_tb" );
					gotoWebTemplate.setProperty( "content-web-url", url );
					reactorSection.addReplaceObject( gotoWebTemplate );
					reactorSection.invokeTarget( gotoWebTemplate.objectId );
				}
			} else
			{
				// Any other mode clones the URL request template, sets its request url and invokes
				// it; a template that is not a PlatformRequest is ignored.
				ContentObject urlTemplate = reactorSection
						.getObject( "$ls_gotolink_url_req_template" )
						.cloneObject();
				if ( urlTemplate instanceof PlatformRequest )
				{
					PlatformRequest gotoURLTemplate = (PlatformRequest) urlTemplate;
					( gotoURLTemplate ).requestUrl = url;
					reactorSection.addReplaceObject( gotoURLTemplate );
					reactorSection.invokeTarget( gotoURLTemplate.objectId );
				}

			}
			return true;
		} else if ( isMacro( target, TARGET_MACRO_CHECK_MENU_DONE_TEXT ) )
		{

			String menuItemText = "";
			String checkDoneText = "";

			SurveyInstance surveyInstance = getSurveyInstance();

			// Finds the previous menu on the question stack and looks for the item whose
			// menuId.itemId.stateId equals that menu's stored input answer. For menu m, item i and
			// no state id the compared text is m.i.1. The first parameter is then invoked as the
			// next target.
			Menu menuObject = surveyInstance
					.findPreviousMenuOnQuestionstack();

			String menuId = menuObject.getPropertyString( "ls-menu-id", "" );
			AnswerPacket ap = surveyInstance.getAnswer( menuId );
			if ( ap != null )
			{
				String answerStr = ap.inputAnswer;

				TargetedMenuItem[] menuItems = menuObject.menuItems;
				for ( int i = 0; i < menuItems.length; i++ )
				{
					MenuItem potentialMenuItem = (MenuItem) reactorSection.getObject( menuItems[i].itemId );
					if ( potentialMenuItem != null )
					{
						String itemId = potentialMenuItem.getProperty( "ls-item-id" );
						String stateId = potentialMenuItem.getProperty( "ls-state-id" );
						if ( stateId == null || stateId.equalsIgnoreCase( "" ) )
							stateId = "1";
						boolean isDone = ( menuId + "." + itemId + "." + stateId )
								.equals( answerStr );
						if ( isDone )
						{
							menuItemText = potentialMenuItem.getPropertyString( "ls-upload-header-txt", null );
							checkDoneText = potentialMenuItem.getPropertyString( "ls-upload-msg-txt", null );
							break;
						}
					}
				}
			}

			if ( menuItemText == null )
				menuItemText = menuObject.getPropertyString( "ls-upload-header-txt", null );
			if ( checkDoneText == null )
				checkDoneText = menuObject.getPropertyString( "ls-upload-msg-txt", null );

			String nextTarget = Script.getFirstParameter( target );
			reactorSection.invokeTarget( nextTarget );
			return true;

		} else if ( isMacro( target, TARGET_MACRO_SET_DEVICE_ID_SHARED ) )
		{
			// Only the values 0 and 1 are stored as the persistent shared-device-id property;
			// other values are ignored, but the macro is still consumed.
			String devId = Script.getFirstParameter( target );
			if ( devId != null && ( devId.equals( "0" ) || devId.equals( "1" ) ) )
			{
				Re4ctorApplication.currentApp.getStorageManager()
						.setPersistentProperty( "shared-device-id", devId );
			}
			return true;
		}

		// Targets matching none of the macros above are left to the caller.
		return false;
	}

	private boolean isMacro( String target, String macroName )
	{
		return Script.isMacro( target, macroName );
	}

	/**
	 * Advances to the next question.
	 *
	 * @param sourceUI The UserInterface invoking the command
	 * @param reactorSection The current ReactorSection
	 * @return boolean
	 */
	public boolean gotoNext( UserInterface sourceUI,
			ReactorSection reactorSection )
	{
		SurveyInstance surveyInstance = getSurveyInstance();
		if ( surveyInstance == null )
		{
			Console.println( "Survey instance not found" );
			return false;
		}
		QuestionInstance nextQuestion = null;
		QuestionInstance currentlyShowingQuestion = surveyInstance
				.getCurrentlyShowingQuestion();
		// A failed validation stops the move with no other effect; validateAnswer(false) is used
		// here, while saveanswer passes true.
		if ( sourceUI instanceof InputViewController )
		{
			if ( !( (InputViewController) sourceUI ).validateAnswer( false ) )
				return false;
		}
		// An expired timeout takes priority: post-conditions and normal advancing are skipped, the
		// timeout's target runs as a macro, and nextQuestion stays null.
		BinaryXmlElement timeoutToTrigger = getTimeoutToTrigger( surveyInstance );
		if ( timeoutToTrigger == null )
		{
			handleDeprecatedPostConditions( sourceUI, surveyInstance,
					reactorSection );
			// A null result from evaluatePostConditions stops the move, and the source UI stays
			// open.
			String nextProposedQuestion = surveyInstance.evaluatePostConditions();
			if ( nextProposedQuestion == null )
				return false;
			// Questions whose invoke target has no content object in the section are passed over,
			// repeating until one exists or the instance's gotoNext returns null.
			while ( true )
			{
				nextQuestion = surveyInstance.gotoNext();
				if ( nextQuestion == null )
					break;
				String invokeTarget = surveyInstance.getInvokeTarget( nextQuestion.getSurveyItem() );

				// Skip questions whose content object is missing
				ContentObject currentCO = (ContentObject) surveyInstance.getSection().getObject( invokeTarget );
				if ( currentCO != null )
				{
					break;
				}
			}
		} else
		{
			triggerTimeout( timeoutToTrigger, surveyInstance,
					surveyInstance.reactorSection, sourceUI );
		}
		// With no next question, only a finished survey is ended here; otherwise nothing is shown
		// by this method.
		if ( nextQuestion == null )
		{
			if ( surveyInstance.surveyFinished )
			{
				Console.println( "Reached end of survey, invoking end target" );
				// The checkpoint is dropped and the entry marked complete before running is
				// cleared and the finished hook fires.
				surveyInstance.invalidateCheckpoint();
				surveyInstance.setEntryType( ENTRY_TYPE_COMPLETE );
				surveyInstance.surveyRunning = false;
				surveyFinished( reactorSection, surveyInstance );
				reactorSection.invokeTarget( surveyInstance.surveyObject
						.getEndTarget() );
			} else
			{
				Console.println( "No new question invoked but survey not finished, hopefully a post condition has jumped to another question." );
			}
		} else
		{
			invokeSurveyItem( surveyInstance, nextQuestion, "next" );
		}
		UserInterface currentUI = reactorSection.getCurrentUI(); // get UI after
																	// new
																	// question
																	// has taken
																	// over
		// If different UI sections open (tags for survey
		// belong to different sections)
		if ( sourceUI != null && sourceUI.getSection() != null
				&& !sourceUI.getSection().getId()
						.equals( surveyInstance.getSection().getId() ) )
		{
			// When the source UI belongs to another section it is not closed; the flag is restored
			// to true before returning.
			allowClosingUI = false;
		}

		// Avoid closing last ui of the previous section that was taken out by
		// surveyinstance-uis
		if ( sourceUI != null && sourceUI != currentUI
				&& currentlyShowingQuestion != null )
		{
			// The source UI is closed only when the new question replaced it and a question was
			// showing before the move.
			sectionCloseUI( reactorSection, sourceUI );
		}
		allowClosingUI = true;
		return true;
	}

	/**
	 * Triggers a timeout.
	 *
	 * @param timeout The timeout trigger invoked, containing XML element for
	 *        the timeout
	 * @param surveyInstance The survey instance running
	 * @param reactorSection The section to invoke the timeout in
	 * @param sourceUI The source UI passed on to the timeout target
	 */
	private void triggerTimeout( BinaryXmlElement timeout,
			SurveyInstance surveyInstance, ReactorSection reactorSection,
			UserInterface sourceUI )
	{
		// A missing target attribute gives an empty string, which becomes just __. A target of
		// gotonext becomes __gotonext and then passes through invokeTarget like any script target,
		// including the pending-task guard.
		String targetValue = timeout.getAttribute( "target", "" );
		if ( !targetValue.startsWith( "__" ) )
		{
			targetValue = "__" + targetValue;
		}
		invokeTarget( reactorSection, sourceUI, targetValue );
	}

	/**
	 * Gets an expired timeout that has not been triggered yet
	 *
	 * @param surveyInstance The survey instance that this is for
	 * @return BinaryXmlElement The handled timeout XML element
	 */
	private BinaryXmlElement getTimeoutToTrigger( SurveyInstance surveyInstance )
	{
		// Scans the survey root's timeout elements. Each distinct time in minutes is considered
		// once, in element order; one fires when now is past the start plus that many minutes and
		// its time:target flag is unset. Every expired unflagged timeout is flagged and saved, but
		// only the longest is returned. Start at 0, timeouts of 5 and 10, checked at 12: both are
		// flagged and the 10-minute element is returned.
		BinaryXmlElement timeoutToTrigger = null;
		BinaryXmlElement[] repeatElements = surveyInstance.surveyObject.surveyItemsRoot.xmlElement
				.getSubElements( "timeout" );
		if ( repeatElements.length > 0 )
		{
			Date compareDate = new Date();

			List<Integer> usedTimeouts = new ArrayList<Integer>();

			for ( BinaryXmlElement timeoutElement : repeatElements )
			{
				if ( timeoutElement.getAttribute( "time" ) == null
						|| timeoutElement.getAttribute( "time" ).trim()
								.equals( "" ) )
					continue;
				// A time that is not an integer makes parseInt throw NumberFormatException out of
				// this method.
				int timeoutTime = Integer.parseInt( timeoutElement
						.getAttribute( "time" ) );

				// A repeated time is skipped even when its target differs; an element that fails
				// the time or target check still marks its time as used below.
				if ( usedTimeouts.contains( timeoutTime ) )
					continue;

				String target = timeoutElement.getAttribute( "target" );

				if ( timeoutTime > -1 && target.length() > 0 )
				{
					// Minutes become milliseconds: a time of 5 adds 300000 ms to surveyStartTime.
					Date timeoutDate = new Date( surveyInstance.surveyStartTime
							+ timeoutTime * 60 * 1000 );
					// A time of 5 with target x gives the flag id 5:x.
					String timeoutFlagId = timeoutTime + ":" + target;
					if ( compareDate.after( timeoutDate )
							&& !respondentState.getTimeoutFlag(
									surveyInstance, timeoutFlagId ) )
					{
						respondentState.setTimeoutFlag( surveyInstance,
								timeoutFlagId, true );
						respondentState.saveRespondentState();
						// Only trigger the expired timeout with the longest
						// time
						if ( timeoutToTrigger == null
								|| timeoutElement
										.getIntAttribute( "time", -1 ) > timeoutToTrigger
										.getIntAttribute( "time", -1 ) )
							timeoutToTrigger = timeoutElement;
					}
				}
				usedTimeouts.add( timeoutTime );
			}
		}
		return timeoutToTrigger;
	}

	/**
	 * Returns the raw time strings of all timeout elements with a non-blank time, without parsing,
	 * removing duplicates or checking expiry.
	 */
	public List<String> getTimeouts( SurveyInstance surveyInstance )
	{

		BinaryXmlElement[] repeatElements = surveyInstance.surveyObject.surveyItemsRoot.xmlElement
				.getSubElements( "timeout" );
		List<String> timeouts = new ArrayList<String>();
		if ( repeatElements.length > 0 )
		{
			for ( BinaryXmlElement timeoutElement : repeatElements )
			{
				if ( timeoutElement.getAttribute( "time" ) == null
						|| timeoutElement.getAttribute( "time" ).trim()
								.equals( "" ) )
					continue;
				timeouts.add( timeoutElement.getAttribute( "time" ) );
			}
		}
		return timeouts;
	}

	/**
	 * Reports the end through the compassSurveyFinished hook, whose data carries the answer packet
	 * from getSurveyAnswerPacket(false), then invokes a target of the same name.
	 */
	public void surveyFinished( ReactorSection reactorSection,
			SurveyInstance surveyInstance )
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put( "survey_instance", surveyInstance );
		map.put( "survey_id", surveyInstance.getSurveyObject().getSurveyId() );
		map.put( "survey_type", surveyInstance.getSurveyObject().getSurveyType() );
		map.put( "survey_ap", surveyInstance.getSurveyAnswerPacket( false ) );
		reactorSection.getReactorController().getHookManager()
				.throwHook( "compassSurveyFinished", map );
		reactorSection.invokeTarget("compassSurveyFinished");
	}

	/**
	 * Hook data holds only the instance; called after the pause target has been invoked.
	 */
	public void onSurveyPause( ReactorSection reactorSection,
			SurveyInstance surveyInstance )
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put( "survey_instance", surveyInstance );
		reactorSection.getReactorController().getHookManager()
				.throwHook( "compassSurveyPause", map );
	}

	/**
	 * Hook data holds only the instance; userstop and gotoPrevious call it after their own targets
	 * have run.
	 */
	public void onSurveyQuit( ReactorSection reactorSection,
			SurveyInstance surveyInstance )
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put( "survey_instance", surveyInstance );
		reactorSection.getReactorController().getHookManager()
				.throwHook( "compassSurveyQuit", map );
	}

	/**
	 * Handles post-conditions on the UserInterface's ContentObject.
	 *
	 * @param sourceUI User Interface that is being processed
	 * @param surveyInstance The SurveyInstance to check post-conditions on
	 * @param reactorSection The ReactorSection to invoke targets in
	 */
	private void handleDeprecatedPostConditions( UserInterface sourceUI,
			SurveyInstance surveyInstance, ReactorSection reactorSection )
	{
		if ( sourceUI != null )
		{
			ContentObject currentCO = sourceUI.getObject();
			if ( currentCO != null )
			{
				// Every property whose name starts with postcondition, apart from the -target
				// companions and postcondition_quiznext, is evaluated as an and/or expression, in
				// the order getPropertyNames gives; each true one runs its key-target property. A
				// true postcondition1 runs postcondition1-target.
				String[] props = currentCO.getPropertyNames();
				for ( String key : props )
				{
					if ( key.startsWith( "postcondition" )
							&& !key.endsWith( "-target" )
							&& !key.equals( "postcondition_quiznext" ) )
					{
						String expression = currentCO.getProperty( key );
						boolean isTrue = ExpressionEvaluator
								.evaluateAndOrExpression( expression,
										surveyInstance );
						if ( isTrue )
						{
							String targetAction = currentCO.getProperty( key
									+ "-target" );
							if ( targetAction != null
									&& targetAction.length() != 0 )
								reactorSection.invokeInternal(targetAction,sourceUI);
						}
					}
				}
			}
		}

		// Alternative next targets related to the answered choice
		AnswerPacket ap = surveyInstance.getActiveQuestion().getMainAnswer();
		// A reset answer counts as no answer. For a type 10 answer the property alt plus
		// answerNumber plus -next-target is run, so answer 3 looks up alt3-next-target; for type
		// 45 the first selected id with such a property wins.
		if ( ap != null && ( SurveyInstance.isResetAnswerPacket( ap ) ) )
			ap = null;
		if ( ap == null || sourceUI == null )
			return;
		if ( ap.getType() == 10 )
		{
			String nextTarget = "alt" + ap.answerNumber + "-next-target";
			String nextTargetAction = sourceUI.getObject().getProperty( nextTarget );
			Console.println( "alt next target: " + nextTarget + "=" + nextTargetAction + " " + sourceUI.getObject() );
			if ( nextTargetAction != null )
			{
				reactorSection.invokeInternal( nextTargetAction,sourceUI );
				return;
			}
		} else if ( ap.getType() == 45 )
		{
			for ( int i = 0; i < ap.answerIds.length; i++ )
			{
				if ( ap.answerSelects[i] )
				{
					String nextTarget = "alt" + ap.answerIds[i] + "-next-target";
					String nextTargetAction = sourceUI.getObject().getProperty( nextTarget );
					if ( nextTargetAction != null )
					{
						reactorSection.invokeInternal( nextTargetAction,sourceUI );
						return;
					}
				}
			}
		}
	}

	/**
	 * @param sourceUI The UserInterface being processed
	 * @param reactorSection The ReactorSection to adjust
	 * @param skipCurrent Whether or not to skip the current item
	 */
	public void gotoPreviousMenuFromSource( UserInterface sourceUI,
			ReactorSection reactorSection, boolean skipCurrent )
	{
		SurveyInstance surveyInstance = getSurveyInstance();
		if ( surveyInstance == null )
		{
			Console.println( "Survey instance not found" );
			return;
		}
		QuestionInstance nextQuestion = null;
		QuestionInstance currentlyShowingQuestion = surveyInstance
				.getCurrentlyShowingQuestion();
		// Steps back once, or twice with skipCurrent, and recurses while the reached item is not a
		// Menu; each recursive step skips again when skipCurrent is set.
		nextQuestion = surveyInstance.gotoPrevious();

		if ( skipCurrent && nextQuestion != null )
			nextQuestion = surveyInstance.gotoPrevious();

		if ( nextQuestion != null )
		{
			String nextTarget = surveyInstance.getInvokeTarget( nextQuestion.getSurveyItem() );
			ContentObject nextCO = (ContentObject) surveyInstance.reactorSection.getObject( nextTarget );
			// The recursive call does the truncation, display and closing itself, so this call
			// returns right after it.
			if ( !( nextCO instanceof Menu ) )
			{
				// Not a menu, go back once more
				gotoPreviousMenuFromSource( sourceUI, reactorSection, skipCurrent );
				return;
			}
		}

		// The question stack is truncated at the active question's index before the menu is shown
		// or the survey is closed.
		surveyInstance.truncateQuestionStack( surveyInstance.getActiveQuestionStackIndex() );

		if ( nextQuestion != null )
		{
			invokeSurveyItem( surveyInstance, nextQuestion, "previous" );
		} else
		{
			// Reaching the start stops the run, drops the checkpoint and runs
			// close-survey-on-previous-target if set; unlike gotoPrevious, no quit hook is thrown
			// and anonymous surveys are not treated differently.
			surveyInstance.surveyRunning = false;
			surveyInstance.invalidateCheckpoint();

			String prevTarget = surveyInstance.surveyObject.xmlElement
					.getPropertyValue( "close-survey-on-previous-target" );
			if ( prevTarget != null )
				reactorSection.invokeTarget( prevTarget );
		}
		if ( sourceUI != null && currentlyShowingQuestion != null )
			sectionCloseUI( reactorSection, sourceUI );
	}

	/**
	 * Jumps to the previous item in a Compass Survey.
	 *
	 * @param sourceUI The UserInterface from which this was invoked
	 * @param reactorSection The ReactorSection to adjust
	 * @param skipCurrent Whether or not to skip the current item
	 */
	public void gotoPrevious( UserInterface sourceUI,
			ReactorSection reactorSection, boolean skipCurrent )
	{
		SurveyInstance surveyInstance = getSurveyInstance();
		if ( surveyInstance == null )
		{
			Console.println( "Survey instance not found" );
			return;
		}
		QuestionInstance nextQuestion = null;
		QuestionInstance currentlyShowingQuestion = surveyInstance
				.getCurrentlyShowingQuestion();
		// With skipCurrent a second step back is taken, but only when the first one found a
		// question.
		nextQuestion = surveyInstance.gotoPrevious();

		if ( skipCurrent && nextQuestion != null )
			nextQuestion = surveyInstance.gotoPrevious();

		if ( nextQuestion != null )
		{
			invokeSurveyItem( surveyInstance, nextQuestion, "previous" );
		} else
		{
			// At the start of an anonymous survey nothing happens and the source UI stays open.
			if ( isAnonymousSurvey )
			{
				return;
			}
			// At the start of any other survey the run stops, the checkpoint is dropped, the close
			// target runs if set and the quit hook fires.
			surveyInstance.surveyRunning = false;

			surveyInstance.invalidateCheckpoint();

			String prevTarget = surveyInstance.surveyObject.xmlElement
					.getPropertyValue( "close-survey-on-previous-target" );
			if ( prevTarget != null )
				reactorSection.invokeTarget( prevTarget );
			onSurveyQuit( reactorSection, surveyInstance );

		}
		// The source UI is closed only when a question was showing before the move.
		if ( sourceUI != null && currentlyShowingQuestion != null )
			sectionCloseUI( reactorSection, sourceUI );
	}

	/**
	 * Checked by sectionCloseUI; gotoNext and gotoItem set it false when the source UI belongs to
	 * another section and back to true before returning, and setAllowClosingUI lets other code
	 * change it.
	 */
	private boolean allowClosingUI = true;

	/**
	 * Jumps to an item by reference in a Compass Survey.
	 * Note that this method should not be used to invoke targets overriding
	 * those specified by the Compass Survey item.
	 * @param itemReference Item reference to navigate to
	 * @param sourceUI The UserInterface from which this was invoked
	 * @param reactorSection The ReactorSection to adjust
	 */
	public void gotoItem( String itemReference, UserInterface sourceUI,
			ReactorSection reactorSection )
	{
		SurveyInstance surveyInstance = getSurveyInstance();
		if ( surveyInstance == null )
		{
			Console.println( "Survey instance not found, cannot gotoItem "
					+ itemReference );
			return;
		}
		QuestionInstance nextQuestion = null;
		QuestionInstance currentlyShowingQuestion = surveyInstance
				.getCurrentlyShowingQuestion();
		// If the instance's gotoItem returns null, nothing is shown and, since nextQuestion stays
		// null, the source UI is not closed.
		CompassSurveyItem csi = surveyInstance.getItemByReference( itemReference );
		nextQuestion = surveyInstance.gotoItem( csi );

		// Check if item was found
		if ( nextQuestion != null )
		{
			invokeSurveyItem( surveyInstance, nextQuestion, "next" );
		}

		// If different UI sections open (tags for survey
		// belong to different sections)
		if ( sourceUI != null && sourceUI.getSection() != null
				&& !sourceUI.getSection().getId()
						.equals( surveyInstance.getSection().getId() ) )
		{
			allowClosingUI = false;
		}

		// Avoid closing last ui of the previous section that was taken out by
		// surveyinstance-uis
		if ( sourceUI != null && currentlyShowingQuestion != null
				&& nextQuestion != null )
			sectionCloseUI( reactorSection, sourceUI );
		allowClosingUI = true;
	}

	/**
	 * Invokes a Compass Survey item and initializes it as a ContentObject for
	 * UI display.
	 *
	 * @param surveyInstance The SurveyInstance that is managing this item
	 * @param question The QuestionInstance to invoke
	 * @param direction The navigation direction, "next" or "previous"
	 */
	public void invokeSurveyItem( SurveyInstance surveyInstance,
			QuestionInstance question, String direction )
	{
		CompassSurveyItem csi = question.getSurveyItem();
		if ( csi == null )
		{
			Console.println( "Cannot invoke survey item: CompassSurveyItem not found" );
			return;
		}
		// Auto conditions are evaluated for the given direction first; then the question is marked
		// as showing and checkpointed before any UI is built.
		surveyInstance.evaluateAutoCondition( csi, direction );

		ReactorSection reactorSection = surveyInstance.getSection();
		surveyInstance.setCurrentlyShowingQuestion( question );
		surveyInstance.checkpoint();

		String invokeTarget = surveyInstance.getInvokeTarget( csi );
		ContentObject displayContent = (ContentObject) reactorSection
				.getObject( invokeTarget );
		// Content that is not a DisplayableObject, including a missing object, is handled by
		// invoking its target instead of building a UI.
		if ( displayContent instanceof DisplayableObject )
		{

			// Auto-start a menu item whose state matches the current menu state
			if ( displayContent instanceof Menu )
			{
				Menu menuObj = (Menu) displayContent;

				// For each menu item whose ls-state-id equals its current menu state, where no
				// state counts as 1, an ls-item-autostart value of true invokes the item's target
				// and returns without showing the menu; the first such item wins.
				for ( TargetedMenuItem targetedMenuItem : menuObj.menuItems )
				{
					ContentObject potentialMenuItem = (ContentObject) surveyInstance.reactorSection.getObject( targetedMenuItem.itemId );
					if ( potentialMenuItem instanceof MenuItem )
					{
						MenuItem menuItem = (MenuItem) potentialMenuItem;
						String menuId = menuObj.getPropertyString( "ls-menu-id", "" );
						String itemId = menuItem.getPropertyString( "ls-item-id", "" );
						String menuState = surveyInstance.expressionEvaluator.surveyInstance.getMenuStateFromAnswer( menuId, itemId, false );

						if ( menuState == null )
							menuState = "1";
						if ( menuState.equals( menuItem.getPropertyString( "ls-state-id", "" ) ) )
						{
							if ( menuItem.hasProperty( "ls-item-autostart" ) )
							{
								boolean autoStartAction = menuItem
										.getBooleanProperty( "ls-item-autostart", false );
								if ( autoStartAction )
								{
									// Move to next && exit loop
									surveyInstance.reactorSection.invokeTarget( targetedMenuItem .getItemTarget() );
									return;
								}
							}
						}
					}
				} // for
			} // if menu
			// Grid includes are processed on the content object before its UI is created.
			if ( displayContent instanceof GridQuestion )
			{
				new IncludeProcessor( surveyInstance )
						.processGridQuestionIncludes( (GridQuestion) displayContent );
			}
			// Set title prefix from the item alias, or the item id
			if ( !csi.alias.equals( "" ) )
				( (DisplayableObject) displayContent ).titlePrefix = csi.alias;
			else
				( (DisplayableObject) displayContent ).titlePrefix = csi.itemId;
			// The UI is created from the object after its title prefix has been set.
			DisplayableObject dispObj = (DisplayableObject) displayContent;
			UserInterface ui = reactorSection.createUI( dispObj );
			// If the question has already been answered, display the answer.
			AnswerPacket answerPacket = surveyInstance
					.getAnswer( question.mainAnswerId );
			// Choice and multiple-text views filter their alternatives for this instance before
			// any stored answer is applied.
			if ( ui instanceof ChoiceInputViewController )
			{
				( (ChoiceInputViewController) ui )
						.checkAlternativeVisibility( surveyInstance );
			}
			if ( ui instanceof MultipleTextViewController )
			{
				( (MultipleTextViewController) ui )
						.checkAlternativeVisibility( surveyInstance );
			}
			if ( ui instanceof InputViewController )
			{
				if ( answerPacket != null )
				{
					( (InputViewController) ui )
							.setInitialValueFromAnswerPacket( answerPacket );
				}

			}
			// The direction is passed on so the display can tell a forward move from a backward
			// one.
			reactorSection.displayUI( dispObj, ui, true, direction );
			
			// Cleared after each display, so a request to invert the transition does not carry
			// over to the next one.
			reactorSection.invertNextTransition = false;
		} else
		{
			reactorSection.invokeTarget( invokeTarget );
		}
	}

	/**
	 * Fetches the value of a text variable and returns the value.
	 *
	 * @param variableName The variable
	 * @param reactorSection The section used when no survey instance is running
	 * @return String The value of the variable
	 */
	public String getTextVariable( String variableName, ReactorSection reactorSection )
	{
		try
		{
			// An empty name returns null. Without a running instance a throwaway instance is built
			// from currentSurveyObject for evaluation only and is not added to the map; any
			// exception is printed and gives null.
			if ( variableName.length() == 0 )
				return null;
			SurveyInstance surveyInstance = getSurveyInstance();
			if ( surveyInstance == null )
				surveyInstance = new SurveyInstance( currentSurveyObject,
						reactorSection, this );
			// Supports functions such as surveydone( qlist0_1 ) in expressions
			return surveyInstance.expressionEvaluator.resolveFunctionString( variableName, true );
		} catch ( Exception e )
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Checks survey resources' files to determine whether they need to be updated
	 *
	 * @param surveyObj Compass Survey Object to check resources against
	 * @param reactorSection Reactor Section to check resources in
	 */
	public void checkSurveyResources( CompassSurveyObject surveyObj,
			ReactorSection reactorSection )
	{
		// For each item element in the survey's resource list, a resource whose stored
		// last-modified time is older than the item's last_modified attribute is reloaded with
		// CHECK_MODIFIED_ALWAYS and its preload reference count raised. Without a resource list
		// the loop runs zero times.
		BinaryXmlElement resourceListXml = null;
		BinaryXmlElement[] resourceListItems = new BinaryXmlElement[0];
		resourceListXml = surveyObj.getResourceListXml();
		if ( resourceListXml != null )
			resourceListItems = resourceListXml.getSubElements( "item" );
		for ( BinaryXmlElement bxml : resourceListItems )
		{
			ResourceFileStore rfs = new ResourceFileStore();
			String resourceId = bxml.getAttribute( "resource_id" );
			rfs.openStore( resourceId );
			long lastModified = rfs.getLastModified();
			// A stored time of 1000 against an attribute of 2000 triggers a reload; equal values
			// do not.
			if ( lastModified < Long.parseLong( bxml.getAttribute( "last_modified" ) ) )
			{
				reactorSection.getReactorController().loadResource(
						resourceId, "CHECK_MODIFIED_ALWAYS" )
						.incPreloadReferenceCount();
			}
		}
	}

	/**
	 * Every UI close in this class goes through here, so allowClosingUI can hold it back.
	 */
	private void sectionCloseUI( ReactorSection r_section, UserInterface ui )
	{
		if ( allowClosingUI )
			r_section.closeUI( ui );
	}

	/**
	 * Schedules a timer task that invokes gotoNext once the delay has
	 * elapsed. Selection on a choice view is disabled until then.
	 *
	 * @param surveyObjId The target that requested the delayed gotonext
	 * @param sourceUI The UserInterface to invoke the command from
	 * @param delayMillis The delay in milliseconds to wait before going to the
	 *        next question in this survey
	 * @param reactorSection The ReactorSection to use
	 */
	public void scheduleGotoNext( final String surveyObjId,
			final UserInterface sourceUI, final int delayMillis,
			final ReactorSection reactorSection )
	{
		// Only one delayed move can be pending at a time; an earlier one is cancelled before it
		// runs.
		if ( currentGotoNextTask != null )
			currentGotoNextTask.cancel();
		currentGotoNextTask = new GotoNextTask( surveyObjId, sourceUI,
				reactorSection );
		reactorSection.getReactorController().getTimer()
				.schedule( currentGotoNextTask, delayMillis );
		// Selection is disabled so no new choice is made during the delay; GotoNextTask.run turns
		// it back on.
		if ( sourceUI instanceof ChoiceInputViewController )
			( (ChoiceInputViewController) sourceUI ).setSelectionEnabled( false );
	}

	/**
	 * @param json The JSON string to convert into a JSON object and inject into respondent state
	 */
	public void setRespondentStateJSON( String json )
	{
		// Invalid JSON is printed and respondent state is left as it was.
		try
		{
			JSONObject object = new JSONObject( json );
			respondentState.setJSON( object );
		} catch ( JSONException e )
		{
			e.printStackTrace();
		}

	}

	/**
	 * @param quotaJSONObject The JSON Object with quota data to add to the local application's set of quotas
	 */
	public void addQuota( JSONObject quotaJSONObject )
	{
		// A quota without survey_id is printed and not stored; a second quota for the same survey
		// replaces the first.
		try
		{
			surveyQuotas.put( quotaJSONObject.getString( "survey_id" ), quotaJSONObject );
		} catch ( JSONException e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Gets the name of a survey via a hook
	 * @return name of the survey
	 */
	public String getSurveyName( SurveyInstance surveyInstance )
	{
		// Hook handlers may replace survey_name in the map; whatever is there afterwards is
		// returned, so with no handler it is the survey object's own name.
		HashMap<String, Object> hookData = new HashMap<String, Object>();
		hookData.put( "survey_instance", surveyInstance );
		hookData.put( "survey_name", surveyInstance.surveyObject.getSurveyName() );
		surveyInstance.reactorSection.getReactorController().getHookManager().throwHook(
				"compassGetSurveyName", hookData );
		return (String) hookData.get( "survey_name" );
	}

	public static boolean isSurveyPaused( String surveyId )
	{
		// A survey counts as paused when its id is in SurveyInstance's checkpoint list, whatever
		// entry type was recorded for it.
		List<String> checkpoints = SurveyInstance.listCheckpoints();
		if ( checkpoints.contains( surveyId ) )
		{
			return true;
		}
		return false;
	}

	/**
	 * @param surveyId The survey id of the survey to check
	 * @return boolean <code>true</code> if the survey is completed and 
	 * <code>false</code> if the survey instance was determined not to be completed
	 */
	public boolean isSurveyCompleted( String surveyId )
	{
		// Any recorded entry type other than paused counts as completed, including incomplete,
		// error and screened_out; no record at all means not completed.
		String entryType = respondentState.getLatestEntryTypeForSurvey(
				surveyId );
		if ( entryType == null )
			return false;
		return !entryType.equals( SurveyHandler.ENTRY_TYPE_PAUSED );
	}

	/**
	 * Queries the survey storage for survey entries to upload and checks
	 * whether they are complete
	 * @param surveyObjId Survey object folder name to look in
	 * @param surveyId Survey ID to upload
	 * @return boolean <code>true</code> if there is a survey completion that needs to be uploaded, 
	 * <code>false</code> if there isn't a survey completion to upload
	 */
	public boolean hasSurveyCompletesToUpload( String surveyObjId,
			String surveyId )
	{
		// Folder names are compared ignoring case; each file in a matching folder is mapped to its
		// timestamp and checked against respondent state, returning at the first complete entry.
		File[] list = SurveyFileStore.listSurveyObjectFolders();
		for ( File surveyObjectFolder : list )
		{
			if ( surveyObjId.equalsIgnoreCase( surveyObjectFolder.getName() ) )
			{
				File[] saList = surveyObjectFolder.listFiles();
				if ( saList != null )
				{
					for ( File saFile : saList )
					{
						String timeString = SurveyFileStore
								.getTimestampFromEntryName( saFile.getName() );
						if ( respondentState.isSurveyEntryComplete( surveyId,
								timeString ) )
						{
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public void setAnswer( String questionRef, String sectionId,
			String answerValue, String answerType, SurveyInstance surveyInstance )
	{
		// Builds a packet from an explicit type only and stores it as a sub-answer of the active
		// question; unlike setans it neither resolves references nor checkpoints, and an unknown
		// type is only logged.
		if ( surveyInstance != null )
		{
			AnswerPacket answerPacket = null;
			if ( "choice".equals(answerType ) )
			{

				try
				{
					int value = Integer.parseInt( answerValue, 10 );
					answerPacket = new AnswerPacket(
							10, sectionId,
							questionRef, value );
				} catch ( NumberFormatException e )
				{
					Console.println( "Could not set answer - could not parse integer answer." );
				}
			} else if ( "multichoice".equals(answerType ) )
			{
				// Parse a JSON array of selected ids
				try
				{
					// The value is a JSON array such as [1,3]; each element is cast to Integer and
					// marked selected.
					JSONArray answers = new JSONArray( answerValue );
					int[] values = new int[answers.length()];
					boolean[] selects = new boolean[values.length];
					for ( int i = 0; i < answers.length(); i++ )
					{
						values[i] = (Integer) answers.get( i );
						selects[i] = true;
					}
					answerPacket = new AnswerPacket( sectionId, questionRef,
							values, selects );
				} catch ( NumberFormatException e )
				{
					Console.println( "Could not set answer - could not parse integer answer." );
				} catch ( JSONException e )
				{
					e.printStackTrace();
				}
			} else if ( "numeric".equals(answerType ) )
			{
				try
				{
					int numValue = Integer.parseInt( answerValue, 10 );
					answerPacket = new AnswerPacket(
							11, sectionId,
							questionRef, numValue );
				} catch ( NumberFormatException e )
				{
					Console.println( "Could not set answer - could not parse integer answer." );
				}
			} else if ( "date".equals(answerType ) )
			{

				// Using new date timestamp
				DateTimeHandler dth = (DateTimeHandler) surveyInstance.reactorSection
						.getReactorController().getRegisteredPlugin( DateTimeHandler.class );

				// useWhichPattern picks the date pattern for the value; parsing starts at position
				// 0 in the default locale, and text that does not parse gives a null date.
				String date_format_str = dth.useWhichPattern( answerValue, null );
                SimpleDateFormat date_format = new SimpleDateFormat( date_format_str, Locale.getDefault() );
                Date date = date_format.parse( answerValue, new ParsePosition( 0 ) );

				answerPacket = new AnswerPacket( sectionId, questionRef, date );

			} else if ( "text".equals(answerType) )
			{
				answerPacket = new AnswerPacket( sectionId, questionRef,
						answerValue );
			}  else if ( "multiple_text".equals(answerType) || 
					   ( "multiple_numeric".equals(answerType))) 
			{
				try
				{
					// The value is a JSON array of objects with value, questionid and sectionid
					// fields; an element that is not an object leaves its slot in the array null.
					JSONArray answers = new JSONArray( answerValue );
					AnswerPacket[] ansPackets = new AnswerPacket[answers.length()];

					for ( int i = 0; i < answers.length(); i++ )
					{
						JSONObject answerObject = answers.optJSONObject( i );

						if (null != answerObject) {
							String value = answerObject.optString("value");
							String qId = answerObject.optString("questionid");
							String sId = answerObject.optString("sectionid");
							AnswerPacket ansPack = new AnswerPacket( sId, qId, value );
							ansPackets[i] = ansPack;
						}
					}
					answerPacket = new AnswerPacket( sectionId, questionRef, ansPackets );

				} catch ( JSONException e )
				{
					e.printStackTrace();
				}

			}else if ( "multitype".equals(answerType) )
			{
				try
				{
					// Same parsing as the multiple_text branch; these three branches differ only
					// in the type string that selected them.
					JSONArray answers = new JSONArray( answerValue );
					AnswerPacket[] ansPackets = new AnswerPacket[answers.length()];


					for ( int i = 0; i < answers.length(); i++ )
					{
						JSONObject answerObject = answers.optJSONObject( i );
						if (null != answerObject) {

							String value = answerObject.optString("value");
							String qId = answerObject.optString("questionid");
							String sId = answerObject.optString("sectionid");

							AnswerPacket ansPack = new AnswerPacket( sId, qId, value );
							ansPackets[i] = ansPack;

						}
					}

					answerPacket = new AnswerPacket( sectionId, questionRef, ansPackets );

				} catch ( JSONException e )
				{
					e.printStackTrace();
				}


			}else if ( "feedback".equals(answerType) )
			{
				try
				{
					JSONArray answers = new JSONArray( answerValue );
					AnswerPacket[] ansPackets = new AnswerPacket[answers.length()];

					for ( int i = 0; i < answers.length(); i++ )
					{
						JSONObject answerObject = answers.optJSONObject( i );
						if ( null != answerObject ) {
							String value = answerObject.optString("value");
							String qId = answerObject.optString("questionid");
							String sId = answerObject.optString("sectionid");

							AnswerPacket ansPack = new AnswerPacket( sId, qId, value );
							ansPackets[i] = ansPack;
						}
					}

					answerPacket = new AnswerPacket( sectionId, questionRef, ansPackets );

				} catch ( JSONException e )
				{
					e.printStackTrace();
				}
			}
			if ( answerPacket != null )
			{
				surveyInstance.setActiveQuestionSubAnswer( answerPacket );
			} else
				Console.println( "Could not set answer - could not find the correct question type." );

		} else
			Console.println( "Could not set answer, survey instance not found for object" );
		return;
	}

	public String getMenuStateWithTarget( String target, UserInterface sourceUI,
			ReactorSection reactorSection )
	{
		SurveyInstance surveyInstance = getSurveyInstance();
		if ( surveyInstance == null )
			return "";

		// Parameters are a menu reference, an item id or variable, and an all flag of "1". The
		// item is resolved as a function or reactor variable, falling back to the raw text when
		// that gives null; without an instance the result is an empty string.
		String menuIdTemp = Script.getFirstParameter( target );
		String menuIdVar = Script.getSecondParameter( target );

		String menuId;
		if ( menuIdTemp != null )
			menuId = surveyInstance.resolveItemReference( menuIdTemp );
		else
			menuId = menuIdTemp;

		String allStr = Script.getThirdParameter( target );

		String menuIdResolved = surveyInstance.expressionEvaluator.resolveFunctionOrReactorVariable( menuIdVar );

		String menuState = surveyInstance.getMenuStateFromAnswer( menuId,
				menuIdResolved != null ? menuIdResolved : menuIdVar,
				( allStr != null && ( allStr.equals( "1" ) ) ) ? true : false );

		return menuState;
	}

	public void setMenuStateWithTarget( String target, UserInterface sourceUI,
			ReactorSection reactorSection )
	{
		SurveyInstance surveyInstance = getSurveyInstance();
		if ( surveyInstance == null )
			return;

		// Parameters 0 to 3 are menu reference, item, state and all flag. Item and state are each
		// resolved as function or reactor variable; a quoted result containing $ is compiled as
		// section text, and an unquoted one goes through arithmetic resolution.
		String menuIdTemp = Script.getFirstParameter( target );
		String menuIdVar = Script.getSecondParameter( target );
		String menuStateTemp = Script.getThirdParameter( target );

		String menuId;

		if ( menuIdTemp != null )
			menuId = surveyInstance.resolveItemReference( menuIdTemp );
		else
			menuId = menuIdTemp;

		String allStr = Script.getParameter( target, 3 );

		String varAStr = surveyInstance.expressionEvaluator
				.resolveFunctionOrReactorVariable( menuIdVar );
		String varBStr = surveyInstance.expressionEvaluator
				.resolveFunctionOrReactorVariable( menuStateTemp );

		if ( Script.isQuoted( varAStr ) && varAStr.indexOf( "$" ) != -1 )
		{
			CharSequence evaluatedText = reactorSection
					.getCompiledText( varAStr );
			varAStr = evaluatedText.toString();
		}
		if ( !Script.isQuoted( varAStr ) )
			varAStr = surveyInstance.expressionEvaluator.expressionResolver
					.resolveArithmeticExpressions( varAStr );

		String menuState = null;
		if ( Script.isQuoted( varBStr ) && varBStr.indexOf( "$" ) != -1 )
		{
			CharSequence evaluatedText = reactorSection
					.getCompiledText( varBStr );
			varBStr = evaluatedText.toString();
		}
		// For the state, whether the arithmetic step runs depends on whether the raw parameter is
		// quoted, not the resolved value.
		if ( !Script.isQuoted( menuStateTemp ) )
			varBStr = surveyInstance.expressionEvaluator.expressionResolver
					.resolveArithmeticExpressions( varBStr );

		menuState = varBStr != null ? varBStr : menuStateTemp;

		surveyInstance.setMenuState(
				menuId,
				varAStr != null ? varAStr : menuIdVar,
				menuState,
				( allStr != null && ( allStr.equals( "1" ) ) ) ? true : false );
	}

	public void setAllMenuStatesWithTarget( String target,
			UserInterface sourceUI, ReactorSection reactorSection )
	{
		SurveyInstance surveyInstance = getSurveyInstance();
		if ( surveyInstance == null )
			return;

		// Sets item states of the resolved menu. The state defaults to 1 and follows the same
		// resolve, compile and arithmetic steps as setMenuStateWithTarget; a third parameter of
		// "1" is passed as the item-selection flag.
		String allMenusStr = Script.getFirstParameter( target );
		String menuStateVar = Script.getSecondParameter( target );

		String menuId;
		if ( allMenusStr != null )
			menuId = surveyInstance.resolveItemReference( allMenusStr );
		else
			menuId = allMenusStr;

		if ( menuStateVar == null )
			menuStateVar = "1";

		String whichItems = Script.getThirdParameter( target );

		String menuStateVarResolved = surveyInstance.expressionEvaluator.resolveFunctionOrReactorVariable( menuStateVar );

		if ( Script.isQuoted( menuStateVarResolved ) &&
			 menuStateVarResolved.indexOf( "$" ) != -1 )
		{
			CharSequence evaluatedText = reactorSection.getCompiledText( menuStateVarResolved );
			menuStateVarResolved = evaluatedText.toString();
		}

		if ( !Script.isQuoted( menuStateVar ) )
			menuStateVarResolved = surveyInstance.expressionEvaluator.expressionResolver .resolveArithmeticExpressions( menuStateVarResolved );

		surveyInstance.setAllMenuStates( menuId, menuStateVarResolved != null ? menuStateVarResolved
				: menuStateVar, ( whichItems != null && ( whichItems
				.equals( "1" ) ) ) ? true : false );
	}

	public void saveSurvey( String surveyObjId, UserInterface sourceUI,
			ReactorSection reactorSection )
	{

		// An explicit id selects that instance; $list_surveys_template with no instance under that
		// id falls back to the current instance and its object id. Any other missing instance is
		// only logged.
		SurveyInstance surveyInstance = getSurveyInstance();
		if ( surveyObjId != null && surveyObjId.length() > 0 )
		{
			surveyInstance = getSurveyInstance( surveyObjId );
		}
		if ( surveyInstance == null && "$list_surveys_template".equals( surveyObjId ) )
		{
			surveyInstance = getSurveyInstance();
			surveyObjId = surveyInstance.getSurveyObject().getObjectId();
		}
		if ( surveyInstance != null )
		{
			// Writes the answer packet under the start time and object id, clears pause/resume
			// timestamps unless the entry is paused, then records the start time and entry type in
			// respondent state and saves it before the compassSurveySaved hook.
			AnswerPacket ap = surveyInstance.getSurveyAnswerPacket( true );
			SurveyFileStore.saveSurvey( ap, surveyInstance.surveyStartTime,
					surveyObjId );
			if ( !ENTRY_TYPE_PAUSED.equals(surveyInstance.getEntryType() ) )
			{
				surveyInstance.resetSurveyPauseResumeTimeStamps();
			}
			String surveyId = surveyInstance.surveyObject.getSurveyId();
			respondentState.addSurveyCompleted(
					surveyInstance.surveyStartTime, surveyId );
			respondentState.setLatestEntryType( surveyId, surveyInstance.getEntryType() );
			respondentState.saveRespondentState();
			HashMap<String, Object> hookData = new HashMap<String, Object>();
			hookData.put( "survey_obj_id", surveyObjId );
			hookData.put( "survey_instance", surveyInstance );
			reactorSection.getReactorController().getHookManager().throwHook(
					"compassSurveySaved", hookData );

		} else
		{
			Console.println( "Could not save answers, survey instance not found: "
					+ surveyObjId );
		}
	}

	public RespondentState getRespondentState()
	{
		return this.respondentState;
	}

	/**
	 * Returns the live object, so changes made by the caller are what saveSessionState writes.
	 */
	public JSONObject getSessionState()
	{
		return sessionState;
	}

	public SurveyUploadHandler getSurveyUploadHandler()
	{
		return surveyUploadHandler;
	}

	/**
	 * Lets other code stop sectionCloseUI from closing UIs; gotoNext and gotoItem set the flag
	 * back to true when they finish.
	 */
	public void setAllowClosingUI( boolean allowClosingUI )
	{
		this.allowClosingUI = allowClosingUI;
	}

	/**
	 * Replaces the object in memory only; it reaches the file only when saveSessionState is
	 * called.
	 */
	public void setSessionState( JSONObject sessionState )
	{
		this.sessionState = sessionState;
	}

}
