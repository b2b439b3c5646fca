/*
 * Keeps a JSON survey list received from the server, saves it to a file and drives a download
 * pipeline that fetches each survey's section and then that survey's resources in batches.
 * Incoming binary packets arriving through handleHook replace the list and call
 * continueSurveyDownload. The resource callbacks update the per-survey dictionaries and call
 * continueSurveyDownload again, so the pipeline advances one step per event until it reaches its
 * completion branch. Progress is derived from fields in those dictionaries and pushed to the menu
 * item views recorded in surveyListDependencies, which createSurveyMenuItems fills when survey
 * menus are rebuilt. A loading dialog, a timer task and the hasOpenedDirectSurvey flag together
 * control automatic opening of a single "open-directly" survey.
 */
package com.dorvovik.survey;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.drabevan.lclib.LumiCompassLibPlugin;
import com.drabevan.lclib.reminders.LumiCompassReminderManager;
import com.dorvovik.Console;
import com.dorvovik.MidpResource;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.ResourceFileStore;
import com.dorvovik.Script;
import com.dorvovik.SurveyFileStore;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.Menu;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.TargetedMenuItem;
import com.dorvovik.content.TextBox;
import com.dorvovik.net.BinaryPacket;
import com.dorvovik.net.ContentObjectPacket;
import com.dorvovik.net.PropertyPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.net.SectionPacket;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.plugin.ResourceListener;
import com.dorvovik.ui.ReactorButton;
import com.dorvovik.ui.UserInterface;
import com.dorvovik.ui.controller.MenuViewController;
import com.dorvovik.ui.controller.MenuViewController.MenuViewItem;
import com.dorvovik.ui.controller.Re4ctorViewController;
import com.dorvovik.ui.view.MenuItemView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyListController extends Re4ctorPlugin implements ResourceListener {

	private static final String TAG = "SLController";
	/**
	 * Debounce window used by isSurveyItemAlreadyClicked: an open request arriving within this
	 * many milliseconds of the last accepted one is ignored.
	 */
	private static final int NR_OF_MILLIS_TO_WAIT = 1500;
	
	/**
	 * Current list. Its "surveys" array holds per-survey dictionaries that this class changes in
	 * place with download state (survey_loaded, survey_resources, resources_to_download and the
	 * size counters) and saves through saveSurveyList. Its "folders" array is searched by
	 * findFolder.
	 */
	JSONObject surveyList = new JSONObject();
	/**
	 * The list that the latest incoming list replaced; deleteOldSurveyData compares it with
	 * surveyList to decide which cached files to remove.
	 */
	JSONObject oldSurveyList = new JSONObject();
	private ReactorController reactorController;
	/**
	 * Survey id to the survey object that carries its reminders. It is filled when a section is
	 * parsed or a reminder file is read, so each reminder file is read at most once while it stays
	 * cached.
	 */
	private HashMap<String, CompassSurveyObject> cachedSurveyReminders = new HashMap<String, CompassSurveyObject>();
	/**
	 * Upper bound on how many entries of the chosen survey's pending resource list one
	 * continueSurveyDownload pass walks through, including entries that are already downloading.
	 */
	private static final int SURVEY_LIST_MAX_DOWNLOADING_RESOURCES = 5;
	/**
	 * One entry per survey menu with section_id, obj_id and update_paths (survey id to item
	 * index). Progress and revalidation code uses it to find the live menu views to update.
	 */
	private JSONArray surveyListDependencies = new JSONArray();
	/**
	 * Survey ids that already have a progress update posted to the UI thread; further updates for
	 * the same id are dropped until the posted runnable removes the id.
	 */
	private ArrayList<String> scheduledProgressUiUpdates = new ArrayList<String>();
	/**
	 * Non-null while the survey-list loading dialog is on screen. Several branches test it to tell
	 * whether the app is still in its initial loading phase.
	 */
	private ProgressDialog loadingSurveylistDialog = null;
	/**
	 * Set once the direct survey has been opened or that chance has been given up, so it is not
	 * opened a second time. Only compassResetApplication clears it.
	 */
	private boolean hasOpenedDirectSurvey = false;
	/**
	 * True after lc_load_survey and false after lc_open_survey; handleHook reads it to suppress
	 * survey invocation on the compassSurveyResumed hook.
	 */
	private boolean isSurveyReloaded = false;
	private long surveyAboutToOpenTimestamp = 0;
	/**
	 * Pending 10-second fallback that closes the loading dialog; setTimer and cancelTimer keep at
	 * most one scheduled through this field.
	 */
	private SurveyLoadingTimerTask timerTask;
	
	public SurveyListController() {
		super();
	}

	/**
	 * The saved list is loaded before the listeners are registered, so section and resource events
	 * already see the stored state. loadSurveyList does not use reactorController, which is only
	 * assigned at the end of this method.
	 */
	public void initPlugin(Re4ctorApplication app) {
		ReactorController rCon = app.getController();
		
		loadSurveyList();
		
		rCon.registerSectionListener(this);
		rCon.addResourceListener(this);
		this.reactorController = rCon;
	}

	public LumiCompassLibPlugin getCompassPlugin() {
		return (LumiCompassLibPlugin) reactorController.getRegisteredPlugin(LumiCompassLibPlugin.class);
	}
	
	/**
	 * Resets both lists but keeps the reminder cache, menu dependencies, dialog and timer, unlike
	 * clearSurveyList.
	 */
	public void destroyPlugin() {
		oldSurveyList = new JSONObject();
		surveyList = new JSONObject();
	}
	/**
	 * Resets everything derived from the list, including the reminder cache, menu registrations
	 * and pending progress ids; the dialog, timer and flags are left untouched.
	 */
	public void clearSurveyList() {
		oldSurveyList = new JSONObject();
		surveyList = new JSONObject();
		cachedSurveyReminders.clear();
		surveyListDependencies = new JSONArray();
		scheduledProgressUiUpdates.clear();
	}
	
	/**
	 * Same folder as the reminder files from getSurveyReminderFile.
	 */
	public File getSurveyListFile() {
		File folder = LumiCompassLibPlugin.createLCFolder();
		return new File(folder, "compass-surveylist.json");
	}

	public File getSurveyReminderFile(String surveyId) {
		File folder = LumiCompassLibPlugin.createLCFolder();
		return new File(folder, "compass-survey-" + surveyId + "-reminders.rp");
	}
	
	/**
	 * The list is stored as one modified-UTF-8 string through writeUTF and read back by
	 * loadSurveyList with readUTF. writeUTF throws for strings whose encoding exceeds 65535 bytes,
	 * and any exception here is only printed.
	 */
	public void saveSurveyList() {
		try {
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(getSurveyListFile()));
			dos.writeUTF(surveyList.toString());
			dos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * A missing or unreadable file or invalid JSON leaves surveyList as it was, an empty object at
	 * construction.
	 */
	public void loadSurveyList() {
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(getSurveyListFile()));
			JSONObject sl = new JSONObject(dis.readUTF());
			dis.close();
			surveyList = sl;
		} catch (Exception ex) {
			// no surveylist!
		}
	}
	
	/**
	 * The three survey macros are posted to the UI thread because they show dialogs, and true is
	 * returned at once to mark the target as handled before it runs. The folder macros are handled
	 * inline by throwing hooks. Returning false lets other handlers take the target.
	 */
	public boolean invokeTarget(final ReactorSection ref, final UserInterface ui, final String target) {
		if (Script.isMacro(target, "lc_load_survey") || Script.isMacro(target, "lc_open_survey") || Script.isMacro(target, "lc_loading_surveylist")) {
			ReactorController.reactorController.runOnUiThread(new Runnable() {
				public void run() {
					invokeTargetOnUIThread(ref, ui, target);
				}
			});
			return true;
		} else if (Script.isMacro(target, "closefolder")) {
			int folderid = Script.getIntParameter(target, 0, 0);
			// An unknown folder id is still reported as handled, but no hook is thrown.
			JSONObject returnedFolder = findFolder(folderid);
			if(returnedFolder == null) return true;
			try {
				// closefolder sends the parent folder id, so listeners move one level up. A folder
				// without folderparentid only logs a warning.
				int folderparentid = returnedFolder.getInt("folderparentid");
				Map<String, Object> hookData = new HashMap<String, Object>();	
				hookData.put("folder_id", folderparentid);
				reactorController.getHookManager().throwHook("compassCloseFolder", hookData);
			} catch (JSONException e) {
				Log.w(TAG,"closefolder: Could not handle folders json.");
			}
			return true;
		} else if (Script.isMacro(target, "openfolder")) {
			int folderid = Script.getIntParameter(target, 0, 0);
			
			Map<String, Object> hookData = new HashMap<String, Object>();
			hookData.put("folder_id", folderid);
			reactorController.getHookManager().throwHook("compassOpenFolder", hookData);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runs on the UI thread. lc_load_survey and lc_open_survey differ only in isSurveyReloaded and
	 * in whether the newly downloaded section gets a survey target or is simply shown.
	 * lc_loading_surveylist first closes any loading dialog fragment with the given tag, then acts
	 * only once, while no direct survey has been opened and no list dialog exists.
	 */
	private boolean invokeTargetOnUIThread(ReactorSection ref, UserInterface ui, String target) {
		if (Script.isMacro(target, "lc_load_survey")) {
			isSurveyReloaded = true;
			return lcOpenSurvey(ref, ui, target, true);
		} else if (Script.isMacro(target, "lc_open_survey")) {
			isSurveyReloaded = false;
			return lcOpenSurvey(ref, ui, target, false);
		} else if (Script.isMacro(target, "lc_loading_surveylist")) {
			DialogFragment loadingDialog = (DialogFragment) reactorController.rootActivity.getSupportFragmentManager().findFragmentByTag("SayUILoadingDialogFragment");
			if(loadingDialog != null)
				loadingDialog.dismissAllowingStateLoss();
			if (!hasOpenedDirectSurvey && loadingSurveylistDialog == null) {
				ReactorSection rs = reactorController.getCurrentSection();
				ContentObject loadingMessage = rs.getObject("loading_surveylist_dialog");
					
				// Offline, no dialog is shown; the direct survey is opened at once if its data is
				// already complete. Online, a non-cancelable spinner with the section's text is
				// shown, and the 10-second timer guarantees that it is closed.
				if(!reactorController.isConnectedOrConnecting()){
					JSONObject directSurvey = openDirectSurvey();
					if(directSurvey == null) return true;
					if (isSurveyLoaded(directSurvey) && directSurvey != null && !hasOpenedDirectSurvey) {
						hasOpenedDirectSurvey = true;
						ReactorSection curSection = reactorController.getCurrentSection();
						curSection.invokeTarget("__lc_open_survey(" + directSurvey.optString("id") + ")");
					}
				} else if (loadingMessage.getObjectType() == 2) { // text box
					TextBox loadingText = (TextBox) loadingMessage;
					loadingSurveylistDialog = ProgressDialog.show(ReactorController.reactorController.getRootActivity(), "", rs.getCompiledText(loadingText.objectTitle), true, false);
					setTimer();
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The first macro parameter is the survey id and the optional second one is a target to run
	 * after opening. An unknown survey returns false. A survey that is not loaded is routed to the
	 * view controller's "survey-not-loaded-target" (default survey_not_loaded) when the UI is a
	 * Re4ctorViewController. Otherwise it goes on to open the survey.
	 */
	private boolean lcOpenSurvey(final ReactorSection section, UserInterface ui, final String target, final boolean load_survey) {
		final String survey_id = Script.getFirstParameter(target);
		final String restart_target = Script.getSecondParameter(target);
		
		// The section id contains last_modified and lang, so a changed survey maps to a new
		// section id and is downloaded again instead of reusing an old in-memory section.
		final String final_section_id = sectionIdForSurvey(survey_id);
					
		JSONObject surveyDictionary = getSurveyDictionary(survey_id);
		if (surveyDictionary == null) return false;	
		
		// Only calls without a restart target are debounced, and only those update the timestamp.
		if (restart_target == null) {
			if(isSurveyItemAlreadyClicked(System.currentTimeMillis()))
				return true;
		}
		
		if (!isSurveyLoaded(surveyDictionary)) {
			Re4ctorViewController controller = ui instanceof Re4ctorViewController ? (Re4ctorViewController) ui : null;
			if (controller != null) {
				String noSurveyTarget = controller.getObject().getPropertyString("survey-not-loaded-target", "survey_not_loaded");
				section.invokeTarget(noSurveyTarget, controller);
				return true;
			}
		}

		ReactorSection using_section = reactorController.getSection(final_section_id);
 		
		// For an in-memory section, load_survey and restart_target are ignored and the section is
		// just shown.
		if (using_section != null) {
			// section already loaded in memory, simply show it
			reactorController.showSection(using_section, null);
			return true;
		}
		
		// The caller's style class selects the loading message text for the progress dialog.
		final String final_style_class;
		if (ui instanceof Re4ctorViewController) {
			Re4ctorViewController parent = (Re4ctorViewController) ui;
			final_style_class = parent.getStyleClass();
		} else {
			final_style_class = "";
		}
			
		// the section is not loaded in memory, download it from the server
		new AsyncTask<Void, Void, ReactorSection>() {
			private ProgressDialog progressDialog = null;
			private boolean isCancelled = false;
			protected void onPreExecute() {
				if (loadingSurveylistDialog != null) {
					loadingSurveylistDialog.dismiss();
				}
				progressDialog = ProgressDialog.show(ReactorController.reactorController.getRootActivity(), "", reactorController.uiController.getLoadingMessage(final_style_class), true, true);
				// Cancelling only sets a flag. The background work still finishes and registers
				// the section, but onPostExecute then returns without opening anything.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
						isCancelled = true;
						loadingSurveylistDialog = null;
						cancelTimer();
						}
					});
				}
				
				protected ReactorSection doInBackground(Void... params) {
					// A null section packet makes the task return null, which leads to the error
					// branch. A built section is added to the controller, so the next open of this
					// survey takes the in-memory branch.
					MidpResource mr = reactorController.getResource(final_section_id, true);
					SectionPacket sp = mr.getSectionPacket(true);
					ReactorSection new_section = null;
					System.out.println("mr=" + mr);
					System.out.println("sp=" + sp);
					 
					if (sp != null) {
						System.out.println("spid=" + sp.getSectionId());
						
						new_section = new ReactorSection(reactorController, sp);
						reactorController.addSection(new_section);
						
						return new_section; 
					} 
					return null;
				}
			
				
				protected void onPostExecute(ReactorSection new_section) {
					if (isCancelled) return;
					if (new_section != null) {
						// With load_survey the section receives the target "s" plus the survey id
						// (survey 42 gives "s42") instead of being shown.
						if (load_survey) {
							new_section.invokeTarget("s" + survey_id);
						} else {
							reactorController.showSection(new_section, null);
						}
						progressDialog.dismiss();
						loadingSurveylistDialog = null;
						cancelTimer();
						
						// The restart target runs on whichever section is current after the open.
						if (restart_target != null) {
							reactorController.getCurrentSection().invokeTarget(restart_target);
						}
					} else {
						progressDialog.dismiss();
						loadingSurveylistDialog = null;
						cancelTimer();
						
						// error message
						if (reactorController.getCurrentSection().getObject("open_survey_section_failed") != null) {
							reactorController.getCurrentSection().invokeTarget("open_survey_section_failed");
						} else {
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(reactorController.getRootActivity());
							alertDialog.setTitle("Error");
							alertDialog.setMessage("Could not open survey due to unknown error");
							alertDialog.setCancelable(true);
							alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								
								}
							});
							AlertDialog dialog = alertDialog.create();
							dialog.show();
							ReactorButton.applyTheme(dialog);
						}
					}
				}
			}.execute(new Void[] {}); 
			
		return true;
	}
	
	/**
	 * TimerTask instances cannot be scheduled again, so a new one is created each time after the
	 * old one is cancelled. Calling this again pushes the 10000 ms deadline back, which
	 * updateProgressForSurvey relies on while progress keeps arriving.
	 */
	private void setTimer(){
		cancelTimer();
		this.timerTask = new SurveyLoadingTimerTask();
		this.reactorController.getTimer().schedule((TimerTask) timerTask, 10000);
	}

	private void cancelTimer(){
		if(timerTask!=null){
			timerTask.cancel();
			timerTask = null ;
		}
	}
	/**
	 * optInt turns the string "1", which this class stores, into 1. A missing key gives -1 and any
	 * other value is treated as not loaded.
	 */
	public boolean isSurveyLoaded(JSONObject surveyDictionary) {
		if (surveyDictionary == null) return false;
		if (surveyDictionary.optInt("survey_loaded", -1) == 1) 	return true;
		else return false;
	}


	/**
	 * Return the JSONObject associated to the given survey id 
	 * in the main survey list (e.g. in the "surveys" section of 'surveyList'
	 */
	public JSONObject getSurveyDictionary(String surveyId) {
		// Linear search comparing ids as strings, where the first match wins. The returned
		// dictionary is the live entry, so changes to it change surveyList. A non-object entry
		// raises a ClassCastException, which is caught and gives null.
		try {
			JSONArray surveyListSurveys = this.surveyList.optJSONArray("surveys");
			if (surveyListSurveys == null) return null; // list is invalid

			for (int i = 0; i < surveyListSurveys.length(); i++) {
				JSONObject surveyDictionary = (JSONObject) surveyListSurveys.get(i);
				if (surveyDictionary.optString("id").equals(surveyId)) {
					return surveyDictionary;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * An unknown survey id yields the empty string.
	 */
	public String sectionIdForSurvey(String survey_id) {
		String sid = "";
		JSONObject surveyDict = getSurveyDictionary(survey_id);
		if (surveyDict != null) {
			sid = sectionIdForSurvey(surveyDict);
		}
		return sid;
	}
	
	public String sectionIdForSurvey(JSONObject dict) {
		String sid = "";
		try {
			// Example: {"id":"7","last_modified":"m1","lang":"en"} gives "__lc_survey(7,m1,en)".
			// Without lang the id ends in ",)". A missing id or last_modified gives a "JSON_ERROR
			// ..." id, which does not start with "__".
			sid = "__lc_survey(" + dict.getString("id") + "," + dict.getString("last_modified") + "," + dict.optString("lang", "") + ")";
		} catch (JSONException e) {
			sid = "JSON_ERROR " + e.getMessage();
		}
		return sid;
	}
	
	/**
	 * Advances the pipeline by one step, walking surveys in list order. A survey whose section is
	 * not cached, or a mini-poll that is not loaded, gets its section requested and the pass
	 * stops. A survey with no resource status gets a resources-check packet, and the pass stops.
	 * Among surveys with pending resources, the smallest is chosen and a batch of its resources is
	 * requested. The completion work at the end runs only when no survey needs anything.
	 */
	public synchronized void continueSurveyDownload() throws JSONException {
		System.out.println("SurveyListController.continueSurveyDownload() called");
		JSONArray surveys = surveyList.optJSONArray("surveys");
		JSONObject bestSurveyToDownload = null;
		long bestSurveyResourceSize = Long.MAX_VALUE;
		if (surveys != null) {
			for (int i = 0; i < surveys.length(); i++) {
				JSONObject surveyDict = (JSONObject) surveys.get(i);
				if (!surveyDict.has("id")) continue; // not downloadble
				
				String mainSectionId = sectionIdForSurvey(surveyDict);
				// survey_loaded is compared as the string "1". updateOldSurveys resets mini-polls
				// to "0" for each new list, so their section is re-requested every time.
				if (surveyDict.optString("type").equals("mini-poll") && !surveyDict.optString("survey_loaded").equals("1")) {
					reactorController.requestResource(mainSectionId, "CHECK_MODIFIED_ALWAYS");
					surveyDownloadStarted();
					return;
					}
				// The early return means only one survey section is requested per pass;
				// resourceLoaded or resourceNotModified calls back here when it arrives.
				if (!reactorController.isResourceLoadedOrCached(mainSectionId)) {
					reactorController.requestResource(mainSectionId, "CHECK_MODIFIED_ALWAYS");
					surveyDownloadStarted();
					// we will automatically continue the survey download when the resource has downloaded
					return; 
					}
					
				// the section is now loaded, we should make sure that we have all the resources needed
				JSONArray resources_needed = surveyDict.optJSONArray("resources_to_download");
				// A null resources_to_download means the server has not yet been asked about this
				// survey's resources. An empty array means it was asked and nothing is needed.
				if(resources_needed == null) {
					JSONObject surveyResources = surveyDict.optJSONObject("survey_resources");
					if (surveyResources == null) {
						// update survey resources for this section
						MidpResource resource = reactorController.getResource(mainSectionId, true);
						// The section is parsed here only when resourceLoaded did not already
						// store survey_resources. Parsing also writes the reminder file.
						surveyResources = getSectionResourcesFromSectionBuffer(resource);
						surveyDict.put("survey_resources", surveyResources);
						saveSurveyList();
					}
					if(surveyResources.optJSONArray("resources").length()!=0){
						JSONObject sectionResourcesJSON = reactorController.getCurrentSection().getSectionResourcesJSON(surveyResources, mainSectionId);
						sectionResourcesJSON.put("survey_id", surveyDict.getString("id"));
						// The packet carries survey_id so that handleIncomingResourcesToUpdateList
						// can attach the server's reply to this survey. The pass stops until that
						// reply arrives.
						reactorController.sendPacket(new BinaryPacket("compass-survey-resources-check", sectionResourcesJSON.toString().getBytes()));
						Console.println("Requesting survey resources " + sectionResourcesJSON);
						return;
					}
					else{
						surveyDict.put("resources_to_download", new JSONArray());
						surveyDict.put("resources_downloaded", true);
						surveyDict.put("survey_loaded", "1");
						saveSurveyList();
						// With no resources at all, the survey is marked complete, and the null
						// resources_needed then makes the loop move on to the next survey.
						updateProgressForSurvey(surveyDict);
					}
				}
				
				if (resources_needed == null || resources_needed.length() <= 0) {
					// we have all the resources needed for this survey or it's done
					continue;
				}
					
				// we have not yet loaded all resource for this section, calculate priority
				long resource_size = surveyDict.optLong("total_resource_data_to_download_count");
				
				if (resource_size < bestSurveyResourceSize) {
					bestSurveyResourceSize = resource_size;
					bestSurveyToDownload = surveyDict;
				}
				
				// Every survey with pending resources is marked "0" and saved, not only the chosen
				// one.
				surveyDict.put("survey_loaded", "0");
				saveSurveyList();

			}
		}
		if (bestSurveyToDownload != null) {
			JSONArray a = bestSurveyToDownload.getJSONArray("resources_to_download");
			if (a.length() > 0) {
				// if the above line is not executed, all surveys has been downloaded successfully				
				for (int i = 0, dled = 1; i < a.length(); i++, dled++) {
					JSONObject request = a.getJSONObject(i);
					String rid = request.getString("id");
					String isDownloading = request.optString("is_downloading");
					if (isDownloading == null || !isDownloading.equals("1")) {
						Console.println("Download resource " + rid + " for survey " + bestSurveyToDownload.getString("id"));
						reactorController.requestResource(rid, "CHECK_MODIFIED_ALWAYS");
						request.put("is_downloading", "1");
					}
					
					if (dled >= SURVEY_LIST_MAX_DOWNLOADING_RESOURCES) {
						return;
					} 
				}
				// resources are still loading; resourceLoaded continues the download
				return;
			}
		}

		// Reached only once every survey has its section and all of its resources.
		revalidateSurveyListUI();

		deleteOldSurveyData();

		Console.println("wohoo, all surveys with resources are downloaded!");
		
		this.updateSurveyQuotas();
		this.surveysUpdated();
		saveSurveyList();

		this.updateSurveyReminders();
		// The direct survey is opened automatically here only while the loading dialog is still on
		// screen.
		JSONObject directSurvey = openDirectSurvey();
		if(directSurvey != null && loadingSurveylistDialog != null && !hasOpenedDirectSurvey){
			cancelTimer();
			hasOpenedDirectSurvey = true;
			reactorController.getCurrentSection().invokeTarget("__lc_open_survey(" + directSurvey.optString("id") + ")");
		}

	}
	
	/**
	 * For each previous survey with a non-zero numeric id and a cache-style section id, the
	 * matching new survey is found by id. If its section id is unchanged, cached resource files of
	 * that survey that are missing from its old resource list are deleted. Otherwise, old
	 * resources that the new survey does not list are deleted through __delres, and so is the old
	 * section.
	 */
	private void deleteOldSurveyData() {
		/* We have 
		 * - names of the resources that we want to keep (new list)
		 * - oldSurveyList, where we should find current "sections" to delete
		 */
		
		JSONArray old = oldSurveyList.optJSONArray("surveys");
		File[] cachedResources = ResourceFileStore.getCachedResources();
		// A snapshot of the cache directory is taken once, before anything is deleted.
		List<File> cachedResourceList = Arrays.asList(cachedResources);

		if (old != null) {
			for (int i = 0; i < old.length(); i++) {
				try {
					JSONObject o = (JSONObject) old.get(i);

					// optInt gives 0 for a missing or non-numeric id, and such entries are
					// skipped.
					int oldId = o.optInt("id");
					if (oldId == 0) {
						continue;
					}
					String oldSectionId = sectionIdForSurvey(o);
					
					if (oldSectionId.startsWith("__")) { // section uses cache id

						JSONArray newSurveys = surveyList.optJSONArray("surveys");
						JSONObject curSurvey = null;
						// This stays true when no new survey has the same id, so a survey removed
						// from the list takes the delete-everything branch.
						boolean sectionIdHasChanged = true;
						for (int j = 0; j < newSurveys.length(); j++) {
							curSurvey = (JSONObject) newSurveys.get(j);
							int newId = curSurvey.optInt("id");
							if (newId == 0 || (oldId != newId)) {
								continue;
							}
							String newSectionId = sectionIdForSurvey(curSurvey);
							if (!newSectionId.startsWith("__")) {
								continue;
							}

							sectionIdHasChanged = !oldSectionId.equals(newSectionId);
							break;
						}

						// An old entry without survey_resources and a resources array is skipped,
						// as nothing is known about its files.
						JSONObject oldSurveyResources = o.optJSONObject("survey_resources");
						JSONArray oldResources = oldSurveyResources != null ? oldSurveyResources.optJSONArray("resources") : null;
						if (oldResources == null) continue;

						if (!sectionIdHasChanged) {
							// if section is the same:
							// delete obsolete resources

							String resource_prefix = "r" + "__ls(" + oldId + ",";
							ArrayList<File> toDel = new ArrayList<File>();
							for (File file : cachedResourceList) {
								if (file.getName().startsWith(resource_prefix) && file.getName().endsWith("res")) {
									toDel.add(file);
								}
							}
							for (File file : toDel) {
								// Files are named "r", then the resource id, then a four-character
								// suffix. For example "r__ls(7,3).res" gives the id "__ls(7,3)".
								String rid = file.getName().substring(1, file.getName().length() - 4);
								boolean found = false;
								for (int j = 0; j < oldResources.length(); j++) {
									JSONObject oldRes = oldResources.getJSONObject(j);
									String oid = oldRes.getString("id");
									if (oid.equals(rid)) {
										found = true;
									}
								}
								if (!found) {
									ResourceFileStore.deleteFileResource(rid);
								}
							}
						} else {
							// else delete all resources, and the section
							HashSet<String> rids = new HashSet<String>();
							if (curSurvey != null) {
								// Resources that the new survey still lists are kept, so a survey
								// update removes only the files it no longer uses.
								JSONArray newResources = curSurvey.optJSONObject("survey_resources").optJSONArray("resources");
								for (int j = 0; j < newResources.length(); j++) {
									JSONObject o2 = newResources.getJSONObject(j);
									rids.add(o2.getString("id"));
								}
							}
							for (int j = 0; j < oldResources.length(); j++) {
								JSONObject oldRes = oldResources.getJSONObject(j);
								String oid = oldRes.getString("id");
								if (!rids.contains(oid)) {
									reactorController.getCurrentSection().invokeTarget("__delres(" + oid + ")");
								}
							}
							reactorController.getCurrentSection().invokeTarget("__delres(" + oldSectionId + ")");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns a survey only when exactly one non-demo survey exists and its "open-directly" is
	 * "1". Entries without a type count as non-demo. Example: [demo, A flagged] gives A, while [A
	 * flagged, B] gives null.
	 */
	public JSONObject openDirectSurvey() {
		if (surveyList == null) return null;
		JSONArray surveys = surveyList.optJSONArray("surveys");
		if (surveys == null) return null;
		
		int nrOfSurveys = 0;
		int directIndex = 0;
		for (int i = 0; i < surveys.length(); i++) {
			try {
				JSONObject surv = (JSONObject) surveys.get(i);
				if (!surv.optString("type").equals("demo")) {
					nrOfSurveys++;
					directIndex = i;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if (nrOfSurveys == 1) {
			// Uses the entry of the single non-demo survey.
			try {
				JSONObject surv = (JSONObject) surveys.get(directIndex);
				if (surv != null) {
					String openDirectly = surv.optString("open-directly");
					if (openDirectly.equals("1")) {
						return surv;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}


	/**
	 * The hook is for plugin code and the section target of the same name is for section scripts;
	 * both receive the same notification.
	 */
	private void surveysUpdated() {
		HashMap<String, Object> hookMap = new HashMap<String, Object>();
		hookMap.put("survey_list", this.surveyList);
		hookMap.put("reactor_controller", this.reactorController);
		getSection().getReactorController().getHookManager().throwHook("compassSurveysUpdated", hookMap);
		getSection().invokeTarget("compassSurveysUpdated");
	}

	private void surveyDownloadStarted() {
		HashMap<String, Object> hookMap = new HashMap<String, Object>();
		getSection().getReactorController().getHookManager().throwHook("compassSurveyDownloadStarted", hookMap);
	}

	/**
	 * Returns the reminder survey objects of all surveys in the list,
	 * loading them from their reminder files when they are not cached.
	 */
	public List<CompassSurveyObject> getAllSurveyReminders() {
		// Surveys without a reminder file are skipped, and a file that fails to read is logged and
		// skipped without being cached, so it is tried again on the next call.
		ArrayList<CompassSurveyObject> reminderObjects = new ArrayList<CompassSurveyObject>();
		JSONObject surveyList = this.surveyList;
		JSONArray surveys = surveyList.optJSONArray("surveys");
		if (surveys == null) return reminderObjects;
		
		for (int i = 0; i < surveys.length(); i++) {
			JSONObject surv = surveys.optJSONObject(i);
			if (surv == null) continue;
			if (!surv.has("id")) continue;
			String survey_id = surv.optString("id");
			if (survey_id == null) continue;
			CompassSurveyObject cso = cachedSurveyReminders.get(survey_id);
			if (cso == null) {
				File reminderFile = getSurveyReminderFile(survey_id);
				if (!reminderFile.exists()) continue;
				try {
					BufferedInputStream bis = new BufferedInputStream(new FileInputStream(reminderFile));
					// The file holds the single content object packet written by
					// getSectionResourcesFromSectionBuffer.
					cso = (CompassSurveyObject) ((ContentObjectPacket) ContentObjectPacket.readParsePacket(bis)).getContentObject();
					cachedSurveyReminders.put(survey_id, cso);
					bis.close();
				} catch (IOException e) {
					Console.println("Could not load survey reminder file", e);
				}
			}
			if (cso != null) reminderObjects.add(cso);
		}
		return reminderObjects;
	}
	
	/**
	 * Scans the section's packets. The last "section_resources" property becomes the result, which
	 * defaults to an empty resources array. For each survey object, the object id is copied into
	 * its dictionary, a reminder-only copy is written to the reminder file, the full object is
	 * cached, and reminders may be activated. compassSurveyDownloaded is thrown even when no
	 * survey object was found, but not when the packet is missing.
	 */
	public JSONObject getSectionResourcesFromSectionBuffer(MidpResource resource) throws JSONException {
		
		JSONObject srj = new JSONObject();	
		srj.put("resources", new JSONArray());

		SectionPacket sp = resource.getSectionPacket(true);
		if (sp == null) {
			Console.println("getSectionResourcesFromSectionBuffer failed, SectionPacket is null");
			return srj;
		}
		
		ReactorPacket[] p = sp.getPackets();
		CompassSurveyObject compassObject = null;
		for (int j = 0; j < p.length; j++) {
			if (p[j] instanceof PropertyPacket) {
				PropertyPacket pp = (PropertyPacket) p[j];
				if (pp.getPropertyName().equals("section_resources")) {
					srj = new JSONObject(pp.getPropertyValue());
				}
			}
			if (p[j] instanceof ContentObjectPacket) {
				ContentObjectPacket cop = (ContentObjectPacket) p[j];
				if (cop.getContentObject() instanceof CompassSurveyObject) {
					
					compassObject = (CompassSurveyObject) cop.getContentObject();
					JSONObject json = getSurveyDictionary(compassObject.getSurveyId());
					if (json != null) {
						json.put("obj_id", compassObject.getObjectId());
					}
					boolean scheduleRemindersImmediately = compassObject.getBooleanProperty("compass-survey-list-schedule-reminders", true);
					
					// the saved copy keeps only the reminder elements
					BinaryXmlElement bxml = compassObject.getSurveyXml();
					// The children are reduced to the reminder elements only around the clone
					// call, and the original array is put back right after, so the live object
					// keeps all of its elements.
					BinaryXmlElement[] children = bxml.getSubElements("reminder");					
					BinaryXmlElement[] prevChildren = bxml.getSubElements();
					bxml.setSubElements(children);

					CompassSurveyObject co = (CompassSurveyObject) compassObject.clone();
					
					bxml.setSubElements(prevChildren);
					ContentObjectPacket pkt = new ContentObjectPacket(co);
					try {
						File reminderFile = getSurveyReminderFile(compassObject.getSurveyId());
						reminderFile.delete();
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(reminderFile));
						pkt.writePacket(bos);
						bos.close();
					} catch (Exception e) {
						Console.println("Could not save reminders", e);
					}
					// The cache holds the full object, while the reminders are activated from the
					// reduced copy.
					cachedSurveyReminders.put(compassObject.getSurveyId(), compassObject);
					
					// Reminders are activated unless the object sets
					// compass-survey-list-schedule-reminders to false.
					if (scheduleRemindersImmediately) LumiCompassReminderManager.activateReminders(co, reactorController.getCurrentSection(), getCompassPlugin().getSurveyHandler());
				}
			}
		}
		
		HashMap<String, Object> hookMap = new HashMap<String, Object>();
		hookMap.put("compass_survey_object", compassObject);
		hookMap.put("survey_list", this.surveyList);
		hookMap.put("reactor_controller", this.reactorController);
		getSection().getReactorController().getHookManager().throwHook("compassSurveyDownloaded", hookMap);
		
		return srj;
	}

	/**
	 * Pairs a menu model item with its view so that progress updates can change both the displayed
	 * bar and the item's stored text.
	 */
	class SurveyListMenuItem {
		MenuViewController.MenuViewItem menuViewItem;
		MenuItemView menuItemView;
		
		SurveyListMenuItem(MenuViewController.MenuViewItem menuViewItem,
				MenuItemView menuItemView) {
			this.menuViewItem = menuViewItem;
			this.menuItemView = menuItemView;
		}
		
	}
	
	
	/**
	 * For each registered menu, the survey's index is looked up in update_paths. An item is
	 * collected only if its controller is a MenuViewController, a view is visible at that index,
	 * and the index lies within its items. A survey can appear in several menus.
	 */
	private ArrayList<SurveyListMenuItem> getMenuItemsForSurvey(String surveyid) {
		ArrayList<SurveyListMenuItem> dependencies = new ArrayList<SurveyListMenuItem>();
		if (surveyid == null) return dependencies; // cannot update without surveyid

		for (int i = 0; i < surveyListDependencies.length(); i++) {
			JSONObject dep = surveyListDependencies.optJSONObject(i);
			JSONObject paths = dep.optJSONObject("update_paths");
			int index = paths.optInt(surveyid, -1);
			if (index < 0) continue; // path is invalid
			
			Re4ctorViewController ui = reactorController.uiController.getUserInterface(dep.optString("section_id"), dep.optString("obj_id"));
			if (ui == null) continue;
			if (ui instanceof MenuViewController) {
				final MenuViewController mvc = (MenuViewController) ui;
				MenuItemView miv = mvc.getVisibleMenuItemViewAtIndex(index);
				if (miv == null) continue;
				if (mvc.getItems() == null) continue;
				if (index >= mvc.getItems().length) continue;
				final MenuViewItem mvi = mvc.getItems()[index];

				dependencies.add(new SurveyListMenuItem(mvi, miv));
			}
		}
		return dependencies;
	}
	
	/**
	 * Posts one UI update per menu item showing this survey, then one runnable that throws the
	 * progress hook and removes the survey id from scheduledProgressUiUpdates. The UI thread runs
	 * that runnable after the item updates posted before it.
	 */
	public void updateProgressForSurvey(JSONObject surveyDict) {
		// Progress extends the loading-dialog deadline, but only while the timer is already
		// running.
		if(timerTask!=null)
			setTimer();
		final String survey_id = surveyDict.optString("id", "");
		
		ArrayList<SurveyListMenuItem> dependencies = getMenuItemsForSurvey(survey_id);
		synchronized(scheduledProgressUiUpdates) {
			if (scheduledProgressUiUpdates.contains(survey_id)) return;
			
			for (final SurveyListMenuItem item : dependencies) {
				scheduledProgressUiUpdates.add(survey_id);
				final JSONObject survey = surveyDict;
				ReactorController.reactorController.runOnUiThread(new Runnable() {
					public void run() {
						updateProgress(item, survey);
						JSONObject directSurvey = openDirectSurvey();
						if(directSurvey!=null){
							// The dialog always shows the direct survey's progress, whichever
							// survey triggered this update.
							int progress = (int) (getDownloadProgressForSurvey(directSurvey) * 100.0);
							if(loadingSurveylistDialog!=null){
								loadingSurveylistDialog.setProgress(progress);
							}
						}
					}
				});
			}
			
			ReactorController.reactorController.runOnUiThread(new Runnable() {
				public void run() {
					HashMap<String, Object> hookMap = new HashMap<String, Object>();
					hookMap.put("survey_id", survey_id);
					// The hook value is the fraction from 0 to 1 returned by
					// getDownloadProgressForSurvey.
					hookMap.put("survey_download_progress", Double.valueOf(getDownloadProgressForSurvey(surveyDict)));
					reactorController.getHookManager().throwHook("compassSurveyProgressUpdate", hookMap);
					
					synchronized(scheduledProgressUiUpdates) {
						scheduledProgressUiUpdates.remove(survey_id);
					}
				}
			});
		}
	}


	//////// PLUGIN RELATED METHODS //////////////


	public synchronized void resourceLoaded(MidpResource resource) {
		// Synchronized with continueSurveyDownload and resourceDownloadProgress, so download state
		// is not changed by two callbacks at once. A survey section is parsed and stored and the
		// pipeline continues. Any other resource goes to checkLoadedSurveyResource.
		System.out.println("SurveyListController.resourceLoaded: " + resource.getResourceId());
		if (Script.isMacro(resource.getResourceId(), "lc_survey")) {
			try {
				String survey_id = Script.getFirstParameter(resource.getResourceId());
				
				JSONObject sectionResources = getSectionResourcesFromSectionBuffer(resource);
				JSONObject surv = getSurveyDictionary(survey_id);
				// The survey's checkpoint is invalidated whenever its section arrives, even if the
				// survey is no longer in the list.
				SurveyInstance.invalidateCheckpoint(survey_id, reactorController.getCurrentSection(), getCompassPlugin().getSurveyHandler());
				
				System.out.println("Resources: " + sectionResources.toString());
				if (surv == null) {
					Console.println("SURVEY IS NULL in SurveyListController.resourceLoaded()");
				} else {
					if (surv.optString("type").equals("mini-poll")) {
						surv.put("survey_loaded", "1");
					}
					
					// survey_resources is stored before continueSurveyDownload, so that method
					// does not parse the section a second time.
					surv.put("survey_resources", sectionResources);
					saveSurveyList();
					this.continueSurveyDownload();
				
					JSONArray res = sectionResources.optJSONArray("resources");
					// A survey without resources refreshes the whole list UI instead of sending a
					// progress update.
					if (res == null || res.length() == 0) {
						reloadUIForSurvey(surv);
						return;
					}
					
					updateProgressForSurvey(surv);
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			checkLoadedSurveyResource(resource);
		}
	}


	/**
	 * A cached, unchanged survey section is not parsed again. Only a mini-poll is marked loaded,
	 * and the pipeline continues because the section counts as present.
	 */
	public void resourceNotModified(MidpResource resource) {
		try {
			if (Script.isMacro(resource.getResourceId(), "lc_survey")) {
				JSONObject surv = getSurveyDictionary(Script.getFirstParameter(resource.getResourceId()));
				if (surv != null && surv.optString("type").equals("mini-poll")) {
					surv.put("survey_loaded", "1");
				}
				this.continueSurveyDownload();
			} else {
				checkLoadedSurveyResource(resource);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkLoadedSurveyResource(MidpResource resource) {
		JSONArray surveys = surveyList.optJSONArray("surveys");
		if (surveys == null) return;
		try {
			checkLoadedSurveyResource(resource, surveys);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Scans each survey's pending list from the front. A matching id is removed by copying every
	 * other entry into a new array. The survey is marked complete when the list becomes empty, and
	 * the pipeline continues. The scan of a survey stops at its first entry that is not flagged as
	 * downloading, because continueSurveyDownload flags entries from the front. A resource found
	 * in no list is ignored.
	 */
	private void checkLoadedSurveyResource(MidpResource resource, JSONArray surveys) throws JSONException {
		for (int i = 0; i < surveys.length(); i++) {
			JSONObject surv = surveys.getJSONObject(i);
			JSONArray a = surv.optJSONArray("resources_to_download");
			if (a == null) {
				continue;
			}
			for (int j = 0; j < a.length(); j++) {
				JSONObject res = a.getJSONObject(j);
				if (res.getString("id").equals(resource.getResourceId())) {
					JSONArray newA = new JSONArray();
					for (int k = 0; k < a.length(); k++) {
						if (j != k) {
							newA.put(a.get(k));
						}
					}
					surv.put("resources_to_download", newA);
					if (newA.length() == 0) {
						Console.println("Finished downloading resources for survey " + surv.getString("id"));
						surv.put("resources_downloaded", true);
						surv.put("survey_loaded", "1");
						saveSurveyList();
					}

					updateProgressForSurvey(surv);
					System.out.println("Calling continueSurveyDownload() from checkLoadedSurveyResource()");
					continueSurveyDownload();
					return;
				} else {
					String isDwn = res.optString("is_downloading");
					if (isDwn == null || !isDwn.equals("1")) {
						// force loop to break
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Bytes of a survey section are stored as size and dl for getDownloadProgressForSurvey, and
	 * the scan stops there. For a pending survey resource only a refresh is triggered, because the
	 * fraction is later read from the resource itself.
	 */
	public synchronized void resourceDownloadProgress(MidpResource resource, int downloaded, int total) {
		JSONArray surveys = surveyList.optJSONArray("surveys");
		if (surveys != null) {
			
			for (int i = 0; i < surveys.length(); i++) {
				JSONObject survey = surveys.optJSONObject(i);
				if (survey.has("id")) {

					try {
						// Resolves the section id through the survey id, which looks up the same
						// dictionary again.
						if (sectionIdForSurvey(survey.getString("id")).equals(resource.getResourceId())) {
							survey.put("size", total);
							survey.put("dl", downloaded);
							updateProgressForSurvey(survey);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					JSONArray toDownload = survey.optJSONArray("resources_to_download");
					if (toDownload != null && toDownload.length() > 0) {
						for (int j = 0; j < toDownload.length(); j++) {
							JSONObject dl = toDownload.optJSONObject(j);
							String id = dl.optString("id", "");
							
							if (id.equals(resource.getResourceId())) {
								updateProgressForSurvey(survey);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Revalidates every survey menu, whichever survey is passed.
	 */
	public void reloadUIForSurvey(JSONObject surv) {
		revalidateSurveyListUI();
	}

	/**
	 * For each registered menu with a live controller, rebuilding and revalidation are posted to
	 * the UI thread. The hook is thrown right away, before those runnables run.
	 */
	public void revalidateSurveyListUI() {
		try {
			synchronized(surveyListDependencies) {
				for (int i = 0; i < surveyListDependencies.length(); i++) {
					JSONObject obj = surveyListDependencies.getJSONObject(i);
					final Re4ctorViewController ui = reactorController.uiController.getUserInterface(obj.getString("section_id"), obj.getString("obj_id"));
					if (ui != null) {
						ReactorController.reactorController.runOnUiThread(new Runnable() {
							public void run() {
								if (ui instanceof MenuViewController) {
									MenuViewController mvc = ((MenuViewController) ui);
									mvc.recreateItems();
								}
								reactorController.revalidateOnUiThread(ui);
							}
						});
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HashMap<String, Object> hookMap = new HashMap<String, Object>();
		getSection().getReactorController().getHookManager().throwHook("compassSurveyListRevalidated", hookMap);
	}

	/**
	 * Each hook id is checked in turn rather than in an else-chain, and each block handles one
	 * event.
	 */
	public void handleHook(String id, Map<String, Object> args) {
		if (id.equals("compassSurveyResumed") && isSurveyReloaded) {
			Map<String, Object> resourceNameFromNetwork = args;
			// Changes the caller's own args map, so whoever threw compassSurveyResumed sees
			// invoke_survey as false after an lc_load_survey open.
			resourceNameFromNetwork.put("invoke_survey", Boolean.valueOf(false));
		}
		if (id.equals("binaryPacketArrived")) {
			BinaryPacket bp = (BinaryPacket) args.get("packet");
			try {
				if ("compass-survey-list".equals(bp.getBinaryType())) {
					handleIncomingSurveyList(bp);
				} 

				if ("compass-survey-resources-to-update".equals(bp.getBinaryType())) {
					handleIncomingResourcesToUpdateList(bp);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (id.equals("recreateItemsForMenu")) {
			MenuViewController mvc = (MenuViewController) args.get("view_controller");
			String surveyMenu = mvc.getMenu().getProperty("survey_menu");
			// Only menus whose property survey_menu is "1" get survey items. A failure while
			// building them is logged and the items are left as they were.
			if (mvc != null && surveyMenu != null && surveyMenu.equals("1")) {
				@SuppressWarnings("unchecked")
				List<MenuViewController.MenuViewItem> menu_view_items =(List<MenuViewController.MenuViewItem>) args.get("menu_view_items");
				if (menu_view_items != null) {
					try {
						createSurveyMenuItems(mvc, menu_view_items);
					} catch (Exception e) {
						Console.println("Could not create survey menu", e);
					}
				}
			}
		}
		if (id.equals("answerReceipt") || id.equals("compassAnswerUploadCompleted")) {
			revalidateSurveyListUI();
		}
		if (id.equals("compassAnswerUploadReceipt")) {
			final String survey_id = (String) args.get("survey_id");
			// progress is a fraction from 0 to 1, which updateItemWithProgress turns into a
			// percentage.
			float progress = ((Float) args.get("progress")).floatValue();
			ArrayList<SurveyListMenuItem> dependencies = getMenuItemsForSurvey(survey_id);
			final float p = progress;
			
			synchronized(scheduledProgressUiUpdates) {
				if (scheduledProgressUiUpdates.contains(survey_id)) return;
				
				for (final SurveyListMenuItem item : dependencies) {
					// Unlike updateProgressForSurvey, each runnable here removes the survey id
					// itself after updating its item.
					scheduledProgressUiUpdates.add(survey_id);
					ReactorController.reactorController.runOnUiThread(new Runnable() {
						public void run() {
							updateItemWithProgress(item, p);
							synchronized(scheduledProgressUiUpdates) {
								scheduledProgressUiUpdates.remove(survey_id);
							}
						}
					});
				}
			}
		}
		// Clears the lists and allows a direct survey to open again. The caches, menu
		// registrations, dialog and timer are not touched.
		if (id.equals("compassResetApplication")) {
			this.oldSurveyList = new JSONObject();
			this.surveyList = new JSONObject();
			this.hasOpenedDirectSurvey = false;
		}
		// On network failure the dialog closes at once. The direct survey opens only if its data
		// is already complete, and automatic opening is then given up either way.
		if(id.equals("networkFailure")){
			cancelTimer();
			if(loadingSurveylistDialog!=null){
				loadingSurveylistDialog.dismiss();
				loadingSurveylistDialog = null;
				JSONObject directSurvey = openDirectSurvey();
				if (isSurveyLoaded(directSurvey) && directSurvey != null && !hasOpenedDirectSurvey) {
					ReactorSection curSection = reactorController.getCurrentSection();
					curSection.invokeTarget("__lc_open_survey(" + directSurvey.optString("id") + ")");
				}
				hasOpenedDirectSurvey = true;
				revalidateSurveyListUI();
			}
		}
	}
	
	
	
	/**
	 * Checks in this order: downloading, paused, uploading, normal. An unknown survey id counts as
	 * downloading because isSurveyLoaded(null) is false.
	 */
	public String getSurveyState(final String survey_id, final String obj_id) {
		JSONObject surveyDict = getSurveyDictionary(survey_id);
		if(!isSurveyLoaded(surveyDict)) {
			return "downloading";
		} else if(SurveyHandler.isSurveyPaused(survey_id)) {
			return "paused";
		} else if (getCompassPlugin().getSurveyHandler().hasSurveyCompletesToUpload(obj_id,survey_id)) {
			return "uploading";
		} else {
			return "normal";
		}
	}
	
	private boolean showProgressBarForSurvey(final String survey_id, final String obj_id){
		String surveyState = getSurveyState(survey_id, obj_id);
		
		if (surveyState.equals("downloading"))
			return true;
		else if (surveyState.equals("uploading"))
			return true;
		
		return false;
	}

	/**
	 * The packet bytes are decoded with the platform default charset and must contain a "surveys"
	 * array, otherwise a JSONException is thrown to handleHook. Known surveys are merged with
	 * updateOldSurveys before the swap, while getSurveyDictionary still searches the previous
	 * list.
	 */
	private void handleIncomingSurveyList(BinaryPacket bp) throws JSONException {
		JSONObject newSurveyList = new JSONObject(new String(bp.getBinaryData()));
		
		System.out.println("SURVEY LIST ARRIVED: " + newSurveyList);

		JSONArray surveys = newSurveyList.getJSONArray("surveys");
		updateOldSurveys(surveys);

		this.oldSurveyList = this.surveyList;
		this.surveyList = newSurveyList;

		HashMap<String, Object> hookMap = new HashMap<String, Object>();
		hookMap.put("survey_list", this.surveyList);
		getSection().getReactorController().getHookManager().throwHook("compassSurveyListArrived", hookMap);
		// Hook handlers may put two lists into the map. "should_redownload_surveys" holds survey
		// ids whose sections are deleted, and "should_redownload_resources" holds resource ids
		// that are deleted directly. This forces a fresh download in the pipeline that follows.
		Object od = hookMap.get("should_redownload_surveys");
		if (od instanceof List) {
			List surveysToRedownload = (List) od;
			List resourcesToDelete = new LinkedList();
			for(Object survey : surveysToRedownload)
				resourcesToDelete.add(sectionIdForSurvey((String) survey));
			deleteResourcesWithIds(resourcesToDelete);
		}
		od =  hookMap.get("should_redownload_resources");
		if(od instanceof List) {
			List resourcesToDelete = (List)od;
			deleteResourcesWithIds(resourcesToDelete);
		}
		
		saveSurveyList();

		System.out.println("Calling continueSurveyDownload() from handleIncomingSurveyList()");
		this.continueSurveyDownload();
		
		revalidateSurveyListUI();
		
		// Without a direct survey the loading dialog ends and automatic opening is given up.
		// Otherwise the spinner is replaced by a 0 to 100 horizontal bar seeded with the current
		// progress (0.45 shows 45), and the 10-second timer is restarted.
		ReactorController.reactorController.runOnUiThread(new Runnable() {
			public void run() {
				JSONObject directSurvey = openDirectSurvey();
				if(directSurvey == null && loadingSurveylistDialog!=null){
					loadingSurveylistDialog.dismiss();
					loadingSurveylistDialog = null;
					hasOpenedDirectSurvey = true;
					cancelTimer();
				} else if(loadingSurveylistDialog!=null) {
					int progress = (int) (getDownloadProgressForSurvey(directSurvey) * 100.0);
					loadingSurveylistDialog.dismiss();
					setTimer();
					loadingSurveylistDialog = new ProgressDialog(reactorController.getRootActivity());
					loadingSurveylistDialog.setMessage(reactorController.getCurrentSection().getStyleString("loading-survey-txt", "", "Loading survey..."));
					loadingSurveylistDialog.setCancelable(false);
					loadingSurveylistDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					loadingSurveylistDialog.setMax(100);
					loadingSurveylistDialog.setProgress(progress);
					loadingSurveylistDialog.show();
				}
			}
		});
		
		revalidateSurveyListUI();
		
	}
	
	/**
	 * Iterates the incoming entries (oldSurv) and looks up each one's dictionary in the current
	 * list (survDict). A paused survey, unless marked discard_paused, keeps its current dictionary
	 * as it is. An entry with the same last_modified, lang, gps-triggered-survey and folderid
	 * keeps its dictionary without the resource-status keys, so the resources check runs again
	 * while survey_resources and survey_loaded are preserved. Any other entry starts with fresh
	 * download state.
	 */
	private void updateOldSurveys(JSONArray surveys) throws JSONException {
		for (int i = 0; i < surveys.length(); i++) {
			JSONObject oldSurv = (JSONObject) surveys.get(i);
			if (!oldSurv.has("id")) continue;
			
			String id = oldSurv.getString("id");
			JSONObject survDict = getSurveyDictionary(id);
			if (survDict == null) continue;
			
			if(SurveyHandler.isSurveyPaused(id) && !oldSurv.optBoolean("discard_paused") ){
				surveys.put(i, survDict);
			} else if (oldSurv.getString("last_modified").equals(survDict.getString("last_modified"))) {
				if (oldSurv.optString("lang", "").equals(survDict.optString("lang", ""))) {
					if (oldSurv.optString("gps-triggered-survey", "").equals(survDict.optString("gps-triggered-survey", ""))) {
						if (oldSurv.optString("folderid", "").equals(survDict.optString("folderid", ""))) {
						// same survey
							survDict.remove("resources_to_download");
							survDict.remove("resources_downloaded");
							
							surveys.put(i, survDict);
						}
					}
				}
			}
			
			// Changes the current-list dictionary whether or not it was carried into the new list.
			if (survDict.optString("type").equals("mini-poll")) {
				survDict.put("survey_loaded", "0");
			}
			
			if (oldSurv.has("panel_background_variables")) {
				survDict.put("panel_background_variables", oldSurv.get("panel_background_variables"));
			}
		}
	}


	/**
	 * Each id is unloaded from memory and its cached file is deleted, so the next request fetches
	 * it again.
	 */
	private void deleteResourcesWithIds(List ids) {
		for(Object id : ids) {
			reactorController.getResourceList().unloadResource((String)id, true);
			ResourceFileStore.deleteFileResource((String)id);
		}
	}
	

	/**
	 * Server reply to the resources-check packet. It stores the pending list, its count and its
	 * total size, then continues the pipeline. Example: sizes 1000, missing and 2000 give a count
	 * of 3 and a total of 1000+5000+2000 = 8000.
	 */
	private void handleIncomingResourcesToUpdateList(BinaryPacket bp) throws JSONException {
		JSONObject resourcesToUpdate = new JSONObject(new String(bp.getBinaryData()));
		Console.println("RESOURCES TO UPDATE LIST ARRIVED: " + resourcesToUpdate);

		String survey_id = resourcesToUpdate.getString("survey_id");

		// A survey that is no longer in the current list is ignored.
		JSONObject surv = getSurveyDictionary(survey_id);
		if (surv == null) return;
		JSONArray res = resourcesToUpdate.getJSONArray("resources");

		surv.put("resources_to_download", res);
		if (res.length() == 0) {
			Console.println("No resources to download for survey " + surv.getString("id"));
			surv.put("resources_downloaded", true);
			surv.put("survey_loaded", "1");
		}
		// The original count is kept as a baseline, and getResourceDownloadProgressForSurvey
		// compares the shrinking list against it.
		surv.put("resources_to_download_count", Integer.valueOf(res.length()));

		long totalSize = 0;
		for (int j = 0; j < res.length(); j++) {
			JSONObject obj = res.getJSONObject(j);
			if (obj.optInt("size", -1) < 0) {
				Console.println("Warning: Unkown size of resource " + obj.optString("id"));
				obj.put("size", 5000);
			}
			totalSize += obj.getLong("size");
		}
		surv.put("total_resource_data_to_download_count", totalSize);
		
		saveSurveyList();

		System.out.println("Calling continueSurveyDownload() from handleIncomingResourcesToUpdateList()");
		this.continueSurveyDownload();

		updateProgressForSurvey(surv);
	}
	
	/**
	 * Estimates the bytes still to download over the total. Example: total 8000 and two remaining
	 * entries, 5000 bytes at 30 percent done and 2000 not started, give 3500+2000 = 5500
	 * remaining, so 1 - 5500/8000 = 0.3125.
	 */
	public double getResourceDownloadProgressForSurvey(JSONObject surv) {
		JSONArray res = surv.optJSONArray("resources_to_download");
		if (res == null) return 0;
		
		int res_todlcount = surv.optInt("resources_to_download_count", 0);
		// A missing count, or a list longer than the recorded count, is reported as complete.
		if (res_todlcount <= 0 || res.length() > res_todlcount) return 1;
		
		long resource_size = surv.optLong("total_resource_data_to_download_count", 0);
		if (resource_size == 0) return 1; // there are no data to download (only new resources ids)
		
		double dled = 0;
		for (int i = 0; i < res.length(); i++) {
			JSONObject r = res.optJSONObject(i);
			if (r != null) {
				String resid = r.optString("id", "");
				int bytes_to_download = r.optInt("size", 0);
				MidpResource resource = reactorController.getResource(resid, true, false);
				if (resource != null) {
					double rel_done = resource.getRelativeProgress();
					
					// interpolated value of how much is downloaded for this resource
					dled += bytes_to_download - (rel_done * bytes_to_download);
				} else {
					dled += bytes_to_download; // resource is not yet loaded
				}
			}
		}
		
		return 1 - dled / (double) resource_size;
	}
	
	/**
	 * Splits the bar into bands: 0.01 to 0.30 for the survey section and 0.31 to 1.0 for its
	 * resources. Example: size 2000 and dl 1000 give 1000*0.29/2000+0.01 = 0.155. With the section
	 * cached and resources half done, it is 0.31+0.5*0.69 = 0.655, and 0.31 before the resource
	 * list arrives.
	 */
	public double getDownloadProgressForSurvey(JSONObject survey) {
		if (isSurveyLoaded(survey)) return 1;
		
		String mainSectionId = sectionIdForSurvey(survey);
		if (!reactorController.isResourceLoadedOrCached(mainSectionId)) {
			int size = survey.optInt("size");
			if (size == 0) {
				return 0.01f;
			} else {
				int dl = survey.optInt("dl");
				double mainResourcePerc = 0.29;
				return (dl * mainResourcePerc) / size + 0.01;
			}
		}
		
		JSONArray res = survey.optJSONArray("resources_to_download");
		if (res == null) return 0.31;
		
		double resourceDownloadPerc = 0.69;
		return 0.31 + getResourceDownloadProgressForSurvey(survey) * resourceDownloadPerc;
	}

	/**
	 * Expects the last child of the text frame to be a LinearLayout holding a ProgressBar at index
	 * 0 and a TextView at index 1; any other layout is left unchanged. The percentage is
	 * truncated, so 0.655 shows "65%". The text is copied into the model item so that a rebuilt
	 * view shows the same value. It changes views, so callers post it to the UI thread.
	 */
	public void updateItemWithProgress(SurveyListMenuItem item, double progress) {
		MenuItemView miv = item.menuItemView;
		MenuViewItem mvi = item.menuViewItem;
		ProgressBar progressBar;
		TextView progressTV;
		
		View lastElement = miv.getTextFrame().getChildAt(miv.getTextFrame().getChildCount()-1);
		if(lastElement instanceof LinearLayout){
			LinearLayout progressBarContaining = (LinearLayout) lastElement;
			progressBar = (ProgressBar) progressBarContaining.getChildAt(0);
			progressTV = (TextView) progressBarContaining.getChildAt(1);
			progressBar.setProgress((int) (progressBar.getMax() * progress));
			String percent = ((int) (progress * 100)) + "%";
			if (!progressTV.getText().toString().equals(percent))
				progressTV.setText(percent);
			progressTV.setGravity(Gravity.RIGHT);
			mvi.getMenuItem().itemText = progressTV.getText().toString();
		}
	}
	
	public void updateProgress(SurveyListMenuItem item, JSONObject surv) {
		double progress = getDownloadProgressForSurvey(surv);
		updateItemWithProgress(item, progress);
	}

	/**
	 * Finds or creates the registry entry for a menu and returns the live object, so callers can
	 * attach update_paths. It returns null only when an exception occurs.
	 */
	public JSONObject getDependencyInfoForObject(String section_id, String obj_id) {
		try {
			synchronized(surveyListDependencies) {
				for (int i = 0; i < surveyListDependencies.length(); i++) {
					JSONObject obj = surveyListDependencies.getJSONObject(i);
					if (obj.getString("section_id").equals(section_id)) {
						if (obj.getString("obj_id").equals(obj_id)) {
							return obj;
						}
					}
				}
				// if not found, create
				JSONObject obj = new JSONObject();
				obj.put("section_id", section_id);
				obj.put("obj_id", obj_id);
				surveyListDependencies.put(obj);
				return obj;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Done when the resources_downloaded flag is set or the pending list exists and is empty. A
	 * missing list without the flag means the server has not answered yet.
	 */
	public boolean isResourcesDoneLoadingForSurvey(JSONObject surv) {
		if (!surv.optBoolean("resources_downloaded", false)) {
			JSONArray res = surv.optJSONArray("resources_to_download");
			if (res == null) return false;
			if (res.length() > 0) return false;
		}
		return true;
	}

	/**
	 * Decides in this order: a hook override, hidden demo surveys, one-time survey rules, the
	 * publish window, paused surveys shown, then the diary interval. A missing "type" throws,
	 * which aborts the whole menu rebuild in createSurveyMenuItems.
	 */
	public boolean skipMenuItemForSurvey(JSONObject surveyDict, Menu menu, ReactorSection section) throws JSONException {
		if (!surveyDict.has("id")) return false;
		String survid = surveyDict.getString("id");
		String objid = surveyDict.optString("obj_id", "");	
		String type = surveyDict.getString("type");
		
		HashMap<String, Object> hookMap = new HashMap<String, Object>();
		hookMap.put("survey", surveyDict);
		getSection().getReactorController().getHookManager().throwHook("compassSkipMenuItemForSurvey", hookMap);
		Object shouldSkipObject = hookMap.get("should_skip");
		
		// A Boolean in should_skip from any hook handler decides the result on its own.
		if (shouldSkipObject instanceof Boolean) return ((Boolean)shouldSkipObject).booleanValue();
		
		if ("demo".equals(type) && !section.getStyleFlag("compass-show-demo-survey", menu.getStyle(), true))
 			return true;
		
		String latestEntry = getCompassPlugin().getSurveyHandler().getRespondentState().getLatestEntryTypeForSurvey(survid);
		
		if (CompassSurveyObject.isOneTimeSurvey(type)) {
			Boolean volatileFlag = getCompassPlugin().showMenuItemForOneTimeSurveyWithObjectId(objid);
			if (volatileFlag != null) {
				return !volatileFlag.booleanValue();
			}
			
			// for survey instances AND incompletes
			if (latestEntry != null) {
				if ("incomplete".equals(latestEntry)) {
					return true;
				}
				File[] surveyInstanceFiles = SurveyFileStore.listSurveyFiles(objid);
				if (surveyInstanceFiles != null && surveyInstanceFiles.length > 0) {
					return false; // there is a running one-time survey, show menu item here
				}
				
				if (!"paused".equals(latestEntry)) {
					return true; // only show paused one time surveys
				}
			}
		}
		
		Date startPublish = CompassSurveyObject.stringToDate(surveyDict.optString("start_publish"));
		Date stopPublish = CompassSurveyObject.stringToDate(surveyDict.optString("stop_publish"));
		Date now = new Date();
		// The start date of diary surveys is checked in showSurveyAfterDiaryInterval instead.
		if (startPublish != null && !surveyDict.has("diary_interval")) {
			if (now.before(startPublish)) return true;
		}
		
		if (stopPublish != null) {
			if (now.after(stopPublish)) return true;
		}
		
		// Paused surveys are shown even when the diary interval would hide them.
		if(latestEntry != null && latestEntry.equals("paused")) return false;
		if(!showSurveyAfterDiaryInterval(surveyDict, startPublish)) return true;
		
		return false;
	}
	
	
	/**
	 * The interval is in milliseconds. A survey with no entry yet is shown; otherwise it is shown
	 * only if its latest entry is earlier than the start of the current interval. Example: a
	 * one-day interval with now 2.5 days after start gives an interval start at day 2, so an entry
	 * at day 1.8 shows the survey and one at day 2.1 hides it.
	 */
	private boolean showSurveyAfterDiaryInterval(JSONObject surveyDict, Date startPublish) throws JSONException {
		String survid;

		if(surveyDict.has("diary_interval")) {
			survid = surveyDict.getString("id");
		} else return true; // Not a diary survey
		
		long diaryInterval = surveyDict.getLong("diary_interval");
		if(diaryInterval == 0) return true;
		if(startPublish == null)
		   return true;
		
		Date now = new Date();
		if(now.before(startPublish)) return false;

		Calendar lastEntryTime = getCompassPlugin().getSurveyHandler().getRespondentState().getLatestEntryDate(survid);
		if(lastEntryTime == null) return true;
		// Integer division floors, so the result is the start of the interval that contains now.
		long intervalsSinceStart = (now.getTime() - startPublish.getTime()) / diaryInterval;
		Date lastIntervalDate = new Date(startPublish.getTime() + intervalsSinceStart * diaryInterval);

		Date latestDate = new Date(lastEntryTime.getTimeInMillis());

		return (latestDate.before(lastIntervalDate) && now.after(lastIntervalDate));
	}


	/**
	 * Every item whose id ends with "$list_surveys" is replaced by generated survey items, or by a
	 * single loading placeholder when there is no list. Other items are kept in order.
	 * update_paths records each survey's index in the new list for the progress code. The caller's
	 * list is replaced in place only at the end, so an exception leaves it unchanged.
	 */
	private void createSurveyMenuItems(MenuViewController ui, List<MenuViewItem> menu_view_items) throws JSONException {
		System.out.println("createSurveyMenuItems called for " + ui.getObject().objectId);
		ReactorSection section = getSection();
		Menu menu = ui.getMenu();
		JSONObject dep = getDependencyInfoForObject(section.getId(), menu.getObjectId());
		JSONObject update_paths = new JSONObject();
		// A fresh map replaces the previous paths on each rebuild, so stale indexes do not
		// survive.
		dep.put("update_paths", update_paths);

		List<MenuViewController.MenuViewItem> new_menu_view_items = new ArrayList<MenuViewItem>();
		HashMap<String, Object> hookMap = new HashMap<String, Object>();
		hookMap.put("menu_view_items", menu_view_items);
		hookMap.put("menu_obj", menu);
		hookMap.put("mvc", ui);
		hookMap.put("compass_survey_list_controller", this);
		hookMap.put("section", section);
		// Listeners see the original items before anything is generated and may change them.
		getSection().getReactorController().getHookManager().throwHook("compassCreateSurveListMenuItem", hookMap);
		for (int i = 0; i < menu_view_items.size(); i++) {
			MenuViewController.MenuViewItem item = (MenuViewController.MenuViewItem)menu_view_items.get(i);
			System.out.println(item.menuItem.objectId);
			if (item.menuItem.objectId.endsWith("$list_surveys")) {
				JSONArray surveys = null;
				if (this.surveyList != null) {
					surveys = this.surveyList.optJSONArray("surveys");
				} else {
					surveys = null;
				}
				
				if (surveys == null) {
					MenuItem loadingMI = new MenuItem(item.menuItem.objectId + ".loading");
					loadingMI.itemImage = "";
					loadingMI.setProperty("compass-survey-loading", "1");
					loadingMI.itemStyle = item.menuItem.itemStyle;
					loadingMI.itemLabel = reactorController.uiController.getLoadingMessage(menu.getStyle()).toString();
					loadingMI.itemText = "";
					loadingMI.setProperty("reuse-id", "compass-survey-loading");
					
					TargetedMenuItem tmi3 = new TargetedMenuItem(loadingMI.objectId, "__null");
					tmi3.setMenuItem(loadingMI);
					new_menu_view_items.add(ui.new MenuViewItem(tmi3, loadingMI));
				} else if (surveys != null && loadingSurveylistDialog == null) {

					for (int j = 0; j < surveys.length(); j++) {
						JSONObject surv = (JSONObject) surveys.get(j);
						// Entries without an id are delegated to listeners, which may append
						// custom items to the new list.
						if (!surv.has("id")) {
							HashMap<String, Object> customMenuHookMap = new HashMap<String, Object>();
							customMenuHookMap.put("survey", surv);
							customMenuHookMap.put("menu_view_items", new_menu_view_items);
							customMenuHookMap.put("menu_item_template", item);
							customMenuHookMap.put("menu_obj", menu);
							customMenuHookMap.put("mvc", ui);
							getSection().getReactorController().getHookManager().throwHook("compassCreateCustomSurveyMenuItem", customMenuHookMap);
							continue;
						}

						if (surv.optString("type").equals("mini-poll"))
							continue;
						if (skipMenuItemForSurvey(surv, menu, section))
							continue;

						String survid = surv.getString("id");
						String objid = surv.optString("obj_id");

						// name, description and icon are required, and a missing one throws and
						// aborts the rebuild.
						String name = surv.getString("name");
						String desc = surv.getString("description");
						String icon = surv.getString("icon");
						String menu_item_style = surv.optString("menu_item_style");
						
						MenuItem mi2 = new MenuItem(item.menuItem.objectId + "." + survid);
						System.out.println("Created menu item " + mi2.getObjectId());
						mi2.itemImage = icon;
						mi2.setProperty("compass-survey-id", survid);

						if (!"".equals(menu_item_style)) {
							mi2.itemStyle = menu_item_style + " " + item.menuItem.itemStyle;
						} else {
							mi2.itemStyle = item.menuItem.itemStyle;
						}
						
						mi2.itemLabel = name;
						mi2.itemText = desc;

						String panelDuration = surv.optString("panel_duration");
						if(!panelDuration.equals("")){
							mi2.itemLabel2 = panelDuration;
						}
						// Surveys that are downloading or uploading start with "0%" and a separate
						// reuse id, so their views carry the progress bar.
						if(showProgressBarForSurvey(survid, objid)){
							mi2.itemText = "0%";
							mi2.setProperty("reuse-id", "compass-survey-item");
						}

						TargetedMenuItem tmi2 = new TargetedMenuItem(mi2.objectId, "__lc_open_survey(" + survid + ")");
						tmi2.setMenuItem(mi2);
						
						new_menu_view_items.add(ui.new MenuViewItem(tmi2, mi2));

						// put paths for dependencies
						update_paths.put(survid, Integer.valueOf(new_menu_view_items.size() - 1));
					}
				}
			} else {
				new_menu_view_items.add(item);
			}
		}
	
		menu_view_items.clear();
		menu_view_items.addAll(new_menu_view_items);
	}

	/**
	 * Returns whichever section is current when called; hooks in this class are thrown on its
	 * controller.
	 */
	public ReactorSection getSection() {
		return reactorController.getCurrentSection();
	}

	public void reloadSurveyList() {
		getSection().invokeTarget("__msg(__lc_update_survey_list)");
	}
	
	public void updateSurveyReminders() {
		// Passes a null survey id, unlike the per-survey activation in
		// getSectionResourcesFromSectionBuffer.
		LumiCompassReminderManager.activateReminders((String) null, reactorController.getCurrentSection(), getCompassPlugin().getSurveyHandler());
	}

	/**
	 * Sends one quota message per survey that has a non-empty id.
	 */
	public void updateSurveyQuotas() {
		
		try {
			JSONArray surveys = surveyList.optJSONArray("surveys");
			if (surveys == null) return;
			for (int i = 0; i < surveys.length(); i++) {
				JSONObject o = (JSONObject) surveys.get(i);
				if (!o.has("id")) continue;
				if (o.getString("id").length() > 0) {
					
					getSection().invokeTarget("__msg(__getupdatedquota(" + o.getString("id") + "))");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public String getFolderName(int folderid) {
		JSONObject obj = findFolder(folderid);
		return obj != null ? obj.optString("foldername") : "";
	}
	
	/**
	 * The first folder with a matching id wins. A missing "folders" array or a malformed entry is
	 * logged and gives null.
	 */
	public JSONObject findFolder(int folderid){
		try {
			JSONArray folders =  surveyList.getJSONArray("folders");
			for(int i = 0; i < folders.length(); i++){
				JSONObject folder = folders.getJSONObject(i);
				int tempFolderId = folder.getInt("folderid");
				if(tempFolderId == folderid){
					return folder;
				}
			}
		} catch (JSONException e) {
			Log.e(TAG,"Could not handle json in findFolder.");
		}
		return null;
	} 
	
    /**
     * Example: if the last accepted open was at 10000, a call at 11000 (diff 1000) is rejected and
     * the timestamp stays. A call at 11600 is accepted and stored. The initial timestamp of 0 lets
     * the first call through.
     */
    private boolean isSurveyItemAlreadyClicked(long currentTimeMillis) {
    	long diff = currentTimeMillis - surveyAboutToOpenTimestamp;
    	if(diff < NR_OF_MILLIS_TO_WAIT) // less than 1500 millis
    		return true;
    	surveyAboutToOpenTimestamp = currentTimeMillis;
    	return false;
    }
    
    public ProgressDialog getLoadingSurveylistDialog() {
    	return loadingSurveylistDialog;
    }
    
    public JSONObject getSurveyList(){
    	return surveyList;
    }

    /**
     * Runs on the controller's Timer thread and locks the controller, so it does not interleave
     * with the synchronized download callbacks. As a fallback it closes the loading dialog,
     * refreshes the menus, opens the direct survey only if its data is complete, and then gives up
     * automatic opening.
     */
    public class SurveyLoadingTimerTask extends TimerTask implements Runnable {
		SurveyLoadingTimerTask(){

		}

		@Override
		public void run() {
			synchronized (SurveyListController.this) {
				if(loadingSurveylistDialog!=null ){
					JSONObject directSurvey;
					loadingSurveylistDialog.dismiss();
					loadingSurveylistDialog = null;
					revalidateSurveyListUI();

					directSurvey =  openDirectSurvey();
					if (isSurveyLoaded(directSurvey) && directSurvey != null && !hasOpenedDirectSurvey) {
						ReactorSection curSection = reactorController.getCurrentSection();
						curSection.invokeTarget("__lc_open_survey(" + directSurvey.optString("id") + ")");
					}
					hasOpenedDirectSurvey = true;				
				}
			}
		}
	}
}
