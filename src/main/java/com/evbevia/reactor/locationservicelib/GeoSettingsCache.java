/*
 * Keeps one process-wide set of geofencing settings as a JSONObject, mirrored to a JSON file in
 * the folder returned by LumiCompassLibPlugin.createLCFolder(). The singleton is created on first
 * getInstance call; it loads the file, or, if that leaves no object, seeds a new one with the
 * enabled state "0" and saves it at once. Each setter changes the in-memory object and then
 * rewrites the whole file, adding an "updated-at" time in milliseconds. File reads and writes are
 * serialized on one lock, but getters and the setters' puts run outside it.
 */
package com.evbevia.reactor.locationservicelib;

import android.util.Log;

import com.drabevan.lclib.LumiCompassLibPlugin;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoSettingsCache
{

	private static final String TAG = "GeoSettingsCahce";

	public static final String LOCATION_SERVICE_SURVEY_LIST_MENU_ITEM_ID = "geo_menu_item_object_id";
	public static final String LOCATION_SERVICE_GEO_MENU_ITEM_TEXT = "geo-menu-item-txt";
	public static final String LOCATION_SERVICE_GEO_MENU_ITEM_ENABLED = "geo_menu_item_geofencing_state";
	public static final String LOCATION_SERVICE_GEO_ACTIVATED_IMAGE = "geo-activated-img";
	public static final String LOCATION_SERVICE_GEO_ACTIVATED_TEXT = "geo-activated-txt";
	public static final String LOCATION_SERVICE_GEO_DEACTIVATED_IMAGE = "geo-deactivated-img";
	public static final String LOCATION_SERVICE_GEO_DEACTIVATED_TEXT = "geo-deactivated-txt";
	public static final String LOCATION_SERVICE_GEO_ANDROID_NOTIFICATION_TITLE = "geo-android-notification-title";
	public static final String LOCATION_SERVICE_GEO_ANDROID_NOTIFICATION_DESCRIPTION = "geo-android-notification-description";
	public static final String LOCATION_SERVICE_GEO_DEFAULT_ANDROID_NOTIFICATION_TITLE = "Location notification";
	public static final String LOCATION_SERVICE_GEO_DEFAULT_ANDROID_NOTIFICATION_DESCRIPTION = "Notification that is shown when a location based activity is triggered.";
	public static final String LOCATION_SERVICE_GEO_ANDROID_LOCATION_SERVICE_NOTIFICATION_TITLE = "geo-android-location-service-notification-title";
	public static final String LOCATION_SERVICE_GEO_ANDROID_LOCATION_SERVICE_NOTIFICATION_DESCRIPTION = "geo-android-location-service-notification-description";
	public static final String LOCATION_SERVICE_GEO_ANDROID_LOCATION_SERVICE_NOTIFICATION_RUNNING_DESCRIPTION = "geo-android-location-service-running-description";
	public static final String LOCATION_SERVICE_GEO_ANDROID_LOCATION_SERVICE_NOTIFICATION_NOT_RUNNING_DESCRIPTION = "geo-android-location-service-not-running-description";
	public static final String LOCATION_SERVICE_GEO_DEFAULT_ANDROID_LOCATION_SERVICE_NOTIFICATION_TITLE = "Location service";
	public static final String LOCATION_SERVICE_GEO_DEFAULT_ANDROID_LOCATION_SERVICE_NOTIFICATION_DESCRIPTION = "Notification that shows when location service is running, needed for location based activities.";
	public static final String LOCATION_SERVICE_GEO_DEFAULT_ANDROID_LOCATION_SERVICE_NOTIFICATION_RUNNING_DESCRIPTION = "Location based activities are active.";
	public static final String LOCATION_SERVICE_GEO_DEFAULT_ANDROID_LOCATION_SERVICE_NOTIFICATION_NOT_RUNNING_DESCRIPTION = "Please open the app to continue with your activities.";
	public static final String LOCATION_SERVICE_GEO_ACTIVATE_QUESTION = "geo_activate_question";

	/**
	 * The cache is first written to the temp file, which is then renamed onto the cache file.
	 */
	protected static final String GEOSETTING_CACHE_FILE_NAME = "geosetting_cache.json";
	protected static final String GEOSETTING_CACHE_FILE_NAME_TEMP = "geosetting_cache.tmp";
	protected static final String GEOSETTING_CACHE_UPDATED_AT = "updated-at";
	/**
	 * Stays null if the file is missing or unreadable, until the constructor seeds it.
	 */
	private JSONObject geoSettingsCache;
	
	private final Object OBJECT_LOCK = new Object();

	/**
	 * The JVM initializes this holder class lazily and only once, so the private constructor runs
	 * on the first getInstance call.
	 */
	private static class GeoSettingsCahceHolder
	{
		public static final GeoSettingsCache INSTANCE = new GeoSettingsCache();
	}

	
	private GeoSettingsCache()
	{

		try
		{
			loadGeoSettingsCache();
			// Null here means loading failed silently: no file, a short read or invalid JSON,
			// since loadGeoSettingsCache swallows every exception.
			if (geoSettingsCache == null)
			{
				geoSettingsCache = new JSONObject();
				// The state is stored as the String "0" or "1", and getGeoSettingsCacheState
				// compares against the String "1".
				geoSettingsCache.put(LOCATION_SERVICE_GEO_MENU_ITEM_ENABLED, "0");
				saveGeoSettingsCache();
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public static GeoSettingsCache getInstance()
	{
		return GeoSettingsCahceHolder.INSTANCE;
	}

	@Deprecated
	public void setGeoSettingsCacheState(String enabled)
	{
		if (geoSettingsCache != null)
		{
			try
			{
				// The value is stored as given; only the exact String "1" later reads back as
				// enabled.
				geoSettingsCache.put(LOCATION_SERVICE_GEO_MENU_ITEM_ENABLED, enabled);
				saveGeoSettingsCache();

			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Deprecated
	public boolean getGeoSettingsCacheState()
	{
		try
		{
			// get throws JSONException when the key is absent; that is caught below and gives
			// false. A stored "1" gives true, "0" gives false, and a non-String such as Integer 1
			// also gives false.
			if(geoSettingsCache.get(LOCATION_SERVICE_GEO_MENU_ITEM_ENABLED) != null)
				return geoSettingsCache.get(LOCATION_SERVICE_GEO_MENU_ITEM_ENABLED).equals("1");

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public void setGeoActivateQuestion(String question)
	{
		try
		{
			// The whole file is rewritten for this one value, with a fresh updated-at time.
			geoSettingsCache.put(LOCATION_SERVICE_GEO_ACTIVATE_QUESTION, question);
			saveGeoSettingsCache();

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public String getGeoActivateQuestion()
	{
		if(geoSettingsCache.has(LOCATION_SERVICE_GEO_ACTIVATE_QUESTION))
			return geoSettingsCache.optString(LOCATION_SERVICE_GEO_ACTIVATE_QUESTION);
		else
			return "";
	}

	// *************PERSISTANCE**************//
	/**
	 * Returns the file the geosettings cache is stored in
	 * 
	 */
	private File getGeoSettingsCacheFile()
	{
		File lcFolder = LumiCompassLibPlugin.createLCFolder();
		File f = new File(lcFolder, GEOSETTING_CACHE_FILE_NAME);
		return f;
	}

	/**
	 * Returns the temp file written before it replaces the geosettings cache file
	 */
	private static File getGeoSettingCacheTempFile()
	{
		File lcFolder = LumiCompassLibPlugin.createLCFolder();
		File f = new File(lcFolder, GEOSETTING_CACHE_FILE_NAME_TEMP);
		return f;
	}

	private void loadGeoSettingsCache()
	{
		File geoSettingCacheFile = getGeoSettingsCacheFile();
		if (geoSettingCacheFile.exists())
		{
			int totalRead = 0;
			// The buffer is sized from the file length at this moment; the check below rejects a
			// read of any other size.
			int fileLength = (int) geoSettingCacheFile.length();
			byte[] buffer = new byte[fileLength];
			InputStream is = null;

			try
			{
				synchronized(OBJECT_LOCK){
					is = new FileInputStream(geoSettingCacheFile);
	
					int read = is.read(buffer, 0, fileLength);
					// Partial reads are added up until the buffer is full or end of stream. For a
					// 100-byte file, reading 60 then 40 bytes ends with totalRead at 100.
					while (read != -1 && totalRead < fileLength)
					{
						totalRead += read;
						read = is.read(buffer, totalRead, fileLength - totalRead);
					}
					// Throwing here skips the parse, so geoSettingsCache keeps its previous value,
					// which is null during construction.
					if(totalRead != geoSettingCacheFile.length()) throw new Exception("Could not read file.");
					// Decoded as UTF-8 to match the encoding used by saveGeoSettingsCache.
					String language = new String(buffer, "UTF-8");
					geoSettingsCache = new JSONObject(language);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if(is != null)
				{
					try
					{
						is.close();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Save current geosettings cache to file
	 * 
	 */
	private void saveGeoSettingsCache()
	{
		synchronized (OBJECT_LOCK)
		{
			DataOutputStream out = null;
			try
			{
				File temp = getGeoSettingCacheTempFile();
				File backup = getGeoSettingsCacheFile();
				// The time is put before serializing, so the saved file includes it and the
				// in-memory object keeps the latest value.
				geoSettingsCache.put(GEOSETTING_CACHE_UPDATED_AT, System.currentTimeMillis());
				out = new DataOutputStream(new FileOutputStream(temp));
				out.write(geoSettingsCache.toString().getBytes("UTF-8"));
	
				//Rename temp file to backup file when writing is complete
				// Just in case it copies file data correctly when
				// calling renameTo, check file size is larger than 0
				if (temp.length() > 0) {
					// A rename failure is only logged; no exception reaches the caller.
					if(!temp.renameTo(backup)) {
						Log.e(TAG, "Could not rename temp file.");
					}
	
				} else {
					Log.e(TAG, "Temp file length is 0. Not saving file.");
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			finally 
			{
				if(out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
