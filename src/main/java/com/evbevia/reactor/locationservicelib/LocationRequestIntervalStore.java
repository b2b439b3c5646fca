package com.evbevia.reactor.locationservicelib;

import android.util.Log;

import com.drabevan.lclib.LumiCompassLibPlugin;
import com.evbevia.reactor.clientloglib.ClientLog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton for storing Location request intervals, to be used by a Location Service.
 * 
 * Will create a JSON file to store the value as JSON. Saves the JSON on disk after any changes. 
 *
 */
public class LocationRequestIntervalStore
{
	// Logging tag
	private static final String TAG = "LocationRequestIntervalStore";

	// Store file names
	protected static final String INTERVAL_STORE_FILE_NAME = "request_intervals.json";
	protected static final String INTERVAL_STORE_FILE_NAME_TEMP = "request_intervals.tmp";
	
	// JSON keys and values
	protected static final String INTERVAL_STORE_INTERVALS = "intervals";
	protected static final String INTERVAL_STORE_INTERVAL_START = "interval_start";
	protected static final String INTERVAL_STORE_INTERVAL_END = "interval_end";
	protected static final String INTERVAL_STORE_INTERVAL_TIME = "interval_time";

	// JSONObject that holds intervals.
	private JSONObject intervalsJson;
	
	// Lock object
	private final Object OBJECT_LOCK = new Object();

	/*
	 * Holder class for the self-managed and thread safe singleton for the LocationRequestIntervalStore
	 */
	private static class LocationRequestIntervalStoreHolder
	{
		/**
		 * Holder idiom: created once, on the first getInstance() call.
		 */
		public static final LocationRequestIntervalStore INSTANCE = new LocationRequestIntervalStore();
	}

	/*
	 * Loads the file (or creates and saves it)
	 */
	private LocationRequestIntervalStore()
	{
		// When the file is missing or unreadable, the store starts with an empty "intervals" array
		// and saves it, so later calls can always fetch that array.
		try
		{
			loadIntervalsFile();
			if (intervalsJson == null)
			{
				intervalsJson = new JSONObject();
				intervalsJson.put(INTERVAL_STORE_INTERVALS, new JSONArray());
				saveIntervalsFile();
			}
		} catch (JSONException e)
		{
		}
	}

	/**
	 * @return Get the singleton instance of the LocationRequestIntervalStore
	 */
	public static LocationRequestIntervalStore getInstance()
	{
		return LocationRequestIntervalStoreHolder.INSTANCE;
	}

	/**
	 * Returns the file object for the current save file.
	 */
	private File getIntervalStoreFile()
	{
		File lcFolder = LumiCompassLibPlugin.createLCFolder();
		File f = new File(lcFolder, INTERVAL_STORE_FILE_NAME);
		return f;
	}

	/**
	 * Returns the file object for the temp save file.
	 */
	private File getTempIntervalStoreFile()
	{
		File lcFolder = LumiCompassLibPlugin.createLCFolder();
		File f = new File(lcFolder, INTERVAL_STORE_FILE_NAME_TEMP);
		return f;
	}

	/**
	 * Load interval JSONObject from the JSON file.
	 * 
	 */
	private void loadIntervalsFile()
	{
		File intervalStoreFile = getIntervalStoreFile();

		int totalRead = 0;
		// File.length() returns 0 for a missing file, so the buffer can be allocated before the
		// exists() check.
		int fileLength = (int) intervalStoreFile.length();
		byte[] buffer = new byte[fileLength];
		InputStream is = null;

		ClientLog.debug(TAG, "Store size: " + intervalStoreFile.length() + " bytes.");

		try
		{
			synchronized (OBJECT_LOCK)
			{
				if (intervalStoreFile.exists())
				{
					is = new FileInputStream(intervalStoreFile);

					int read = is.read(buffer, 0, fileLength);
					// read() may return fewer bytes than asked; the loop fills the buffer until it
					// is full or the stream ends.
					while (read != -1 && totalRead < fileLength)
					{
						totalRead += read;
						read = is.read(buffer, totalRead, fileLength - totalRead);
					}
					// On a short read or bad JSON, intervalsJson stays null and the constructor
					// recreates an empty store.
					if (totalRead != intervalStoreFile.length()) throw new Exception("Could not read file.");
					String language = new String(buffer, "UTF-8");
					intervalsJson = new JSONObject(language);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (is != null)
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

		// Debug print out JSON loaded
		if (intervalsJson != null) Log.d(TAG, "Intervals file loaded " + intervalsJson.toString());
	}

	/**
	 * Saves the JSONObject as a file.
	 * 
	 */
	private void saveIntervalsFile()
	{
		saveIntervalsFileUsingTempFile();
	}

	/**
	 * Writes the JSONObject to a temp file in the app defined directory and renames it to the store file
	 */
	public void saveIntervalsFileUsingTempFile()
	{
		// Same write order as the loader expects: full JSON to the temp file, then rename over the
		// store file. A zero-length temp file is never renamed.
		synchronized (OBJECT_LOCK)
		{
			DataOutputStream out = null;
			try
			{
				File temp = getTempIntervalStoreFile();
				File backup = getIntervalStoreFile();

				out = new DataOutputStream(new FileOutputStream(temp));
				out.write(intervalsJson.toString().getBytes("UTF-8"));

				// Rename temp file to backup file when writing is complete
				// Just in case it copies file data correctly when
				// calling renameTo, check file size is larger than 0
				if (temp.length() > 0)
				{
					if (!temp.renameTo(backup))
					{
						Log.e(TAG, "Could not rename temp file.");
					}

				} else
				{
					Log.e(TAG, "Temp file length is 0. Not saving file.");
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			} finally
			{
				if (out != null)
				{
					try
					{
						out.close();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Add a new interval to the store.
	 * 
	 * @param intervalStart		Start of the desired interval
	 * @param intervalEnd		End of the desired interval
	 * @param requestInterval	Desired location request interval for the time interval (in seconds).
	 */
	public void addLocationRequestInterval(int intervalStart, int intervalEnd, int requestInterval)
	{

		// Appends without checking for duplicates or overlaps; the same range added twice is
		// stored twice.
		try
		{
			synchronized (OBJECT_LOCK)
			{
				JSONArray intervalList = intervalsJson.getJSONArray(INTERVAL_STORE_INTERVALS);
				JSONObject interval = new JSONObject();
				interval.put(INTERVAL_STORE_INTERVAL_START, intervalStart);
				interval.put(INTERVAL_STORE_INTERVAL_END, intervalEnd);
				// Converts seconds to milliseconds for storage, e.g. 60 seconds is stored as
				// 60000.
				interval.put(INTERVAL_STORE_INTERVAL_TIME, (long) (requestInterval * 1000));
				intervalList.put(interval);
			}
			// Saved outside the lock, since saveIntervalsFile takes OBJECT_LOCK itself.
			saveIntervalsFile();
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns a list of saved LocationRequestIntervals. 
	 * 
	 * @return	List of LocationRequestIntervals
	 */
	public List<LocationRequestInterval> getLocationRequestIntervals()
	{
		List<LocationRequestInterval> requestIntervals = new ArrayList<LocationRequestInterval>();

		try
		{
			synchronized (OBJECT_LOCK)
			{
				// Builds a new list on each call, in insertion order. If any entry fails to parse,
				// the entries before it are still returned.
				JSONArray intervals = intervalsJson.getJSONArray(INTERVAL_STORE_INTERVALS);
				for (int i = 0; i < intervals.length(); i++)
				{
					JSONObject interval = intervals.getJSONObject(i);
					int start = interval.getInt(INTERVAL_STORE_INTERVAL_START);
					int end = interval.getInt(INTERVAL_STORE_INTERVAL_END);
					long timeInterval = interval.getLong(INTERVAL_STORE_INTERVAL_TIME);
					requestIntervals.add(new LocationRequestInterval(start, end, timeInterval));
				}
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return requestIntervals;
	}

	/**
	 * Remove all existing intervals (the store file is deleted and saved again empty)
	 */
	public void removeAllIntervals()
	{
		// Delete the store file
		synchronized (OBJECT_LOCK)
		{
			// The in-memory object is reset under the same lock, so readers never see a
			// half-cleared state.
			LumiCompassLibPlugin.removeData(INTERVAL_STORE_FILE_NAME);
			intervalsJson = new JSONObject();
			try
			{
				intervalsJson.put(INTERVAL_STORE_INTERVALS, new JSONArray());
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		// Writes the empty "intervals" array back, so the file exists again for the next load.
		saveIntervalsFile();
	}
}
