package com.dorvovik.survey;

import com.dorvovik.Console;
import com.drabevan.lclib.LumiCompassLibPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-respondent state kept as one JSON object in a file of the LC folder: timeout flags of the
 * current run of each survey, the saved entries of each survey (start time to entry type), the
 * latest entry of each survey, a random seed, respondent variables and "global_variables" (kept
 * by GlobalVariables). The server may replace the whole object (lc_save_user_id) and receives it
 * with lc_upload_respondent_state.
 */
public class RespondentState {

	public static final String RESPONDENT_STATE_FILE_NAME = "respondent_state.json";

	private static final String KEY_TIMEOUT_FLAGS = "timeout_flags";
	private static final String KEY_ENTRIES = "entries";
	private static final String KEY_LATEST_ENTRIES = "latest_entries";
	private static final String KEY_LATEST_START_TIME = "start_time";
	private static final String KEY_LATEST_ENTRY_TYPE = "entry_type";
	private static final String KEY_LATEST_DATE = "date";
	private static final String KEY_RANDOM_SEED = "random_seed";
	private static final String KEY_VARIABLES = "variables";

	private JSONObject state = new JSONObject();

	public RespondentState() {
		loadRespondentState();
	}

	public File getRespondentStateFile() {
		File parentFolder = LumiCompassLibPlugin.createLCFolder();
		return new File(parentFolder, RESPONDENT_STATE_FILE_NAME);
	}

	public void saveRespondentState() {
		try {
			byte[] content = state.toString().getBytes("UTF-8");
			FileOutputStream fos = new FileOutputStream(getRespondentStateFile());
			fos.write(content);
			fos.close();
		} catch (Exception e) {
			Console.println("Could not save respondent state", e);
		}
	}

	public void loadRespondentState() {
		try {
			byte[] buf = new byte[50000];
			int size;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			FileInputStream fis = new FileInputStream(getRespondentStateFile());
			while ((size = fis.read(buf)) != -1) {
				bos.write(buf, 0, size);
			}
			state = new JSONObject(new String(bos.toByteArray(), "UTF-8"));
			fis.close();
		} catch (Exception e) {
			state = new JSONObject();
		}
	}

	/**
	 * Replaces the whole state; it is written to the file by the next saveRespondentState().
	 */
	public void setJSON(JSONObject json) {
		state = json;
	}

	public JSONObject getRespondentStateJSON() {
		return state;
	}

	/**
	 * Returns the object stored under key in parent, creating and storing an empty one when absent.
	 */
	private JSONObject getOrCreate(JSONObject parent, String key) throws JSONException {
		JSONObject obj = parent.optJSONObject(key);
		if (obj == null) {
			obj = new JSONObject();
			parent.put(key, obj);
		}
		return obj;
	}

	/**
	 * Called when a new run of the survey starts, so its timeouts can fire again.
	 */
	public void clearSurveyTimeout(SurveyInstance surveyInstance) {
		JSONObject flags = state.optJSONObject(KEY_TIMEOUT_FLAGS);
		if (flags != null) {
			flags.remove(surveyInstance.surveyObject.getSurveyId());
		}
	}

	public boolean getTimeoutFlag(SurveyInstance surveyInstance, String flagId) {
		JSONObject flags = state.optJSONObject(KEY_TIMEOUT_FLAGS);
		if (flags == null)
			return false;
		JSONObject surveyFlags = flags.optJSONObject(surveyInstance.surveyObject.getSurveyId());
		if (surveyFlags == null)
			return false;
		return surveyFlags.optBoolean(flagId, false);
	}

	public void setTimeoutFlag(SurveyInstance surveyInstance, String flagId, boolean value) {
		try {
			JSONObject flags = getOrCreate(state, KEY_TIMEOUT_FLAGS);
			getOrCreate(flags, surveyInstance.surveyObject.getSurveyId()).put(flagId, value);
		} catch (JSONException e) {
			Console.println("Could not set timeout flag " + flagId, e);
		}
	}

	/**
	 * Records a saved entry of the survey, keyed by its start time, and makes it the survey's
	 * latest entry. Its entry type follows with setLatestEntryType.
	 */
	public void addSurveyCompleted(long surveyStartTime, String surveyId) {
		try {
			String startTime = Long.toString(surveyStartTime);
			JSONObject entries = getOrCreate(getOrCreate(state, KEY_ENTRIES), surveyId);
			if (!entries.has(startTime)) {
				entries.put(startTime, "");
			}
			JSONObject latest = getOrCreate(getOrCreate(state, KEY_LATEST_ENTRIES), surveyId);
			latest.put(KEY_LATEST_START_TIME, surveyStartTime);
			latest.put(KEY_LATEST_DATE, System.currentTimeMillis());
		} catch (JSONException e) {
			Console.println("Could not add survey entry for " + surveyId, e);
		}
	}

	/**
	 * Sets the entry type of the survey's latest entry, and of that entry in the entry list.
	 */
	public void setLatestEntryType(String surveyId, String entryType) {
		try {
			JSONObject latest = getOrCreate(getOrCreate(state, KEY_LATEST_ENTRIES), surveyId);
			latest.put(KEY_LATEST_ENTRY_TYPE, entryType);
			if (latest.has(KEY_LATEST_START_TIME)) {
				JSONObject entries = getOrCreate(getOrCreate(state, KEY_ENTRIES), surveyId);
				entries.put(latest.optString(KEY_LATEST_START_TIME), entryType);
			}
		} catch (JSONException e) {
			Console.println("Could not set latest entry type for " + surveyId, e);
		}
	}

	/**
	 * Returns null when the survey has no recorded entry.
	 */
	public String getLatestEntryTypeForSurvey(String surveyId) {
		JSONObject latestEntries = state.optJSONObject(KEY_LATEST_ENTRIES);
		if (latestEntries == null)
			return null;
		JSONObject latest = latestEntries.optJSONObject(surveyId);
		if (latest == null || !latest.has(KEY_LATEST_ENTRY_TYPE))
			return null;
		return latest.optString(KEY_LATEST_ENTRY_TYPE);
	}

	/**
	 * The time the survey's latest entry was saved; null when the survey was never taken.
	 */
	public Calendar getLatestEntryDate(String surveyId) {
		JSONObject latestEntries = state.optJSONObject(KEY_LATEST_ENTRIES);
		if (latestEntries == null)
			return null;
		JSONObject latest = latestEntries.optJSONObject(surveyId);
		if (latest == null || !latest.has(KEY_LATEST_DATE))
			return null;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(latest.optLong(KEY_LATEST_DATE));
		return calendar;
	}

	/**
	 * An entry, given by its start time as text, is complete when it was recorded with any entry
	 * type except paused (as SurveyHandler.isSurveyCompleted counts it).
	 */
	public boolean isSurveyEntryComplete(String surveyId, String timeString) {
		JSONObject entries = state.optJSONObject(KEY_ENTRIES);
		if (entries == null)
			return false;
		JSONObject surveyEntries = entries.optJSONObject(surveyId);
		if (surveyEntries == null || !surveyEntries.has(timeString))
			return false;
		String entryType = surveyEntries.optString(timeString);
		return entryType.length() > 0 && !entryType.equals(SurveyHandler.ENTRY_TYPE_PAUSED);
	}

	/**
	 * The number of recorded entries of the survey started today (device time zone).
	 */
	public int getEntriesToday(String surveyId) {
		JSONObject entries = state.optJSONObject(KEY_ENTRIES);
		if (entries == null)
			return 0;
		JSONObject surveyEntries = entries.optJSONObject(surveyId);
		if (surveyEntries == null)
			return 0;
		Calendar startOfToday = Calendar.getInstance();
		startOfToday.set(Calendar.HOUR_OF_DAY, 0);
		startOfToday.set(Calendar.MINUTE, 0);
		startOfToday.set(Calendar.SECOND, 0);
		startOfToday.set(Calendar.MILLISECOND, 0);
		Calendar startOfTomorrow = (Calendar) startOfToday.clone();
		startOfTomorrow.add(Calendar.DAY_OF_MONTH, 1);
		int count = 0;
		Iterator<?> keys = surveyEntries.keys();
		while (keys.hasNext()) {
			try {
				long startTime = Long.parseLong((String) keys.next());
				if (startTime >= startOfToday.getTimeInMillis()
						&& startTime < startOfTomorrow.getTimeInMillis()) {
					count++;
				}
			} catch (NumberFormatException e) {
			}
		}
		return count;
	}

	/**
	 * A numeric seed for choice randomisation, created once and kept with the state so the
	 * respondent always gets the same order.
	 */
	public String getRandomSeed() {
		String seed = state.optString(KEY_RANDOM_SEED, null);
		if (seed == null || seed.length() == 0) {
			seed = Integer.toString(new Random().nextInt(Integer.MAX_VALUE));
			try {
				state.put(KEY_RANDOM_SEED, seed);
			} catch (JSONException e) {
			}
			saveRespondentState();
		}
		return seed;
	}

	/**
	 * A respondent variable ("respondentstatevar" in survey logic); an empty string when unset.
	 */
	public String getVariable(String name) {
		JSONObject variables = state.optJSONObject(KEY_VARIABLES);
		if (variables == null)
			return "";
		return variables.optString(name, "");
	}
}
