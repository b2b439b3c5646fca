/*
 * Keeps one process-wide JSON object, persisted as a file in an app-private folder, that holds
 * loose string attributes, an access-token validity flag and, per survey id, a "fitbitdata" object
 * and an "errors" object. The constructor loads the file into memory. Most writers change the
 * object under OBJECT_LOCK and then call saveJson, which writes the whole object to a temp file
 * and renames it over the store file. Readers return an empty string, null or false instead of
 * throwing when a key is missing.
 */
package com.drabevan.fitbitlib;

import android.content.Context;
import android.util.Log;

import com.dorvovik.Re4ctorApplication;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FitbitStore {
	private static final String TAG = "FitbitStore";
	private static final String FOLDER_NAME = "FitbitStore";
	private static final String STORE_FILE_NAME = "fitbit_store.json";
	private static final String STORE_FILE_NAME_TEMP = "fitbit_store.tmp";

	/**
	 * The nested holder class is first initialised when getInstance reads INSTANCE, so the store
	 * file is loaded lazily and the JVM runs the constructor only once, even with concurrent
	 * callers.
	 */
	private static class FitbitStoreHolder {
		public static final FitbitStore INSTANCE = new FitbitStore();
	}

	public static FitbitStore getInstance() {
		return FitbitStoreHolder.INSTANCE;
	}

	/**
	 * Static lock shared by every read and write of fitbitStore and by the file save and load;
	 * Java monitors are reentrant, so methods that already hold it can still call saveJson.
	 */
	private static final Object OBJECT_LOCK = new Object();
	public JSONObject fitbitStore = null;

	private FitbitStore() {
		// A failed load still leaves an empty object behind in memory, so the
		// retry only matters if the file becomes readable on the second try.
		boolean jsonFileLoaded = loadJson();
		if (!jsonFileLoaded) {
			Log.e(TAG, "Could not load json, retrying");
			loadJson();
		}
	}

	public void deleteAllData() {
		synchronized (OBJECT_LOCK) {
			fitbitStore = null;
			// Recreated under the lock, so no other thread sees the store between the reset
			// and the recreate.
			createNewJsonIfNull();
		}
	}

	/**
	 * The null check runs outside the lock. saveJson is called after the lock block but takes the
	 * lock itself.
	 */
	public void createNewJsonIfNull() {
		if (fitbitStore == null) {
			synchronized (OBJECT_LOCK) {
				fitbitStore = new JSONObject();
			}
			saveJson();
		}
	}

	/**
	 * getDir normally creates the folder already. If it throws, for instance when currentApp is
	 * not yet set, a relative File with the folder name is returned instead.
	 */
	public static File createFolder() {
		try {
			File fitbitFilePath = Re4ctorApplication.currentApp.getDir(FOLDER_NAME, Context.MODE_PRIVATE);
			if (!fitbitFilePath.exists()) {
				fitbitFilePath.mkdirs();
			}
			return fitbitFilePath;
		} catch (Exception e) {
			return new File(FOLDER_NAME);
		}
	}

	private static File getFitbitStoreFile() {
		File fitbitFilePath = createFolder();
		File fitbitStoreFile = new File(fitbitFilePath, STORE_FILE_NAME);
		return fitbitStoreFile;
	}

	private static File getFitbitStoreTempFile() {
		File fitbitFilePath = createFolder();
		File fitbitStoreTmpFile = new File(fitbitFilePath, STORE_FILE_NAME_TEMP);
		return fitbitStoreTmpFile;
	}

	private boolean saveJson() {
		return saveJsonUsingTempFile();
	}

	/**
	 * Writing to the temp file first means an exception during the write leaves the existing store
	 * file as it was. An empty store serialises as "{}", so a successful write always has a length
	 * of at least 2. The result is true once the temp file has content, even if the rename fails;
	 * a failed close overrides it with false.
	 */
	private boolean saveJsonUsingTempFile() {
		boolean storeIsSaved = false;
		synchronized (OBJECT_LOCK) {
			DataOutputStream fis = null;
			try {
				final File fitbitStoreTempFile = getFitbitStoreTempFile();
				final File fitbitStoreFile = getFitbitStoreFile();
				fis = new DataOutputStream(new FileOutputStream(fitbitStoreTempFile));
				fis.write(fitbitStore.toString().getBytes("UTF-8"));
				if (fitbitStoreTempFile.length() > 0) {
					if (!fitbitStoreTempFile.renameTo(fitbitStoreFile)) {
						Log.e(TAG, "Could not rename temp file.");
					}
					storeIsSaved = true;
				} else {
					Log.e(TAG, "Temp file length is 0. Not saving file.");
				}
			} catch (Exception e) {
				Log.e(TAG, "Could not save fitbit store file.", e);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						Log.e(TAG, "Could not close fitbit store file.", e);
						return false;
					}
				}
			}
		}
		return storeIsSaved;
	}

	/**
	 * Reads exactly length() bytes in a loop because one read may return fewer. For example, a
	 * 10-byte file read as 6 and then 4 bytes gives offset 6, then 10, and the loop ends. A
	 * zero-length file skips the loop, and parsing the empty string throws, which lands in the
	 * catch.
	 */
	public boolean loadJson() {
		synchronized (OBJECT_LOCK) {
			final File storeFile = getFitbitStoreFile();
			final int fileSize = (int) storeFile.length();
			final byte[] buffer = new byte[fileSize];
			InputStream inputStream = null;
			try {
				inputStream = new FileInputStream(storeFile);
				int offset = 0;
				int bytesRead = inputStream.read(buffer, 0, fileSize);
				while (bytesRead != -1 && offset < fileSize) {
					offset += bytesRead;
					bytesRead = inputStream.read(buffer, offset, fileSize - offset);
				}
				// Catches a short read, where the stream ended before the expected number of bytes
				// arrived.
				if (offset != storeFile.length()) {
					throw new Exception("Could not read file.");
				}
				String jsonString = new String(buffer, "UTF-8");
				fitbitStore = new JSONObject(jsonString);
				return true;
			} catch (Exception e) {
				Log.e(TAG, "Could not load json", e);
				// On any read or parse failure an empty in-memory store replaces a missing one; the
				// unreadable file is left untouched.
				if (fitbitStore == null) {
					fitbitStore = new JSONObject();
				}
				return false;
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (IOException e) {
					Log.e(TAG, "Could close Fitbit store stream.", e);
					return false;
				}
			}
		}
	}

	public void addAttribute(String key, String value) {
		try {
			synchronized (OBJECT_LOCK) {
				fitbitStore.put(key, value);
			}
			saveJson();
		} catch (JSONException e) {
			Log.e(TAG, "Could not add attribute", e);
		}
	}

	/**
	 * Any stored value type is returned through toString, so the boolean flag comes back as "true"
	 * or "false". A missing key or an error gives "".
	 */
	public String getAttribute(String key) {
		try {
			synchronized (OBJECT_LOCK) {
				if (fitbitStore.has(key)) {
					Object attribute = fitbitStore.get(key);
					return attribute.toString();
				} else {
					Log.e(TAG, "Attribute does not exist: " + key);
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Could not get attribute", e);
		}
		return "";
	}

	/**
	 * A null survey id is ignored. An unknown id gets a fresh entry from initSurveyData. The save
	 * runs only if no JSONException occurred.
	 */
	public void storeFitbitResponse(JSONObject data, String dataKey, String surveyId) {

		if (surveyId == null) return;

		try {
			synchronized (OBJECT_LOCK) {
				if (fitbitStore.has(surveyId)) {
					JSONObject surveyData = fitbitStore.getJSONObject(surveyId);
					storeResponse(data, dataKey, surveyData);
				} else {
					JSONObject surveyData = initSurveyData(surveyId);
					storeResponse(data, dataKey, surveyData);
				}
			}
			saveJson();
		} catch (JSONException e) {
			Log.e(TAG, "Could not store Fitbit response.", e);
		}
	}

	/**
	 * An existing survey entry without a "fitbitdata" object silently drops the data.
	 */
	private void storeResponse(JSONObject data, String dataKey, JSONObject surveyData) throws JSONException {
		if (surveyData.has("fitbitdata")) {
			JSONObject fitbitData = surveyData.getJSONObject("fitbitdata");
			fitbitData.put(dataKey, data);
		}
	}

	/**
	 * The new entry is inserted into fitbitStore here, so callers must hold OBJECT_LOCK; both
	 * callers do.
	 */
	private JSONObject initSurveyData(String surveyId) throws JSONException {
		JSONObject surveyData = new JSONObject();
		JSONObject fitbitData = new JSONObject();
		JSONObject errorData = new JSONObject();

		surveyData.put("fitbitdata", fitbitData);
		surveyData.put("errors", errorData);

		fitbitStore.put(surveyId, surveyData);
		return surveyData;
	}

	/**
	 * getString throws when the key is absent, which is logged and turned into "".
	 */
	public String getFitbitResponse(String key, String surveyId) {

		if (surveyId == null) return "";

		try {
			synchronized (OBJECT_LOCK) {
				if (fitbitStore.has(surveyId)) {
					JSONObject surveyData = fitbitStore.getJSONObject(surveyId);
					JSONObject fitbitData = surveyData.optJSONObject("fitbitdata");
					if (fitbitData != null) {
						String data = fitbitData.getString(key);
						return data;
					}
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Could not get Fitbit response.", e);
		}
		return "";
	}

	/**
	 * Reads without the lock. It returns null for a null id, an unknown id or an entry without
	 * "fitbitdata".
	 */
	public JSONObject getFitbitResponseData(String surveyId) {

		if (surveyId == null) return null;

		try {
			JSONObject surveyData = fitbitStore.getJSONObject(surveyId);
			return surveyData.getJSONObject("fitbitdata");
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Mirrors storeFitbitResponse but files a JSONArray under the survey's "errors" object.
	 */
	public void storeFitbitError(JSONArray errorData, String errorKey, String surveyId) {

		if (surveyId == null) return;

		try {
			synchronized (OBJECT_LOCK) {
				if (fitbitStore.has(surveyId)) {
					JSONObject surveyData = fitbitStore.getJSONObject(surveyId);
					storeError(errorData, errorKey, surveyData);
				} else {
					JSONObject surveyData = initSurveyData(surveyId);
					storeError(errorData, errorKey, surveyData);
				}
			}
			saveJson();
		} catch (JSONException e) {
			Log.e(TAG, "Could not store Fitbit response.", e);
		}
	}

	private void storeError(JSONArray errorData, String errorKey, JSONObject surveyData) throws JSONException {
		if (surveyData.has("errors")) {
			JSONObject errors = surveyData.getJSONObject("errors");
			errors.put(errorKey, errorData);
		}
	}

	/**
	 * Copies the top-level "auth_error_value" and "auth_error_description" attributes into the
	 * survey's stored errors object as "auth_error" and "auth_error_description". optString yields
	 * "" for an absent key, which the length checks skip. This changes the in-memory store without
	 * saving, so the added keys reach the file with the next save.
	 */
	public JSONObject getFitbitErrors(String surveyId) {

		if (surveyId == null) return null;

		try {
			synchronized (OBJECT_LOCK) {
				if (fitbitStore.has(surveyId)) {
					JSONObject surveyData = fitbitStore.getJSONObject(surveyId);
					JSONObject error = surveyData.optJSONObject("errors");
					if (error != null) {
						String accessTokenError = fitbitStore.optString("auth_error_value");
						String accessTokenErrorDesc = fitbitStore.optString("auth_error_description");
						if (accessTokenError != null && accessTokenError.length() > 0) {
							error.put("auth_error", accessTokenError);
						}
						if (accessTokenErrorDesc != null && accessTokenErrorDesc.length() > 0) {
							error.put("auth_error_description", accessTokenErrorDesc);
						}
						return error;
					}
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Could not get Fitbit errors.", e);
		}
		return null;
	}

	public void storeAccessTokenValidation(boolean isValid) {
		try {
			synchronized (OBJECT_LOCK) {
				fitbitStore.put("access_token_is_valid", isValid);
			}
			saveJson();
		} catch (JSONException e) {
			Log.e(TAG, "Could not store access token validation.");
		}
	}

	/**
	 * Returns false when the flag was never stored, because getBoolean throws for a missing key.
	 */
	public boolean isAccessTokenValid() {
		try {
			synchronized (OBJECT_LOCK) {
				return fitbitStore.getBoolean("access_token_is_valid");
			}
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Removing an unknown id leaves the object unchanged but still rewrites the file.
	 */
	public void clearSurveyData(String surveyId) {

		if (surveyId == null) return;

		synchronized (OBJECT_LOCK) {
			fitbitStore.remove(surveyId);
		}
		saveJson();
	}

	/**
	 * Unlike deleteAllData, this replaces the object directly without passing through a null
	 * state.
	 */
	public void resetStoreFile() {
		synchronized (OBJECT_LOCK) {
			fitbitStore = new JSONObject();
		}
		saveJson();
	}
}
