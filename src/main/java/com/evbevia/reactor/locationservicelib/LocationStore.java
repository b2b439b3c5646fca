/*
 * Keeps one in-memory JSON document of surveys, persisted as a whole to a file in the folder from
 * createLCFolder, plus a list of GeoFenceDB handles, one per survey, that hold per-fence state
 * such as entry time, timer start, entered/triggered flags and trigger counts. The constructor
 * loads the file and opens a handle for each survey that has a stored db resource;
 * addGeoFencesFromResources later rebuilds that handle list from resource files. Survey-level
 * methods change the JSON under OBJECT_LOCK and then call saveLocationList, which rewrites the
 * whole document. Fence-level methods pass their write to the first handle whose survey id matches
 * and neither touch the JSON document nor save it.
 */
package com.evbevia.reactor.locationservicelib;

import android.location.Location;
import android.util.Log;

import com.drabevan.lclib.LumiCompassLibPlugin;
import com.evbevia.reactor.clientloglib.ClientLog;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ResourceFileStore;
import com.dorvovik.content.DateInput;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached only through getInstance; the private constructor runs once, the first time the holder
 * class is initialised.
 */
public class LocationStore {

    /**
     * Key of the top-level array holding one JSON object per survey; every lookup by id walks this
     * array in order, so the first object with a matching survey_id wins.
     */
    protected static final String LOCATION_STORE_SURVEYS = "surveys";

    /**
     * Both files live in the folder returned by createLCFolder; the temp file is written first and
     * then renamed over the main file.
     */
    protected final static String LOCATION_STORE_FILE_NAME = "compass-locationlist.json";
    protected final static String LOCATION_STORE_FILE_NAME_TEMP = "compass-locationlist.tmp";

    private static final String TAG = "LocationStore";
    /**
     * Guards locationList, geoFenceDBs and the file reads and writes. Java monitors are reentrant,
     * so a method holding it may call another that takes it again, as cleanStorage does through
     * deleteSurvey.
     */
    private final Object OBJECT_LOCK = new Object();

	/**
	 * One handle per survey with an openable geo-fence resource. The whole list is replaced at
	 * once by loadLocationList and addGeoFencesFromResources, after the old handles are destroyed.
	 */
	private List<GeoFenceDB> geoFenceDBs;

	/**
	 * Root document: the "surveys" array plus top-level keys such as updated-at, logged_in and
	 * on_creates. It is null only until the constructor has loaded or created it.
	 */
	private JSONObject locationList;

	/**
	 * Keys stored in each survey object of the document.
	 */
	protected static final String LOCATION_STORE_START_PUBLISH = "start_publish";
	protected static final String LOCATION_STORE_STOP_PUBLISH = "stop_publish";
	protected static final String LOCATION_STORE_ALIAS = "alias";
	protected static final String LOCATION_STORE_RADIUS = "radius";
	protected static final String LOCATION_STORE_LATITUDE = "latitude";
	protected static final String LOCATION_STORE_LONGITUDE = "longitude";
	/**
	 * TRIGGERED, ENTRY_TIME, TIMER_START, ENTERED, DIARY_TRIGGERED, TIMES_TRIGGERED and the
	 * TRIGGER_LOCATION/LATITUDE/LONGITUDE/ACCURACY/TIME keys are also passed as field names to
	 * GeoFenceDB updates, so their values land in the fence store, not in the JSON.
	 */
	protected static final String LOCATION_STORE_TRIGGERED = "triggered";
	protected static final String LOCATION_STORE_VISITED_CONFIRMED = "visited_confirmed";

	protected static final String LOCATION_STORE_TRIGGER_TIME = "trigger_time";
	protected static final String LOCATION_STORE_ENTRY_TIME = "entry_time";
	protected static final String LOCATION_STORE_TIMER_START = "timer_start";
	protected static final String LOCATION_STORE_TIMER_TIME = "timer_time";
	protected static final String LOCATION_STORE_TIMER_TYPE = "timer_type";
	protected static final String LOCATION_STORE_SURVEY_NAME = "survey_name";
	protected static final String LOCATION_STORE_SURVEY_TYPE = "survey_type";
	protected static final String LOCATION_STORE_TRIGGER_MESSAGE = "trigger_message";
	protected static final String LOCATION_STORE_TRIGGER_EVENT = "trigger_event";
	protected static final String LOCATION_STORE_TIMES_TRIGGERED = "times_triggered";
	protected static final String LOCATION_STORE_MAX_TRIGGERS = "max_triggers";
	protected static final String LOCATION_STORE_TRIGGER_ACCURACY = "trigger_accuracy";
	protected static final String LOCATION_STORE_TRIGGER_LOCATION = "trigger_location";
	protected static final String LOCATION_STORE_TRIGGER_LATITUDE = "trigger_latitude";
	protected static final String LOCATION_STORE_TRIGGER_LONGITUDE = "trigger_longitude";
	/**
	 * The TRIGGER_GEO_FENCE_* and TRIGGER_LOCATION_* keys are written into the survey JSON by
	 * storeTriggerInformation and read back by getTriggerInformation.
	 */
	protected static final String LOCATION_STORE_TRIGGER_GEO_FENCE_NAME = "trigger_geo_fence_name";
	protected static final String LOCATION_STORE_TRIGGER_GEO_FENCE_ID = "trigger_geo_fence_id";
	protected static final String LOCATION_STORE_TRIGGER_GEO_FENCE_ALIAS = "trigger_geo_fence_alias";
	protected static final String LOCATION_STORE_TRIGGER_LOCATION_ACCURACY = "trigger_location_accuracy";
	protected static final String LOCATION_STORE_TRIGGER_LOCATION_LATITUDE = "trigger_location_latitude";
	protected static final String LOCATION_STORE_TRIGGER_LOCATION_LONGITUDE = "trigger_location_longitude";
	protected static final String LOCATION_STORE_TRIGGER_LOCATION_TIMESTAMP = "trigger_location_timestamp";

	protected static final String LOCATION_STORE_ID = "id";

	protected static final String LOCATION_STORE_LOGGED_IN = "logged_in";

	/**
	 * last-modified is set only by getSurveyJsonTemplate; updated-at holds epoch milliseconds
	 * written at every save and read by updatedAt.
	 */
	protected final static String LOCATION_STORE_LAST_MODIFIED = "last-modified";
	protected final static String LOCATION_STORE_UPDATED_AT = "updated-at";
	protected final static String LOCATION_STORE_DIARY_TRIGGERED = "diary_triggered";
	protected static final String LOCATION_STORE_SURVEY_ID = "survey_id";
	protected static final String LOCATION_STORE_VISITED = "visited";
	protected static final String LOCATION_STORE_ANSWERED = "answered";
	/**
	 * The old resource id is read only by surveysWithOldGeoFenceResourceFormat. The current one is
	 * combined with the survey id into a resource name, which is stored under db_resource so a
	 * later load can reopen the same database.
	 */
	protected static final String LOCATION_STORE_GEO_FENCES_RESOURCE_ID_OLD = "geo_fences_resource_id_old";
	protected static final String LOCATION_STORE_DB_RESOURCE = "db_resource";
	protected static final String LOCATION_STORE_GEO_FENCES_RESOURCE_ID = "geo_fences_resource_id";
	/**
	 * Epoch milliseconds at which addGeoFencesFromResources last adopted this survey's resource
	 * file; compared with the file's modification time to detect a newer download.
	 */
	protected static final String LOCATION_STORE_GEO_FENCES_LAST_MODIFIED = "geofences_modified";
	protected static final String LOCATION_STORE_ENTERED = "entered";
	protected static final String LOCATION_STORE_DB_REDOWNLOAD_ATTEMPTED = "db_redownload_attempted";


	/**
	 * If loading left no document (file absent, short read or unparseable text), an empty one with
	 * a "surveys" array is created and written at once, so the next start finds a file.
	 * geoFenceDBs is set here only in that branch; otherwise loadLocationList has already filled
	 * it.
	 */
	private LocationStore() {
		try {
			loadLocationList();
			if (locationList == null) {
				locationList = new JSONObject();
				locationList.put(LOCATION_STORE_SURVEYS, new JSONArray());
				saveLocationList();
				geoFenceDBs = new ArrayList<>();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * The JVM initialises this holder class lazily and only once, which makes creation of the
	 * single instance thread-safe without explicit locking.
	 */
	private static class LocationStoreHolder {
		public static final LocationStore INSTANCE = new LocationStore();
	}

	/**
	 * Singleton accessor method.
	 *
	 * @return LocationStore
	 */
	public static LocationStore getInstance() {
		return LocationStoreHolder.INSTANCE;
	}

	/**
	 * Helper method to get the path to the location store file.
	 * 
	 * @return java.io.File object to represent the file.
	 */
	private static File getLocationStoreFile() {
		// The folder is requested anew on every path lookup rather than cached.
		File lcFolder = LumiCompassLibPlugin.createLCFolder();

		return new File(lcFolder, LOCATION_STORE_FILE_NAME);
	}
	
	/**
	 * Helper method to get the path to the temporary location store file.
	 * @return java.io.File object to represent the file
	 */
	private static File getTempLocationStoreFile() {
		File lcFolder = LumiCompassLibPlugin.createLCFolder();
		return new File(lcFolder, LOCATION_STORE_FILE_NAME_TEMP);
	}

	/**
	 * Stamps the document with the current time, serialises it as UTF-8 into the temp file and
	 * renames that over the main file, so a failed write leaves the previous main file in place.
	 * Every exception is printed and swallowed, so callers cannot tell whether the save worked.
	 */
	private void saveLocationListUsingTempFile() {
		Log.d(TAG, "SAVE LOCATION LIST");
		long startTime = System.currentTimeMillis();
		synchronized (OBJECT_LOCK) {
			DataOutputStream os = null;
			try {
				// Write to temporary file.
				File tempLocationStoreFile = getTempLocationStoreFile();
				File locationStoreFile = getLocationStoreFile();

				// Append the date of writing to the store before saving.
				locationList.put(LOCATION_STORE_UPDATED_AT, System.currentTimeMillis());
				os = new DataOutputStream(new FileOutputStream(tempLocationStoreFile));
				byte[] locationListData  = locationList.toString().getBytes("UTF-8");

				os.write(locationListData);
				// The rename happens only when the temp file already reports a non-zero length;
				// otherwise the main file is left as it was.
				if(tempLocationStoreFile.length()>0){


					// renameTo signals failure by returning false instead of throwing; in that
					// case the main file keeps its earlier contents.
					boolean success = tempLocationStoreFile.renameTo(locationStoreFile);
					if(!success){
						Log.e(TAG, "Could not rename temp file.");
					}
				} else{
					Log.e(TAG,"Temp file length is 0. Not saving file.");
				}

			} catch(Exception e) {
				e.printStackTrace();
			}
			finally {
				Log.d(TAG, "++++" + "SAVE LOCATION LIST FINISHED IN " + (System.currentTimeMillis() - startTime) + " milliseconds");
				// The stream is closed in finally, so the handle is released on every path,
				// including when the rename fails or serialisation throws.
				if (os != null) {
					try
					{
						os.close();
					} catch(IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}
	

	/**
	 * Single persistence entry point used by every mutator of the JSON document.
	 */
	private void saveLocationList() {
		saveLocationListUsingTempFile();
	}

	/**
	 * Reads the entire main file into memory and parses it, then destroys any open handles and
	 * opens one GeoFenceDB per survey. Any failure is printed and swallowed; if parsing fails,
	 * locationList keeps its previous value, which on the first load is null.
	 */
	private void loadLocationList() {

		File locationStoreFile = getLocationStoreFile();
		// The buffer is sized from the file length before the existence check; a missing file
		// reports length 0, and the exists test below skips reading.
		byte[] locationListData = new byte[(int) locationStoreFile.length()];

		if(Re4ctorApplication.currentApp!=null){
			ClientLog.details(TAG, "Store size: "+locationStoreFile.length()+ " bytes.");
		}

		long startTime = System.currentTimeMillis();

		InputStream is = null;
		try {

			synchronized (OBJECT_LOCK) {

				if (locationStoreFile.exists()) {
					is = new FileInputStream(locationStoreFile);

					// read may return fewer bytes than requested, so the loop keeps reading into
					// the rest of the buffer. For a 10000-byte file read as 8192 and then 1808
					// bytes, ptr reaches 10000 and the loop stops.
					int data = is.read(locationListData, 0, locationListData.length);

					int ptr;
					for (ptr = 0; data != -1 && ptr < locationListData.length; ) {
						ptr += data;
						data = is.read(locationListData, ptr, locationListData.length - ptr);
					}

					// A short read, such as a file that shrank after its length was taken, aborts
					// before parsing, so locationList is never replaced with truncated data.
					if (ptr != locationStoreFile.length()) {
						throw new Exception("Could not read file.");
					}


					String text = new String(locationListData, "UTF-8");
					locationList = new JSONObject(text);

					JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);

					// Old handles are destroyed before the new list is built; on the first load,
					// called from the constructor, the list is still null.
					if(geoFenceDBs!=null){
						for(GeoFenceDB db : geoFenceDBs){
							db.destroyDb();
						}
					}
					List<GeoFenceDB> tmpGeoDBs = new ArrayList<>();
					for(int i=0; i <surveys.length(); i++){

						JSONObject survey = surveys.getJSONObject(i);
						String dbRes = survey.optString(LOCATION_STORE_DB_RESOURCE);
						String surveyId = survey.optString(LOCATION_STORE_SURVEY_ID);

						if(surveyId!=null && dbRes!=null){
							// A survey whose database cannot be opened simply gets no handle, so
							// fence methods for it do nothing and reads return their defaults.
							GeoFenceDB db = openGeoFenceDB(surveyId, dbRes);
							if(db!=null){
								tmpGeoDBs.add(db);
							}
						}
					}

					// The new list is installed only after every survey has been processed.
					geoFenceDBs=tmpGeoDBs;
				}
			}

			if(locationList != null) {
				Log.d(TAG, "Location list loaded with " + locationList.length() + " locations");
			}

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.d(TAG, "++++" + "LOAD LOCATION LIST FINISHED IN " + (System.currentTimeMillis() - startTime) + " milliseconds");
            if (is != null) {
                try
                {
                    is.close();
                } catch(IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
	}

	//Methods related to survey locations

	public void addSurvey(JSONObject survey) {
        // Appends without checking ids, so a duplicate survey_id is kept: lookups then see only
        // the first copy, while deleteSurvey removes all copies.
        if (survey == null) {
            return;
        }

        try {
            synchronized (OBJECT_LOCK) {
				locationList.getJSONArray(LOCATION_STORE_SURVEYS).put(survey);
            }
            saveLocationList();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Returns the live object held in the document, so a caller's changes alter the store in
	 * memory but reach disk only when some later method saves.
	 */
	public JSONObject getSurvey(String survey_id) {

		if (survey_id == null) {
			return null;
		}

		try {

			synchronized (OBJECT_LOCK) {

				JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);

				for (int i = 0; i < surveys.length(); i++) {
					JSONObject survey = surveys.getJSONObject(i);
					// getString throws when a survey lacks survey_id; the catch then ends the
					// whole search and the method returns null.
					if (survey.getString(LOCATION_STORE_SURVEY_ID).equals(survey_id)) {
						return survey;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns -1 when there is no document or no surveys array. It reads without taking
	 * OBJECT_LOCK.
	 */
	public int getSurveysAmount() {
        try {
			if (locationList != null) {
				return locationList.getJSONArray(LOCATION_STORE_SURVEYS).length();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return -1;
    }

	/**
	 * An unknown id leaves the document unchanged, but the file is still rewritten.
	 */
	public void setVisited(String survey_id, boolean visited) {
        ClientLog.info(TAG, "setVisited : survey_id: " + survey_id + " visited: " + visited);
        if (survey_id == null) {
        	return;
		}

        try {
        	
            synchronized (OBJECT_LOCK) {

				JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);

				for (int i = 0; i < surveys.length(); i++) {
					if (surveys.getJSONObject(i).getString(LOCATION_STORE_SURVEY_ID).equals(survey_id)) {
						surveys.getJSONObject(i).put(LOCATION_STORE_VISITED, visited);
						break;
					}
				}
			}
            saveLocationList();
        } catch(JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * getBoolean throws when "visited" is absent or not boolean; the catch turns that into false.
	 */
	public boolean isVisited(String survey_id) {
		if (survey_id == null) {
			return false;
		}

		try {

			synchronized (OBJECT_LOCK) {

				JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);

				for (int i = 0; i < surveys.length(); i++) {
					JSONObject survey = surveys.getJSONObject(i);
					if (survey.getString(LOCATION_STORE_SURVEY_ID).equals(survey_id)) {
						return survey.getBoolean(LOCATION_STORE_VISITED);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	public void setVisitedConfirmed(String survey_id, boolean visited) {
		ClientLog.info(TAG, "setVisited : survey_id: " + survey_id + " visited: " + visited);
		if (survey_id == null) {
			return;
		}

		try {
			synchronized (OBJECT_LOCK) {

				JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);

				for (int i = 0; i < surveys.length(); i++) {
					if (surveys.getJSONObject(i).getString(LOCATION_STORE_SURVEY_ID).equals(survey_id)) {
						surveys.getJSONObject(i).put(LOCATION_STORE_VISITED_CONFIRMED, visited);
						break;
					}
				}
			}
			saveLocationList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * optBoolean returns false for an absent key, so surveys never marked give false without going
	 * through the catch.
	 */
	public boolean isVisitedConfirmed(String survey_id) {
		if (survey_id == null) {
			return false;
		}

		try {

			synchronized (OBJECT_LOCK) {

				JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);

				for (int i = 0; i < surveys.length(); i++) {
					JSONObject survey = surveys.getJSONObject(i);
					if (survey.getString(LOCATION_STORE_SURVEY_ID).equals(survey_id)) {
						return survey.optBoolean(LOCATION_STORE_VISITED_CONFIRMED);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns null when the surveys array is missing. If one survey lacks an id, the exception
	 * stops the loop and that entry and the ones after it stay null. No lock is taken.
	 */
	public String[] getSurveyIds() {
		String result[] = null;
		try {
			JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);

			result = new String[surveys.length()];

			for(int i = 0; i < surveys.length(); ++i) {
				JSONObject survey = surveys.getJSONObject(i);
				result[i] = survey.getString(LOCATION_STORE_SURVEY_ID);
			} 

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Builds a new array without every survey carrying this id and installs it, then destroys and
	 * drops every handle for the same id. The iterator's remove allows dropping list entries
	 * during the walk.
	 */
	public void deleteSurvey(String survey_id) {
		if (survey_id == null) {
			return;
		}

		try {

			synchronized (OBJECT_LOCK) {
				JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
				JSONArray newSurveys = new JSONArray();

				for (int i = 0; i < surveys.length(); i++) {
					JSONObject survey = surveys.getJSONObject(i);
					if (!(survey.getString(LOCATION_STORE_SURVEY_ID).equals(survey_id))) {
						newSurveys.put(survey);
					}
				}
				// remove then put swaps the "surveys" value for the filtered array.
				locationList.remove(LOCATION_STORE_SURVEYS);
				locationList.put(LOCATION_STORE_SURVEYS, newSurveys);

				Iterator<GeoFenceDB> it = geoFenceDBs.iterator();
				while(it.hasNext()){
					GeoFenceDB db = it.next();
					if(db.getSurveyId().equals(survey_id)){
						db.destroyDb();
						it.remove();
					}
				}
			}

			saveLocationList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * Builds a new survey object with visited and answered set to false; it is not added to the
     * store, for which a caller passes it to addSurvey. Returns null only if a put throws.
     */
    public JSONObject getSurveyJsonTemplate(String lastModified, String surveyId) {
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put(LOCATION_STORE_SURVEY_ID, surveyId);
            jsonObject.put(LOCATION_STORE_LAST_MODIFIED, lastModified);
            jsonObject.put(LOCATION_STORE_VISITED, false);
            jsonObject.put(LOCATION_STORE_ANSWERED, false);

            return jsonObject;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

	/**
	 * The cast succeeds for the long written by each save; a missing key or a value of another
	 * type ends in the catch and null.
	 */
	public Date updatedAt() {

		try {

			synchronized (OBJECT_LOCK) {
				long value = (Long) locationList.get(LOCATION_STORE_UPDATED_AT);

				return  new Date(value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Deletes the stored file through removeData, resets the document to an empty "surveys" array
	 * and then writes that empty document back.
	 */
	public void removeAllLocations() {
		synchronized (OBJECT_LOCK) {
			LumiCompassLibPlugin.removeData(LOCATION_STORE_FILE_NAME);

			locationList = new JSONObject();

			try {
				locationList.put(LOCATION_STORE_SURVEYS, new JSONArray());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		saveLocationList();
	}

	/**
	 * Null or empty input returns null without calling DateInput.
	 */
	public static Date stringToDate(String dateString) {
		if (dateString == null || dateString.length() == 0) {
			return null;
		}

		return DateInput.stringToDate(dateString);
	}

	/**
	 * Only the first handle for the survey is updated; the time is stored as its decimal string,
	 * for example 1700000000000 becomes "1700000000000".
	 */
	public void setEntryTime(String survey_id, int geo_fence_id, long entry_time) {

		if (survey_id == null) {
			return;
		}

		synchronized (OBJECT_LOCK) {

			for (GeoFenceDB db : geoFenceDBs) {
				if (db.getSurveyId().equals(survey_id))
				{
					db.updateFence(geo_fence_id, LOCATION_STORE_ENTRY_TIME, String.valueOf(entry_time));
					break;
				}
			}
		}
	}


	/**
	 * The loop walks the array fetched before any deletion; deleteSurvey installs a new array
	 * instead of changing that one, so every original entry is still checked. Each deletion saves
	 * the file once.
	 */
	public void cleanStorage(List<String> validSurveyIds) {
        try {
        	synchronized (OBJECT_LOCK) {

				JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
				for (int i = 0; i < surveys.length(); i++) {
					JSONObject survey = surveys.getJSONObject(i);
					String surveyId = survey.getString(LOCATION_STORE_SURVEY_ID);
					if (!validSurveyIds.contains(surveyId)) {
						deleteSurvey(surveyId);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stored at the top level of the document, not in any survey.
	 */
	public void setUserLoggedIn(boolean logged_in) {
		try {
			synchronized (OBJECT_LOCK) {
				locationList.put(LOCATION_STORE_LOGGED_IN, logged_in);
				Log.d(TAG, "setUserLoggedIn: "+logged_in);
			}
			saveLocationList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when the key was never set or cannot be read as a boolean.
	 */
	public boolean isUserLoggedIn() {
		boolean logged_in = false;
		try {
			synchronized (OBJECT_LOCK) {
				if (locationList.has(LOCATION_STORE_LOGGED_IN)) {
					logged_in = locationList.getBoolean(LOCATION_STORE_LOGGED_IN);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "isUserLoggedIn: "+logged_in);
		return logged_in;
	}

	/**
	 * Writes to the first matching handle only; without one, the value is silently dropped.
	 */
	public void storeTimerStart(String survey_id, int geo_fence_id, long timer_start) {
		if (survey_id == null) {
			return;
		}

		synchronized (OBJECT_LOCK) {

			for (GeoFenceDB db : geoFenceDBs) {
				if (db.getSurveyId().equals(survey_id))
				{
					db.updateFence(geo_fence_id, LOCATION_STORE_TIMER_START, String.valueOf(timer_start));
					ClientLog.debug(TAG,"Survey id: "+survey_id+", geofence id: "+geo_fence_id+". storeTimerStart "+timer_start);
					break;
				}
			}
		}

	}

	/**
	 * Each call appends the current time, formatted by Date.toString, to the top-level
	 * "on_creates" array, creating the array on first use, and then saves.
	 */
	public void storeOnCreate() {
		JSONArray onCreates = null;
		try {
			synchronized (OBJECT_LOCK) {

				onCreates = locationList.optJSONArray("on_creates");

				if (onCreates == null) {
					onCreates = new JSONArray();
				}

				onCreates.put(new Date(System.currentTimeMillis()).toString());
				locationList.put("on_creates", onCreates);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		saveLocationList();
	}


	/**
	 * The flag is stored as the string "1" or "0".
	 */
	public void storeEntered(String survey_id, int geo_fence_id, boolean entered) {
		if (survey_id == null) {
			return;
		}

		synchronized (OBJECT_LOCK) {

			for (GeoFenceDB db : geoFenceDBs) {
				if (db.getSurveyId().equals(survey_id))
				{
					db.updateFence(geo_fence_id, LOCATION_STORE_ENTERED, entered ? "1" : "0");
					break;
				}
			}
		}

	}

	/**
	 * There is no null check; a null survey_id matches no handle because equals(null) is false, so
	 * nothing is written.
	 */
	public void storeTriggered(String survey_id, int geo_fence_id, boolean triggered) {
		synchronized (OBJECT_LOCK) {

			for (GeoFenceDB db : geoFenceDBs) {
				if (db.getSurveyId().equals(survey_id))
				{
					db.updateFence(geo_fence_id, LOCATION_STORE_TRIGGERED, triggered ? "1" : "0");
					break;
				}
			}
		}
	}

	/**
	 * Sets "entered" to "0" on every fence of the survey's first handle.
	 */
	public void resetEntered(String survey_id) {
        synchronized (OBJECT_LOCK) {

            for (GeoFenceDB db : geoFenceDBs) {
                if (db.getSurveyId().equals(survey_id))
                {
                    db.updateAllFences(LOCATION_STORE_ENTERED, "0");
                    break;
                }
            }
        }

	}

	public void resetTriggered(String survey_id) {
		synchronized (OBJECT_LOCK) {

            for (GeoFenceDB db : geoFenceDBs) {
                if (db.getSurveyId().equals(survey_id))
                {
                    db.updateAllFences(LOCATION_STORE_TRIGGERED, "0");
                    break;
                }
            }
		}
	}

	public void storeDiaryTriggered(String survey_id, int geo_fence_id, boolean diary_triggered) {
		synchronized (OBJECT_LOCK) {

            for (GeoFenceDB db : geoFenceDBs) {
                if (db.getSurveyId().equals(survey_id))
                {
                    db.updateFence(geo_fence_id, LOCATION_STORE_DIARY_TRIGGERED, diary_triggered ? "1" : "0");
                    break;
                }
            }
		}
	}

	/**
	 * Logs the satellite count from the location extras when extras exist, then writes five fields
	 * in one updateFence call. The two arrays are paired by position: the field name at index i
	 * receives the value at index i.
	 */
	public void storeTriggerLocation(String survey_id, int geo_fence_id, Location location) {
		int satellites;
		if (location!=null) {
			if (location.getExtras() !=null) {
				satellites = location.getExtras().getInt("satellites");
				ClientLog.info(TAG, "storeTriggerLocation : survey_id: " + survey_id + " geo-fence id: " + geo_fence_id + " trigger_location: " + location.toString() +" Satellites: "+satellites);
			} else  {
				ClientLog.info(TAG, "storeTriggerLocation : survey_id: " + survey_id + " geo-fence id: " + geo_fence_id + " trigger_location: " + location.toString() + " Satellites: "+"NULL");
			}
		}
		synchronized (OBJECT_LOCK) {

            for (GeoFenceDB db : geoFenceDBs) {
                if (db.getSurveyId().equals(survey_id))
                {
                    db.updateFence(geo_fence_id, new String[]{LOCATION_STORE_TRIGGER_LOCATION,
                    		LOCATION_STORE_TRIGGER_LATITUDE, LOCATION_STORE_TRIGGER_LONGITUDE,
                    		LOCATION_STORE_TRIGGER_ACCURACY, LOCATION_STORE_TRIGGER_TIME }, new String[]{location.toString(),
                    		 String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), String.valueOf(location.getAccuracy()),
                    		  String.valueOf(location.getTime())});
                    break;
                }
            }
		}
	}

	/**
	 * When no handle matches, the count stays 0, so a fence whose maximum is 0 or less counts as
	 * reached. Example: maximum 3 with count 3 gives true; count 2 gives false.
	 */
	public boolean isMaxTriggersReached(GeoFence geoFence) {

		synchronized (OBJECT_LOCK) {
			int geo_fence_trigger_max = geoFence.getMaxTriggers();
			long trigger_count = 0;

            for (GeoFenceDB db : geoFenceDBs) {
                if (db.getSurveyId().equals(geoFence.getSurveyId()))
                {
                    trigger_count = db.getLong(geoFence.getGeoFenceId(), LOCATION_STORE_TIMES_TRIGGERED);
                    break;
                }
            }

			if (trigger_count >= geo_fence_trigger_max) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Read and write happen under one lock hold, so concurrent calls cannot lose an increment made
	 * through this class; a stored 2 becomes "3".
	 */
	public void incrementTriggersCount(GeoFence geoFence) {

		synchronized (OBJECT_LOCK) {
            for (GeoFenceDB db : geoFenceDBs) {
                if (db.getSurveyId().equals(geoFence.getSurveyId()))
                {
					long triggerCount = db.getLong(geoFence.getGeoFenceId(), LOCATION_STORE_TIMES_TRIGGERED) + 1;
                    db.updateFence(geoFence.getGeoFenceId(), LOCATION_STORE_TIMES_TRIGGERED, String.valueOf(triggerCount));
                    break;
                }
			}
		}
	}

	/**
	 * Sets times_triggered to "0" on every fence of the survey's first handle.
	 */
	public void resetMaxTriggers(String surveyId) {
		synchronized (OBJECT_LOCK) {
            for (GeoFenceDB db : geoFenceDBs) {
                if (db.getSurveyId().equals(surveyId))
                {
                    db.updateAllFences(LOCATION_STORE_TIMES_TRIGGERED, String.valueOf(0));
                    break;
                }
            }
		}

	}
	
	/**
	 * Returns null when the resource file is missing or GeoFenceDB raises DBException; both are
	 * swallowed without logging.
	 */
	private GeoFenceDB openGeoFenceDB(String surveyId, String dbRes){
		GeoFenceDB db = null;
		try {
			db = new GeoFenceDB(surveyId, dbRes);
		} catch (FileNotFoundException e) {
		} catch (DBException e) {
		}

		return db;
		
	}

	/**
	 * Returns two lists of equal length, survey ids at index 0 and resource names at index 1, for
	 * surveys whose old-format resource file exists. The walk stops entirely at the first server
	 * entry that lacks "gps-triggered-survey" or has no local survey, so later entries are not
	 * examined.
	 */
	protected List<List<String>> surveysWithOldGeoFenceResourceFormat(JSONArray geoFencesFromServer) {
		List<List<String>> returnList = new LinkedList<>();

		JSONArray existingSurveys;
		List<String> surveyIds = new LinkedList<>();
		List<String> resourceIds = new LinkedList<>();
		try {

            existingSurveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);


			for (int index = 0; index < geoFencesFromServer.length(); index++) {
				JSONObject serverSurvey = geoFencesFromServer.getJSONObject(index);
				if (!serverSurvey.has("gps-triggered-survey")) {
					break;
				}

				String surveyIdFromServer = serverSurvey.getString("id");
				JSONObject surveyFromLocalStore = null;

				for (int i = 0; i < existingSurveys.length(); i++) {
					JSONObject localSurvey = existingSurveys.getJSONObject(i);
					String surveyId = localSurvey.getString(LOCATION_STORE_SURVEY_ID);
					if (surveyId.equals(surveyIdFromServer)) {
						surveyFromLocalStore = localSurvey;
						break;
					}
				}

				if (surveyFromLocalStore == null)  {
					break;
				}

				String geoFenceResourceId = surveyFromLocalStore.optString(LOCATION_STORE_GEO_FENCES_RESOURCE_ID_OLD);

				if (geoFenceResourceId != null) {
					// Resource names follow one pattern; survey id "42" with resource id "7" gives
					// "__ls(42,7)".
					String dbResName = "__ls(" + surveyIdFromServer + ","
							+ geoFenceResourceId + ")";
					File localDBFile = ResourceFileStore.getResourceFile(dbResName);
					if(localDBFile.exists()){
						surveyIds.add(surveyIdFromServer);
						resourceIds.add(dbResName);
					}

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		returnList.add(surveyIds);
		returnList.add(resourceIds);

		return  returnList;
	}

	/**
	 * Destroys all handles, then for each survey derives its resource name and, when that file
	 * exists, opens a fresh handle. A JSONException from a survey without survey_id propagates to
	 * the caller and skips the save.
	 */
	public void addGeoFencesFromResources() throws JSONException {
		synchronized (OBJECT_LOCK) {

			JSONArray storedSurveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);

			for(GeoFenceDB db: geoFenceDBs){
				db.destroyDb();
			}

			List<GeoFenceDB> tmpGeoDBs = new ArrayList<>();

			for (int i = 0; i < storedSurveys.length(); i++) {
				JSONObject survey = storedSurveys.getJSONObject(i);

				String surveyId = survey.getString(LOCATION_STORE_SURVEY_ID);
				String geoFenceResourceId = survey.optString(LOCATION_STORE_GEO_FENCES_RESOURCE_ID);

				if (geoFenceResourceId != null) {
					String dbResName = "__ls(" + surveyId + ","
							+ geoFenceResourceId + ")";

					long time = System.currentTimeMillis();

					File localDBFile = ResourceFileStore.getResourceFile(dbResName);
					if(localDBFile.exists()){
						Log.d(TAG, "Got geo-fences resource file for survey with id: "+surveyId+" in "+(System.currentTimeMillis()-time)+"ms.");

						//Check last-modified for the geo-fences.
						long lastSurveyGeoFenceModify = survey.optLong(LOCATION_STORE_GEO_FENCES_LAST_MODIFIED);
						// A stored value of 0 (absent key) makes any existing file count as new.
						// Example: stored 1000, file modified at 1500, diff 500, so db_resource
						// and the stamp are updated. The stamp is the current time, so the same
						// file is not seen as new again.
						long diff = localDBFile.lastModified() - lastSurveyGeoFenceModify;
						if(diff > 0){ /* Do we have new geo-fences downloaded? */
							time = System.currentTimeMillis();
							survey.put(LOCATION_STORE_DB_RESOURCE, dbResName);
							survey.put(LOCATION_STORE_GEO_FENCES_LAST_MODIFIED, System.currentTimeMillis());

							Log.d(TAG, "Added geo-fences for survey with id: "+surveyId+" in "+(System.currentTimeMillis()-time)+"ms.");
						}

						// Open GeoFenceDB.
						GeoFenceDB db = openGeoFenceDB(surveyId, dbResName);
						if(db!=null){
							tmpGeoDBs.add(db);
						}
					} else{
						Log.d(TAG,"Geo-fence resource file " + localDBFile + " does not exist");
					}
				}
			}
			geoFenceDBs = tmpGeoDBs;
		}
		saveLocationList();
	}

	/**
	 * Uses the same full-read loop as loadLocationList and returns null on any failure, including
	 * a short read or text that is not a JSON array. No lock is taken.
	 */
	private JSONArray loadGeoFencesJsonFile(File jsonFile) {
		// Reads a JSON array of geo-fences from the given file.
		FileInputStream is = null;
		JSONArray locationsArray = null;

		long time = System.currentTimeMillis();
		byte[] locationData = new byte[(int) jsonFile.length()];

		Log.d(TAG, "++++LOAD GEOFENCES JSON");

		try {
			is = new FileInputStream(jsonFile);

			int data = is.read(locationData, 0, locationData.length);

			int ptr;
			for (ptr = 0; data != -1 && ptr < locationData.length; ) {
				ptr += data;
				data = is.read(locationData, ptr, locationData.length - ptr);
			}

			if (ptr != jsonFile.length()) {
				throw new Exception("Could not read file.");
			}

			String text = new String(locationData, "UTF-8");

			locationsArray = new JSONArray(text);

        } catch(Exception e) {
			e.printStackTrace();
        } finally {
			Log.d(TAG, "++++LOAD GEOFENCES JSON FINISHED IN " + (System.currentTimeMillis() - time) + " milliseconds");
            if (is != null) {
                try
                {
                    is.close();
                } catch(IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
		return locationsArray;
	}
	
	/**
	 * Records which fence fired and where, in the survey's JSON object rather than in the fence
	 * store. The timestamp is the current time as a decimal string, not the location's own time.
	 * The file is saved even when no survey matches.
	 */
	public void storeTriggerInformation(GeoFence geoFence, Location location) {
        String surveyId = geoFence.getSurveyId();
        String geoFenceName = geoFence.getName();
        String geoFenceAlias = geoFence.getAlias();
        try {
			synchronized (OBJECT_LOCK) {

                JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);

				for (int i = 0; i < surveys.length(); i++) {

					JSONObject survey = surveys.getJSONObject(i);

					if (surveyId.equals(survey.getString(LOCATION_STORE_SURVEY_ID))) {

						survey.put(LOCATION_STORE_TRIGGER_GEO_FENCE_ID, geoFence.getGeoFenceId());
						survey.put(LOCATION_STORE_TRIGGER_GEO_FENCE_NAME, geoFenceName);
						survey.put(LOCATION_STORE_TRIGGER_GEO_FENCE_ALIAS, geoFenceAlias);
						survey.put(LOCATION_STORE_TRIGGER_LOCATION_LATITUDE, location.getLatitude());
						survey.put(LOCATION_STORE_TRIGGER_LOCATION_LONGITUDE, location.getLongitude());
						survey.put(LOCATION_STORE_TRIGGER_LOCATION_ACCURACY, location.getAccuracy());
						survey.put(LOCATION_STORE_TRIGGER_LOCATION_TIMESTAMP, Long.toString(System.currentTimeMillis()));

						break;
					}
				}
			}
            saveLocationList();
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}

	/**
	 * Returns an empty object when the survey is unknown or has no trigger recorded. The fence id,
	 * stored as a number, is read back with optString, so it is returned as text; latitude,
	 * longitude and accuracy are returned as doubles.
	 */
	public JSONObject getTriggerInformation(String surveyId) {

		JSONObject jsonObject = new JSONObject();
		try {
			synchronized (OBJECT_LOCK) {

				JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
				for (int i = 0; i < surveys.length(); i++) {
					JSONObject survey = surveys.getJSONObject(i);
					if (surveyId.equals(survey.getString(LOCATION_STORE_SURVEY_ID))) {

						if (!survey.optString(LOCATION_STORE_TRIGGER_GEO_FENCE_ID).equals("")) {
							jsonObject.put(LOCATION_STORE_TRIGGER_GEO_FENCE_ID,
										   survey.optString(LOCATION_STORE_TRIGGER_GEO_FENCE_ID));
							jsonObject.put(LOCATION_STORE_TRIGGER_GEO_FENCE_NAME,
										   survey.optString(LOCATION_STORE_TRIGGER_GEO_FENCE_NAME));
							jsonObject.put(LOCATION_STORE_TRIGGER_GEO_FENCE_ALIAS,
										   survey.optString(LOCATION_STORE_TRIGGER_GEO_FENCE_ALIAS));
							jsonObject.put(LOCATION_STORE_TRIGGER_LOCATION_LATITUDE,
										   survey.optDouble(LOCATION_STORE_TRIGGER_LOCATION_LATITUDE));
							jsonObject.put(LOCATION_STORE_TRIGGER_LOCATION_LONGITUDE,
										   survey.optDouble(LOCATION_STORE_TRIGGER_LOCATION_LONGITUDE));
							jsonObject.put(LOCATION_STORE_TRIGGER_LOCATION_ACCURACY,
										   survey.optDouble(LOCATION_STORE_TRIGGER_LOCATION_ACCURACY));
							jsonObject.put(LOCATION_STORE_TRIGGER_LOCATION_TIMESTAMP,
										   survey.optString(LOCATION_STORE_TRIGGER_LOCATION_TIMESTAMP));

							return jsonObject;
						}
					}
				}
			}
		} catch (JSONException e) {
            e.printStackTrace();
		}

		return jsonObject;
	}

	/**
	 * For each handle, sets the four fields to "0" only on fences that satisfy the condition
	 * string built from timer_start, which GeoFenceDB receives as its third argument.
	 */
	public void resetTimersForAllFences() {
		synchronized (OBJECT_LOCK) {


			for (GeoFenceDB db : geoFenceDBs) {

				db.updateFences(new String[]{LOCATION_STORE_TIMER_START, LOCATION_STORE_DIARY_TRIGGERED,
								LOCATION_STORE_TRIGGERED, LOCATION_STORE_ENTERED}, new String[]{"0", "0", "0", "0"},
								LOCATION_STORE_TIMER_START + "> 0");

			}

		}
	}

	/**
	 * True as soon as one survey passes checkStartAndStopPublishDates and has a handle reporting
	 * fences. A survey without stop_publish throws from getString and makes the whole call return
	 * false. The surveys array is read without the lock, which is taken only for the handle scan.
	 */
	public boolean hasValidFences() {

		try {

			JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);

			for (int i = 0; i < surveys.length(); i++){
				JSONObject survey = surveys.getJSONObject(i);
				Date stopPublish = stringToDate(survey.getString(LOCATION_STORE_STOP_PUBLISH));
				boolean stopPublishFine = LocationServiceLibPlugin.checkStartAndStopPublishDates(stringToDate(survey.optString(LOCATION_STORE_START_PUBLISH)), stopPublish);

				if(stopPublishFine){
					synchronized (OBJECT_LOCK) {
						for (GeoFenceDB db: geoFenceDBs ){
							if(survey.getString(LOCATION_STORE_SURVEY_ID).equals(db.getSurveyId())){
								if(db.hasFences()){
									return true;
								}
							}
						}
					}

				}
			}


		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Only the first matching handle is queried; an unknown survey yields a new empty list rather
	 * than null.
	 */
	public List<GeoFence> getNearbyGeoFences(String surveyId, double latitude, double longitude) {

		synchronized (OBJECT_LOCK) {
			for (GeoFenceDB db : geoFenceDBs) {
				if (db.getSurveyId().equals(surveyId)){
					return db.getNearbyGeoFences(latitude,longitude);
				}
			}
		}

		return new LinkedList<>();
	}


	/**
	 * Collects fences whose timer_start is above zero from every handle, in list order, into one
	 * new list.
	 */
	public List<GeoFence> getFencesWithTimerStartTime() {
		List<GeoFence> fences = new LinkedList<>();

		synchronized (OBJECT_LOCK) {
			for (GeoFenceDB db : geoFenceDBs) {
					fences.addAll(db.getFences(LOCATION_STORE_TIMER_START +"> 0"));

			}
		}

		return fences;
	}


}
