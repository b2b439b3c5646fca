/*
 * Builds and serves the list of items shown on a survey landing page from the survey list
 * controller's JSON. createLandingPageItemList annotates each survey object with a skip flag, icon
 * image, state, progress and completion. It then keeps the items and folders that belong in the
 * current folder and sorts them by layout index. The result stays cached in cachedItemList until
 * generateSurveyList rebuilds it. getLandingPageItemListForAdapter drops skipped items and returns
 * either a single placeholder or the rest grouped under section headers, while other methods turn
 * taps into reactor targets or dialogs and trade data with other plugins through hook maps.
 */
package com.drabevan.say.ui.contentmodels;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.drabevan.lclib.LumiCompassLibNotificationList;
import com.drabevan.lclib.LumiCompassLibPlugin;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.interfaces.SayUISurveyListInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.Menu;
import com.dorvovik.survey.SurveyListController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SayUILandingPageModel extends SayUIReactorModel implements SayUISurveyListInterface, SayUIReactorInterface {

	private final static String TAG = "LPModel";
	private final Menu surveyMenu;
	private final SurveyListController surveyListController;
	/**
	 * Null until first requested; holds every shown item including ones flagged should_skip_item,
	 * without section headers.
	 */
	private List<JSONObject> cachedItemList;
	/**
	 * Folder whose contents are listed; filterSurveyListWithFolders treats 0 as the top level,
	 * which also matches items whose folderid is missing.
	 */
	private int currentFolderId;
	/**
	 * Filled from the hook answer in checkIfGeoSurveysExist on every list build.
	 */
	private boolean hasGeoSurveys = false;
	/**
	 * Reset on each getLandingPageItemListForAdapter call, so it describes only the most recently
	 * built adapter list.
	 */
	private boolean hasAddedPlaceholder = false;
	/**
	 * Keeps "__null" until the geo hook supplies a target; invokeGeoTarget passes whatever value
	 * is here.
	 */
	private String geoButtonTarget = "__null";
	/**
	 * Set while createLandingPageItemList runs and reported through isCreatingSurveyList.
	 */
	private boolean creatingSurveyList = false;
	
	// --------------------------------------------
	
	public SayUILandingPageModel(ReactorSection section, Menu surveyMenu){
		this.reactorSection = section;
		// The controller comes from the registered LumiCompassLibPlugin, so that plugin must be
		// registered before this model is built.
		this.surveyListController = ((LumiCompassLibPlugin)reactorSection.getReactorController().getRegisteredPlugin(LumiCompassLibPlugin.class)).getSurveyListController();
		this.surveyMenu = surveyMenu;
		// The base model's content object is the same menu this model reads its properties from.
		this.contentObject = surveyMenu;
		this.currentFolderId = 0;
	}
	
	/**
	 * Counts entries of the raw "surveys" array whose type is absent or anything but "mini-poll",
	 * ignoring folder filtering and skip flags; for example three entries with one mini-poll give
	 * 2. On an exception the count reached so far is returned.
	 */
	public int getSurveyCount() {
		int counter = 0;
		try {
			JSONArray surveyArr = surveyListController.getSurveyList().optJSONArray("surveys");
			if (surveyArr == null) return 0;
			for(int i = 0; i < surveyArr.length(); i++) {
				JSONObject ob = (JSONObject) surveyArr.get(i);
				if(!ob.has("type") || !ob.getString("type").equals("mini-poll")) {
					counter++;
				}
			}
			return counter;
		} catch (Exception e) {
			e.printStackTrace();
			return counter;
		}
	}
	
	/**
	 * Lets other plugins report geo surveys: the hook listener is expected to put
	 * "geo_surveys_exist" and "geo_button_target" into the same map, which is read back after the
	 * throw.
	 */
	private void checkIfGeoSurveysExist () {
		Map<String, Object> hookAttributes = new HashMap<String, Object>();
		hookAttributes.put("compass_survey_list_controller", surveyListController);
		reactorSection.getReactorController().getHookManager().throwHook("sayUICreateSurveList", hookAttributes);
		this.hasGeoSurveys = (Boolean) hookAttributes.get("geo_surveys_exist");
		this.geoButtonTarget = (String) hookAttributes.get("geo_button_target");
	}
	
	/**
	 * Returns the cached unfiltered list, building it on first use; skipped items remain in it.
	 */
	public List<JSONObject> getSurveyList() {
		if (cachedItemList == null) {
			cachedItemList = createLandingPageItemList();
		}
		return cachedItemList;
	}
	
	/**
	 * Starts from the cache each call and builds a fresh list, so the section helpers below can
	 * remove entries without touching cachedItemList.
	 */
	public List<JSONObject> getLandingPageItemListForAdapter(boolean insertSectionHeaders) {
		if (cachedItemList == null) {
			cachedItemList = createLandingPageItemList();
		}
		hasAddedPlaceholder = false;
		
		List<JSONObject> filteredList = new ArrayList<JSONObject>();
		for (JSONObject ob : cachedItemList) {
			// Items with no should_skip_item key count as shown, because optBoolean defaults to
			// false.
			if (!ob.optBoolean("should_skip_item")) {
				filteredList.add(ob);
			}
		}
		// An empty result becomes one placeholder item so the adapter always has a row; headers
		// are never added to it.
		if(filteredList.size() == 0){
			JSONObject placeholderObject = new JSONObject();
			try {
				placeholderObject.put("type", "placeholder");
				filteredList.add(placeholderObject);
				hasAddedPlaceholder = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(insertSectionHeaders){
			filteredList = addSectionHeaders(filteredList);
		}
		
		return filteredList;
	}
	
	/**
	 * Order matters: each helper moves its matches out of surveyList, so an item appears only
	 * under the first section it qualifies for, e.g. a paused high-priority survey shows under
	 * HIGH PRIORITY, not IN PROGRESS. Folders come last and, since MY PROJECTS takes every
	 * remaining non-folder, they are all that is left then.
	 */
	private List<JSONObject> addSectionHeaders(List<JSONObject> surveyList){
		List<JSONObject> newList = new ArrayList<JSONObject>();
		
		addHighPrioSurveySectionHeader(surveyList, newList);
		addPausedSurveySectionHeader(surveyList, newList);
		addReminderSurveysSectionHeader(surveyList, newList);
		addNewSurveysSectionHeader(surveyList, newList);
		addMyProjectsSectionHeader(surveyList, newList);
		addFolderSectionHeader(surveyList, newList);
		
		return newList;
	}

	/**
	 * Adds a FOLDERS header followed by every remaining folder item, skipping the header entirely
	 * when there are none.
	 */
	private void addFolderSectionHeader(List<JSONObject> surveyList,
			List<JSONObject> newList) {
		List<JSONObject> folders = getFolders(surveyList);
		if(folders.size() > 0){
			try {
				JSONObject object = new JSONObject();
				object.put("type", "sectionheader");
				object.put("text", getStyleString("sayui-section-folders-txt", "FOLDERS"));
				newList.add(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			newList.addAll(folders);
			// Removing the moved items keeps them out of any later section.
			surveyList.removeAll(folders);
		}
	}

	/**
	 * Takes every remaining non-folder item under MY PROJECTS, so it must run after all narrower
	 * survey sections.
	 */
	private void addMyProjectsSectionHeader(List<JSONObject> surveyList,
			List<JSONObject> newList) {
		List<JSONObject> surveys = getSurveys(surveyList);
		if(surveys.size() > 0){
			try {
				JSONObject object = new JSONObject();
				object.put("type", "sectionheader");
				object.put("text", getStyleString("sayui-section-my-projects-txt", "MY PROJECTS"));
				newList.add(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			newList.addAll(surveys);
			surveyList.removeAll(surveys);
		}		
	}

	/**
	 * Groups remaining surveys that have no recorded respondent entry under a new-activity header.
	 */
	private void addNewSurveysSectionHeader(List<JSONObject> surveyList,
			List<JSONObject> newList) {
		List<JSONObject> newSurveys = getNewSurveys(surveyList);
		if(newSurveys.size() > 0){
			try {
				JSONObject object = new JSONObject();
				object.put("type", "sectionheader");
				object.put("text", getStyleString("sayui-section-new-activity-txt", "YOU HAVE A NEW ACTIVITY"));
				newList.add(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			newList.addAll(newSurveys);
			surveyList.removeAll(newSurveys);
		}
	}
	
	/**
	 * Groups remaining surveys with a notification newer than the respondent's latest entry under
	 * the reminder header.
	 */
	private void addReminderSurveysSectionHeader(List<JSONObject> surveyList,
			List<JSONObject> newList) {
		List<JSONObject> remindedSurveys = getReminderSurveys(surveyList);
		
		if(remindedSurveys.size() > 0){
			try {
				JSONObject object = new JSONObject();
				object.put("type", "sectionheader");
				object.put("text", getStyleString("sayui-section-reminder-survey-txt", "REMINDER TO COMPLETE ACTIVITY"));
				newList.add(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			newList.addAll(remindedSurveys);
			surveyList.removeAll(remindedSurveys);
		}
	}

	/**
	 * Groups remaining surveys whose survey_state, as set by setSurveyState, is "paused".
	 */
	private void addPausedSurveySectionHeader(List<JSONObject> surveyList,
			List<JSONObject> newList) {
		List<JSONObject> pausedSurveys = getPausedSurveys(surveyList);
		if(pausedSurveys.size() > 0){
			try {
				JSONObject object = new JSONObject();
				object.put("type", "sectionheader");
				object.put("text", getStyleString("sayui-section-in-progress-txt", "IN PROGRESS"));
				newList.add(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			newList.addAll(pausedSurveys);
			surveyList.removeAll(pausedSurveys);
		}
	}

	/**
	 * Groups surveys whose survey_prio reads "1" under HIGH PRIORITY; this runs first, so these
	 * surveys take precedence over all other sections.
	 */
	private void addHighPrioSurveySectionHeader(List<JSONObject> surveyList,
			List<JSONObject> newList) {
		List<JSONObject> highPrioList = getHighPrioSurveys(surveyList);
		if(highPrioList.size() > 0){
			try {
				JSONObject object = new JSONObject();
				object.put("type", "sectionheader");
				object.put("text", getStyleString("sayui-section-high-prio-txt", "HIGH PRIORITY"));
				newList.add(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			newList.addAll(highPrioList);
			surveyList.removeAll(highPrioList);
		}
	}
	
	private List<JSONObject> getHighPrioSurveys(List<JSONObject> surveyList) {
		List<JSONObject> highPrioList = new ArrayList<JSONObject>();
		
		for(int i = 0; i < surveyList.size(); ++i){			
			JSONObject object = surveyList.get(i);
			// optString turns a numeric 1 into "1" as well, so both string and number priorities
			// match.
			if("1".equalsIgnoreCase(object.optString("survey_prio"))){
				highPrioList.add(object);
			}
		}
		
		return highPrioList;
	}

	private List<JSONObject> getPausedSurveys(List<JSONObject> surveyList) {
		List<JSONObject> pauseList = new ArrayList<JSONObject>();
		
		for(int i = 0; i < surveyList.size(); ++i){			
			JSONObject object = surveyList.get(i);
			if(object.optString("survey_state", "").equalsIgnoreCase("paused")){
				pauseList.add(object);
			}
		}
		
		return pauseList;
	}
	
	private List<JSONObject> getReminderSurveys (List<JSONObject> surveyList) {
		List<JSONObject> remindedSurveys = new ArrayList<JSONObject>();
		// Builds a survey_id to timestamp map from the notification list; zero or missing
		// timestamps are ignored and a later notification for the same survey overwrites an
		// earlier one.
		JSONArray notificationList = LumiCompassLibNotificationList.getInstance().getNotificationList();
		Map<String, Long> lostOfReminderSurveys = new HashMap<String, Long>();
		
		for(int i = 0; i < notificationList.length(); ++i){
			JSONObject object = notificationList.optJSONObject(i);
			if(object != null){
				String reminderSurveyId = object.optString("survey_id");
				long timestamp = object.optLong("timestamp");
				if(timestamp != 0){
					lostOfReminderSurveys.put(reminderSurveyId, timestamp);
				}
			}
		}
		
		for(int i = 0; i < surveyList.size(); ++i){			
			JSONObject object = surveyList.get(i);
			String surveyId = object.optString("id");
			Long timestamp = lostOfReminderSurveys.get(surveyId);
			// A survey is reminded when it has a notification and either no entry yet or an entry
			// older than the notification, e.g. notification 2000 against entry 1500 qualifies,
			// against entry 2500 it does not.
			if(timestamp != null){
				Calendar latestEntryDate = surveyListController.getCompassPlugin().getSurveyHandler().getRespondentState().getLatestEntryDate(surveyId);		
				if(latestEntryDate != null){
					if(timestamp > latestEntryDate.getTimeInMillis()){
						remindedSurveys.add(object);
					}
				}else{
					remindedSurveys.add(object);
				}
			}
		}
				
		return remindedSurveys;
	}

	private List<JSONObject> getNewSurveys(List<JSONObject> surveyList) {
		List<JSONObject> newSurveyList = new ArrayList<JSONObject>();
		for(int i = 0; i < surveyList.size(); ++i){			
			JSONObject object = surveyList.get(i);
			String surveyId = object.optString("id");
			
			// Items flagged override_newly_added and folders are never treated as new, even
			// without an entry date.
			if(!object.optBoolean("override_newly_added", false)){
				if(!object.optString("type").equals("folder")){		
					Calendar latestEntryDate = surveyListController.getCompassPlugin().getSurveyHandler().getRespondentState().getLatestEntryDate(surveyId);
					if(latestEntryDate == null){
						newSurveyList.add(object);
					}					
				}
			}
		}
		return newSurveyList;
	}
	
	private List<JSONObject> getSurveys(List<JSONObject> surveyList) {
		List<JSONObject> mySurveysList = new ArrayList<JSONObject>();
		
		for(int i = 0; i < surveyList.size(); ++i){			
			JSONObject object = surveyList.get(i);
			if(!object.optString("type").equals("folder")){
				mySurveysList.add(object);
			}
		}
		return mySurveysList;
	}

	private List<JSONObject> getFolders(List<JSONObject> surveyList) {
		List<JSONObject> folders = new ArrayList<JSONObject>();
		
		for(int i = 0; i < surveyList.size(); ++i){			
			JSONObject object = surveyList.get(i);
			if(object.optString("type").equals("folder")){
				folders.add(object);
			}
		}
		return folders;
	}
	
	/**
	 * Forces a full rebuild, replacing the cached objects' list and rerunning the geo hook and
	 * folder filtering.
	 */
	public void generateSurveyList() {
		cachedItemList = createLandingPageItemList();		
	}
	
	/**
	 * Refreshes the icon and state of the first cached item with a matching id; without a cache it
	 * builds the whole list, and an unknown id changes nothing. The completion flag is not
	 * refreshed here.
	 */
	public void updateItemInSurveyList(String surveyId) {
		
		if(cachedItemList == null){
			generateSurveyList();
			return;
		}
		
		JSONObject surveyOb = null;
		for(JSONObject ls : cachedItemList){
			if(surveyId.equals(ls.optString("id"))){
				surveyOb = ls;
				break;
			}
		}
		
		if (surveyOb != null){
			try {
				setSurveyIcon(surveyOb);
				setSurveyDownloadState(surveyId, surveyOb);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Stores progress as a percentage, with any value of 1 or more written as 0, e.g. 0.42 becomes
	 * 42.0 and 1.0 becomes 0; setSurveyState, by contrast, stores progress times 100 with no such
	 * bound.
	 */
	private void setSurveyDownloadState (String surveyId, JSONObject ob) throws JSONException {
		String objId = ob.optString("obj_id", "");
		String state = surveyListController.getSurveyState(surveyId, objId);
		if (state != null) {
			ob.put("survey_state", state);
			if (state.equals("downloading")) {
				double progress = surveyListController.getDownloadProgressForSurvey(ob);
				if (progress < 1) {
					ob.put("download_progress", progress*100);
				} else {
					ob.put("download_progress", 0);
				}
			} else if (state.equals("uploading")) {
				double progress = surveyListController.getCompassPlugin().getSurveyHandler().getSurveyUploadHandler().uploadProgress(surveyId);
				if (progress < 1) {
					ob.put("upload_progress", progress*100);
				} else {
					ob.put("upload_progress", 0);
				}
			}
		}
	}
	
	private List<JSONObject> createLandingPageItemList() {
		
		JSONArray surveyArr = surveyListController.getSurveyList().optJSONArray("surveys");
		List<JSONObject> listItems = new ArrayList<JSONObject>();
		this.creatingSurveyList = true;
		// Runs before the null check, so the geo flags are refreshed even when there are no
		// surveys.
		checkIfGeoSurveysExist();
		if (surveyArr == null) return listItems;
		
		for(int i = 0; i < surveyArr.length(); ++i){
			try {
				JSONObject object = (JSONObject) surveyArr.get(i);
				
				// Removing the key in the else branch clears a flag left on the same object by an
				// earlier pass.
				if(surveyListController.skipMenuItemForSurvey(object, surveyMenu, reactorSection)){
					object.put("should_skip_item", true);
				}else{
					object.remove("should_skip_item");
				}
								
				setSurveyIcon(object);				
				setSurveyState(object);				
				
				listItems.add(object);
				
			} catch (JSONException e) {
				// An entry that fails here is logged and left out of the list, while the loop
				// continues with the next one.
				e.printStackTrace();
			}
		}
		// Filter the list using the folders
		JSONObject folders = getFoldersJSON();
		List<JSONObject> filteredList = filterSurveyListWithFolders(listItems, folders);
		this.creatingSurveyList = false;
		
		return filteredList;
	}
	
	/**
	 * Only icons starting with "__ls" or "__globalres" are resolved, and only a BitmapDrawable
	 * result is stored under "image"; other icons are left as strings.
	 */
	private void setSurveyIcon(JSONObject surveyObject) throws JSONException{
		if (surveyObject.optString("icon").startsWith("__ls") || surveyObject.optString("icon").startsWith("__globalres")){ //$NON-NLS-1$
			Drawable d = reactorSection.getDrawable(surveyObject.getString("icon"));
			if (d instanceof BitmapDrawable) { 
				surveyObject.put("image", d);
			}
		}
	}
	
	private void setSurveyState(JSONObject surveyObject) throws JSONException{
		String surveyId = surveyObject.optString("id");
		String lsrId = surveyObject.optString("lsrid");
		String objId = surveyObject.optString("obj_id", ""); //$NON-NLS-1$
		// Add the download state to the survey so we can display what progress the survey has (if it is being downloaded)
		if(!surveyId.equals("")){
			String state = surveyListController.getSurveyState(surveyId, objId);
			if (state != null) {
				surveyObject.put("survey_state", state); //$NON-NLS-1$
				if (state.equals("downloading")) { //$NON-NLS-1$
					double progress = surveyListController.getDownloadProgressForSurvey(surveyObject);
					surveyObject.put("download_progress", progress*100);
				} else if (state.equals("uploading")) { //$NON-NLS-1$
					float progress = surveyListController.getCompassPlugin().getSurveyHandler().getSurveyUploadHandler().uploadProgress(surveyId);
					surveyObject.put("upload_progress", progress*100);
				}
			}
		}else if(!lsrId.equals("")){
			surveyObject.put("survey_state", "normal");
		}
		// Written for every item, even when the id is empty.
		surveyObject.put("respondent_survey_completed", surveyListController.getCompassPlugin().getSurveyHandler().isSurveyCompleted(surveyId));
	}
	
	/**
	 * Items hidden by web_item_show_in_survey_list are dropped; others show when their folderid
	 * equals the current folder, or when their folder does not exist and the view is not inside an
	 * existing folder. With current 0, an item in missing folder 7 shows; with existing current
	 * folder 3 it is hidden.
	 */
	private List<JSONObject> filterSurveyListWithFolders(List<JSONObject> list, JSONObject folders) {
		List<JSONObject> filteredList = new ArrayList<JSONObject>();
		try {
			for (JSONObject obj : list) {
				int folderId = obj.optInt("folderid");
				JSONObject folderObj = folders.optJSONObject(String.valueOf(folderId));
				if (!obj.optBoolean("web_item_show_in_survey_list", true)) continue;
				if (folderId == currentFolderId) {
					filteredList.add(obj);
				} else if (folderObj == null){
					if (currentFolderId != 0 && folders.optJSONObject(String.valueOf(currentFolderId)) != null) continue;
					filteredList.add(obj);
				}
			}
			
			// Folders are appended after the items: a folder shows when its parent is the current
			// folder, or when its parent is missing and the view is the top level, e.g. folder 6
			// with parent 5 shows only inside folder 5.
			Iterator<String> keys = folders.keys();
			while (keys.hasNext()) {
				JSONObject archiveFolderObj = folders.getJSONObject(keys.next());
				// getInt throws when folderparentid is absent, which ends the loop through the
				// catch below with only the entries gathered so far.
				int folderParentId = archiveFolderObj.getInt("folderparentid");
				if (archiveFolderObj.optInt("foldershowinsurveylist", 1) == 0) continue;
				if (folderParentId == currentFolderId) {
					filteredList.add(archiveFolderObj);
				} else if (folders.optJSONObject(String.valueOf(folderParentId)) == null){
					if (currentFolderId != 0) continue;
					filteredList.add(archiveFolderObj);
				}
			}
		} catch (JSONException e) {
			Log.w(TAG, "Could not filter survey list with folders.");
		}
		
		sortListWithLayoutIndex(filteredList);
		
		return filteredList;
	}
	
	/**
	 * A layout_index of 0 or none sorts last by becoming Integer.MAX_VALUE, e.g. indexes 3, 0, 1
	 * order as 1, 3, 0; Collections.sort is stable, so equal keys keep items ahead of folders.
	 */
	private void sortListWithLayoutIndex (List<JSONObject> list) {
		Collections.sort(list, new Comparator<JSONObject>() {
		    @Override
		    public int compare(final JSONObject object1, final JSONObject object2) {
		        final Integer id1 = (object1.optInt("layout_index") == 0 ? Integer.MAX_VALUE : object1.optInt("layout_index"));
		        final Integer id2 = (object2.optInt("layout_index") == 0 ? Integer.MAX_VALUE : object2.optInt("layout_index"));
		        return id1.compareTo(id2);
		    }
		});
	}
	
	/**
	 * Rebuilds a map from folderid string to folder object on every call, setting folder icons
	 * along the way; a repeated id keeps the later folder, and a JSONException returns the folders
	 * read so far.
	 */
	public JSONObject getFoldersJSON() {
		JSONArray folderJSONArr = surveyListController.getSurveyList().optJSONArray("folders");
		JSONObject folders = new JSONObject();
		if (folderJSONArr == null) return folders;
		try {
			for (int i = 0; i < folderJSONArr.length(); i++) {
				JSONObject folderObj = (JSONObject) folderJSONArr.getJSONObject(i);
				setFolderIcon(folderObj);
				folders.put(folderObj.getString("folderid"), folderObj);
			}
		} catch (JSONException e) {
			Log.w(TAG, "Could not create folders json.");
		}
		return folders;
	}
	
	private void setFolderIcon(JSONObject folderObj) throws JSONException {
		if (folderObj.optString("icon").startsWith("__globalres")){
			Drawable d = reactorSection.getDrawable(folderObj.getString("icon"));
			if (d instanceof BitmapDrawable) { 
				folderObj.put("image", d);
			}
		}
	}
	
	/**
	 * Unloaded surveys go to the menu's not-loaded target; paused ones ask continue or restart;
	 * all others open directly. A missing id becomes 0 through optLong.
	 */
	public void invokeSurvey(JSONObject object) {
		final String target;
		
		if(!surveyListController.isSurveyLoaded(object)){
			target = surveyMenu.getPropertyString("survey-not-loaded-target", "survey_not_loaded");
			reactorSection.invokeTarget(target);
			return;
		}
		final long surveyID = (long)object.optLong("id");
		
		if(object.optString("survey_state","").equalsIgnoreCase("paused")){ //if "paused"

			// Drop down box: "continue", "restart"
			AlertDialog.Builder builder = new AlertDialog.Builder(getRootActivity());
		
			List<String> continueRestartList = new ArrayList<String>();
			continueRestartList.add(getStyleString("sayui-survey-startover-continue-txt", "Continue"));
			continueRestartList.add(getStyleString("sayui-survey-startover-restart-txt", "Restart"));
			
			target = "__lc_open_survey("+surveyID+")";
			builder.setItems(continueRestartList.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Indexes follow the order of continueRestartList: 0 opens the survey, 1
						// runs the restart target.
						if(which == 0){
							reactorSection.invokeTarget(target);
						}else if(which == 1){
							String target2 = "__lc_is_anonymous(anonymous_data_clear_onfinish,__userstop("+surveyID+"))";
							reactorSection.invokeTarget(target2);						
						}
					}
				});
			
			builder.setTitle(getStyleString("sayui-survey-startover-txt", "Continue or restart?"));
			AlertDialog alert = builder.create();
			alert.show();
		}else{
			target = "__lc_open_survey("+surveyID+")";
			reactorSection.invokeTarget(target);			
		}
	}
	
	@Override
	public void invokeTarget(String target) {
		reactorSection.invokeTarget(target);
	}
	
	public String getModelObjectId() {
		return this.surveyMenu.getObjectId();
	}

	@Override
	public int getCurrentFolderID() {
		return currentFolderId;
	}

	@Override
	public void setCurrentFolderID(int id) {
		this.currentFolderId = id;
	}
	
	@Override
	public void invokeOnAppear() {
	}

	@Override
	public void invokeOnAppeared() {
	}
	
	public void refreshSurveyList() {
		reactorSection.invokeTarget("__lc_flag_update_surveys");
	}

	@Override
	public ReactorSection getReactorSection() {
		return reactorSection;
	}

	@Override
	public boolean hasSavedSurveysToUpload() {
		return surveyListController.getCompassPlugin().getSurveyHandler().getSurveyUploadHandler().hasSavedSurveysToUpload();
	}

	/**
	 * Rebuilds the adapter list on each call, so the index counts section headers and placeholder
	 * rows and also resets hasAddedPlaceholder; when no row matches, other plugins are asked
	 * through a hook.
	 */
	@Override
	public int getPositionToUpdateBySurveyId(String surveyId, boolean insertSectionHeaders) {
		int listIndex = 0;
		List<JSONObject> list = getLandingPageItemListForAdapter(insertSectionHeaders);
		for(JSONObject object : list){
			String currentSurveyId = object.optString("id");
			
			if(surveyId.equals(currentSurveyId)){
				return listIndex;
			}
			
			++listIndex;
		}
		
		return surveyNotFoundSoAskOtherPlugins(surveyId);
	}

	@Override
	public void invokeGeoTarget() {
		this.getReactorSection().invokeTarget(this.geoButtonTarget);		
	}
	
	@Override
	public void invokeNoNetworkTarget() {
		// No connection dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getRootActivity());
		builder.setPositiveButton(getStyleString("cmd-ok-txt", "OK"), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

	
		builder.setTitle(getStyleString("sayui-no-internet-connection-txt", "No internet connection"));
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public CharSequence getFolderName(int folderId) {
		return reactorSection.getCompiledText(surveyListController.getFolderName(folderId));
	}

	@Override
	public boolean hasGeoSurveys() {
		return this.hasGeoSurveys;
	}
	
	/**
	 * Returns the folder followed by its ancestors, e.g. folder 6 with parent 5 whose parent is 0
	 * yields [6, 5]; recursion stops at a parent id of 0 or below or at a parent absent from the
	 * folder map, which is rebuilt at each level.
	 */
	@Override
	public List<Integer> getFolderPath(int folderId) {
		List<Integer> path = new ArrayList<Integer>();
		path.add(folderId);
		JSONObject folderList = getFoldersJSON();
		JSONObject folder = folderList.optJSONObject(String.valueOf(folderId));
		if (folder != null) {
			int parentId = folder.optInt("folderparentid");
			if (parentId > 0 && folderList.optJSONObject(String.valueOf(parentId)) != null) {
				path.addAll(getFolderPath(parentId));
			}
		}
		return path;
	}
	
	@Override
	public void folderBack(int folderId) {
		getReactorSection().invokeTarget("__closefolder("+folderId+")");
	}

	@Override
	public boolean hasAddedPlaceholder() {
		return this.hasAddedPlaceholder;
	}
	
	/**
	 * Returns the Integer a hook listener puts under "position", or -1 when none answers.
	 */
	private int surveyNotFoundSoAskOtherPlugins(String surveyId){
		Map<String, Object> hookData = new HashMap<String, Object>();
		hookData.put("section", reactorSection);
		hookData.put("full_survey_list", cachedItemList);
		hookData.put("survey_id", surveyId);
		getReactorSection().getReactorController().getHookManager().throwHook("sayUIGetPositionForSurveyId", hookData);
		Integer position = null;
		if (hookData.get("position") != null) {
			position = (Integer) hookData.get("position");
			return position;
		}
		
		return -1;
	}

	/**
	 * Asks the respondent-sample hook twice with one map, first for "company" and then for
	 * "company_top_bar". When both answers exist and the second starts with "__globalres(", the
	 * first is inserted right after that 12-character prefix, e.g. "__globalres(bar)" becomes
	 * "__globalres(<value>,bar)". Otherwise it returns null.
	 */
	public Drawable getTopBarBackground() {
		Map<String, Object> hookData = new HashMap<String, Object>();
		hookData.put("alias", "company");
		this.reactorSection.getReactorController().getHookManager().throwHook("compassGetRespondentSample", hookData);
		String hexIcon = (String)hookData.get("result");
		
		hookData.put("alias", "company_top_bar");
		this.reactorSection.getReactorController().getHookManager().throwHook("compassGetRespondentSample", hookData);
		String customTopBar = (String)hookData.get("result");
		
		if (customTopBar !=  null && hexIcon != null) {
			if (customTopBar.startsWith("__globalres(")) {
				StringBuilder str = new StringBuilder(customTopBar);
				str.insert(12, hexIcon+",");
				return reactorSection.getDrawable(str.toString());
			}
		}
		return null;
	}
	
	@Override
	public boolean isCreatingSurveyList() {
		return this.creatingSurveyList;
	}

}
