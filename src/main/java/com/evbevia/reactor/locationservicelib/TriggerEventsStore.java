/*
 * Buffers trigger events into numbered batches and sends them to the app's controller. Each event
 * is a database row tagged with its batch id. The batch metadata lives in one JSONObject that is
 * persisted to a file: the current batch id, each batch's create and delivery timestamps, and the
 * total stored count. addTriggerEvent appends to the current batch and opens a new one when that
 * batch is full or already delivered. It drops the oldest batch once the count passes a limit. A
 * timer started in the constructor calls sendBatches every minute. Sending reads the batch's rows
 * from the database into a packet and stamps the delivery time, and removeBatch deletes a batch
 * and its rows. OBJECT_LOCK guards the JSON and the file writes.
 */
package com.evbevia.reactor.locationservicelib;

import android.util.Log;

import com.drabevan.lclib.LumiCompassLibPlugin;
import com.evbevia.reactor.clientloglib.ClientLog;
import com.evbevia.reactor.locationservicelib.locationdb.TriggerEventsDataSource;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.net.BinaryPacket;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TriggerEventsStore {
	/**
	 * The static lock is shared by every method that changes triggerEventsList or writes the store
	 * file; loadLocationList also synchronizes on the instance.
	 */
	private static final Object OBJECT_LOCK = new Object();
	protected static final String TRIGGER_EVENTS_STORE_ACCURACY = "location-accuracy";
	protected static final String TRIGGER_EVENTS_STORE_FENCE_ALIAS = "alias";
	protected static final String TRIGGER_EVENTS_STORE_FENCE_NAME = "name";
	protected static final String TRIGGER_EVENTS_STORE_FROM_SURVEY_ID = "survey_id";
	protected static final String TRIGGER_EVENTS_STORE_LATITUDE = "location-latitude";
	protected static final String TRIGGER_EVENTS_STORE_LONGITUDE = "location-longitude";
	protected static final String TRIGGER_EVENTS_STORE_NOTIFICATION_SENT = "notification";
	protected static final String TRIGGER_EVENTS_STORE_PROVIDER = "location-provider";
	protected static final String TRIGGER_EVENTS_STORE_SPEED = "location-speed";
	protected static final String TRIGGER_EVENTS_STORE_TIME = "location-time";
	/**
	 * The size limit is checked against the database row count for the batch, not the batch's JSON
	 * array.
	 */
	private static final int MAX_BATCH_SIZE = 1000;
	private static final String TAG = "TriggerEventsStore";
	private static final String TRIGGER_EVENTS_STORE_BATCHES = "batches";
	private static final String TRIGGER_EVENTS_STORE_BATCH_BINARY_TYPE = "locationservice-locations-batch";
	private static final String TRIGGER_EVENTS_STORE_BATCH_CREATE_TIMESTAMP = "create_timestamp";
	private static final String TRIGGER_EVENTS_STORE_BATCH_ID = "batch_id";
	public static final String TRIGGER_EVENTS_STORE_BATCH_TYPE = "trigger_events";
	private static final String TRIGGER_EVENTS_STORE_CURRENT_BATCH_ID = "current_batch_id";
	private static final String TRIGGER_EVENTS_STORE_DELIVERY_TIMESTAMP = "delivery_timestamp";
	private static final String TRIGGER_EVENTS_STORE_LAST_ADD_TIME = "last_location_add_timestamp";
	private static final String TRIGGER_EVENTS_STORE_MODIFIED = "modified";
	private static final String TRIGGER_EVENTS_STORE_SAVED = "saved";
	private static final String TRIGGER_EVENTS_STORE_STORED_AMOUNT = "stored_amount";

	public static TriggerEventsStore getInstance() {
		// The holder class creates the instance lazily on first use
		return TriggerEventsStoreHolder.INSTANCE;
	}

	/**
	 * The event goes into the database under the batch id, not into the batch's JSON array; that
	 * array is filled only just before sending.
	 */
	protected void createTriggerEvent(String json, int currentBatchId) {
		dataSource.createTriggerEventJsonWithDictionary(json, currentBatchId);
	}

	/**
	 * Removes the JSON file and every database row, then rebuilds the skeleton with batch "0"
	 * current and a zero count. The save runs after the lock is released because
	 * saveTriggerEventsFileUsingTempFile takes the lock itself.
	 */
	public void deleteStoreFile() {
		synchronized (OBJECT_LOCK) {
			LumiCompassLibPlugin.removeData(getTriggerEventsStoreFileName());
			dataSource.deleteAllTrackedLocations();

			setTriggerEventsList(new JSONObject());

			try {
				getTriggerEventsList().put(TRIGGER_EVENTS_STORE_CURRENT_BATCH_ID, 0);
				getTriggerEventsList().put(TRIGGER_EVENTS_STORE_BATCHES, new JSONObject());
				getTriggerEventsList().put(TRIGGER_EVENTS_STORE_STORED_AMOUNT, 0);
				JSONObject locationsBatch = createNewBatch(0);
				getTriggerEventsList().getJSONObject(
						TRIGGER_EVENTS_STORE_BATCHES).put("0", locationsBatch);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		saveLocationList();
	}

	/**
	 * Lowers the stored count by the number of rows actually deleted. When the removed batch is
	 * the current one, batchId + 1 is created and made current first so later events have a
	 * target; removing current batch 3 makes 4 current.
	 */
	public void removeBatch(int batchId) {
		synchronized (OBJECT_LOCK) {
			JSONObject batches = null;

			try {
				batches = getTriggerEventsList().getJSONObject(TRIGGER_EVENTS_STORE_BATCHES);

				if (batchId == getTriggerEventsList().getInt(TRIGGER_EVENTS_STORE_CURRENT_BATCH_ID)) {
					int currentBatchId = batchId + 1;

					JSONObject locationsBatch = createNewBatch(currentBatchId);
					batches.put(Integer.toString(currentBatchId), locationsBatch);
					getTriggerEventsList().put(
							TRIGGER_EVENTS_STORE_CURRENT_BATCH_ID, (int) currentBatchId);
				}

				String batchIdString = Integer.toString(batchId);

				batches.remove(batchIdString);

				int storedAmount = getTriggerEventsList().getInt(TRIGGER_EVENTS_STORE_STORED_AMOUNT);
				int deletedAmount = dataSource.deleteAllTrackedLocations(batchIdString);
				getTriggerEventsList().put(
						TRIGGER_EVENTS_STORE_STORED_AMOUNT, (int) (storedAmount - deletedAmount));

				Log.d(TAG, "Batch with id: " + batchId + " removed.");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		saveLocationList();
	}

	/**
	 * Runs once, through the holder class. If no file could be loaded, it builds batch "0" with
	 * zero counts and saves it; otherwise checkLocationList fills any missing keys. The data
	 * source is opened after the JSON is ready, and the send timer starts last.
	 */
	protected TriggerEventsStore() {
		try {
			loadLocationList();

			if (getTriggerEventsList() == null) {
				setTriggerEventsList(new JSONObject());

				getTriggerEventsList().put(TRIGGER_EVENTS_STORE_CURRENT_BATCH_ID, 0);
				getTriggerEventsList().put(TRIGGER_EVENTS_STORE_BATCHES, new JSONObject());
				getTriggerEventsList().put(TRIGGER_EVENTS_STORE_STORED_AMOUNT, 0);
				JSONObject locationsBatch = createNewBatch(0);
				getTriggerEventsList().getJSONObject(
						TRIGGER_EVENTS_STORE_BATCHES).put("0", locationsBatch);
				saveLocationList();
			} else {
				checkLocationList();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		dataSource = new TriggerEventsDataSource(Re4ctorApplication.currentApp.getApplicationContext());
		dataSource.open();

		ClientLog.details(TAG,
				"Amount of trigger events in the database: " + dataSource.getTrackedLocationsCount());

		sendTimer = new Timer();
		// The timer thread runs sendBatches 5000 ms after construction and then every 60000 ms.
		sendTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.d(TAG, "Trying to send batches that remain in the store.");
				sendBatches();
			}
		}, 5000, 60000);
	}

	/**
	 * optInt returns 0 for a missing key, so an absent current batch id or stored count is written
	 * as 0, while a present nonzero value stays. A missing batches object is replaced by an empty
	 * one, then the file is saved.
	 */
	private void checkLocationList() {
		try {
			if (getTriggerEventsList().optInt(TRIGGER_EVENTS_STORE_CURRENT_BATCH_ID) == 0) {
				getTriggerEventsList().put(TRIGGER_EVENTS_STORE_CURRENT_BATCH_ID, 0);
			}

			if (getTriggerEventsList().optJSONObject(TRIGGER_EVENTS_STORE_BATCHES) == null) {
				getTriggerEventsList().put(TRIGGER_EVENTS_STORE_BATCHES, new JSONObject());
			}

			if (getTriggerEventsList().optInt(TRIGGER_EVENTS_STORE_STORED_AMOUNT) == 0) {
				getTriggerEventsList().put(TRIGGER_EVENTS_STORE_STORED_AMOUNT, 0);
			}

			saveLocationList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private File getLocationStoreFile() {
		File directory = LumiCompassLibPlugin.createLCFolder();
		return new File(directory, getTriggerEventsStoreFileName());
	}

	private File getLocationStoreTempFile() {
		File directory = LumiCompassLibPlugin.createLCFolder();
		return new File(directory, getTriggerEventsStoreFileNameTmp());
	}

	/**
	 * The modified stamp is set on every call, but the file is written only when more than 5000 ms
	 * have passed since the saved stamp. With saved at 10000, a change at 14000 skips the write
	 * and one at 16000 writes.
	 */
	private void saveLocationListCheckingModified() {
		try {
			synchronized (OBJECT_LOCK) {
				getTriggerEventsList().put(TRIGGER_EVENTS_STORE_MODIFIED, System.currentTimeMillis());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (getTriggerEventsList().optLong(TRIGGER_EVENTS_STORE_MODIFIED) -
				getTriggerEventsList().optLong(TRIGGER_EVENTS_STORE_SAVED) > 5000) {
			saveLocationList();
		}
	}

	public void saveLocationList() {
		saveTriggerEventsFileUsingTempFile();
	}

	/**
	 * The saved stamp is set before writing, so it is stored in the file. The UTF-8 JSON goes to
	 * the temp file, which is renamed onto the store file only when non-empty. Any exception is
	 * logged and the in-memory state is kept.
	 */
	public void saveTriggerEventsFileUsingTempFile() {
		synchronized (OBJECT_LOCK) {
			DataOutputStream output = null;

			try {
				File tmpFile = getLocationStoreTempFile();
				File file = getLocationStoreFile();

				getTriggerEventsList().put(TRIGGER_EVENTS_STORE_SAVED, System.currentTimeMillis());

				output = new DataOutputStream(new FileOutputStream(tmpFile));
				output.write(getTriggerEventsList().toString().getBytes("UTF-8"));

				if (tmpFile.length() > 0) {
					if (!tmpFile.renameTo(file)) {
						Log.e(TAG, "Could not rename temp file.");
					}
				} else {
					Log.e(TAG, "Temp file length is 0. Not saving file.");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * The buffer is sized from the file length, and the loop repeats because read may return fewer
	 * bytes than asked. Only a read of the full length is parsed. A short read or bad JSON is
	 * logged and leaves triggerEventsList unchanged; that is still null at construction, so the
	 * constructor builds a fresh store. A missing file is skipped.
	 */
	private synchronized void loadLocationList() {
		File file = getLocationStoreFile();
		int size = (int)file.length();
		int readLength = 0;
		byte[] buffer = new byte[size];
		FileInputStream input = null;

		ClientLog.details(TAG, "Store size: " + file.length() + " bytes.");

		try {
			synchronized (OBJECT_LOCK) {
				if (file.exists()) {
					input = new FileInputStream(file);

					int bytesRead = input.read(buffer, 0, size);

					while (bytesRead != -1 && readLength < size) {
						readLength += bytesRead;
						bytesRead = input.read(buffer, readLength, size - readLength);
					}

					if (readLength == file.length()) {
						String message = new String(buffer, "UTF-8");
						setTriggerEventsList(new JSONObject(message));
					} else {
						throw new Exception("Could not read file.");
					}
				}
			}

			if (getTriggerEventsList() != null) {
				Log.d(TAG, "Trigger events list loaded " + getTriggerEventsList().toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * When the stored count is above storedLocationsLimit, the oldest batch is dropped. If that
	 * was the current batch, addLocationJsonToBatch no longer finds it and opens the next id. The
	 * file write is throttled and runs outside the lock.
	 */
	public void addTriggerEvent(JSONObject jsonObject) {
		try {
			synchronized (OBJECT_LOCK) {
				int currentBatchId = triggerEventsList.getInt(TRIGGER_EVENTS_STORE_CURRENT_BATCH_ID);
				JSONObject batches = triggerEventsList.getJSONObject(TRIGGER_EVENTS_STORE_BATCHES);
				JSONObject batch = batches.getJSONObject(Integer.toString(currentBatchId));
				int storedAmount = triggerEventsList.getInt(TRIGGER_EVENTS_STORE_STORED_AMOUNT);

				triggerEventsList.put(TRIGGER_EVENTS_STORE_LAST_ADD_TIME, System.currentTimeMillis());

				// Limit the list in size
				if (storedAmount > storedLocationsLimit) {
					int removedAmount = removeOldestBatch(batches);
					storedAmount -= removedAmount;
					triggerEventsList.put(
							TRIGGER_EVENTS_STORE_STORED_AMOUNT, storedAmount - removedAmount);
				}

				// Add new location
				addLocationJsonToBatch(jsonObject, currentBatchId, batches, batch, storedAmount);
			}

			saveLocationListCheckingModified();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The count is raised before a batch is chosen. A new batch currentBatchId + 1 is opened when
	 * the current id is gone from batches, already has MAX_BATCH_SIZE rows, or carries a delivery
	 * stamp. A current batch 2 with 1000 rows sends the event to new batch 3, and 3 becomes
	 * current.
	 */
	private void addLocationJsonToBatch(JSONObject jsonObject, int currentBatchId, JSONObject batches,
									  JSONObject currentBatch, int storedAmount)
			throws JSONException {
		// Increase the total amount of stored locations.
		getTriggerEventsList().put(TRIGGER_EVENTS_STORE_STORED_AMOUNT, storedAmount + 1);

		// Add the location to the current batch, if it is still stored, not full and has not been
		// delivered yet. Otherwise, create a new one.
		if (batches.has(Integer.toString(currentBatchId)) && dataSource.getTrackedLocationsCount(Integer.toString(currentBatchId)) < MAX_BATCH_SIZE &&
				currentBatch.optLong(TRIGGER_EVENTS_STORE_DELIVERY_TIMESTAMP) == 0) {
			createTriggerEvent(jsonObject.toString(), currentBatchId);
		} else {
			int newBatchId = currentBatchId + 1;
			JSONObject newBatch = createNewBatch(newBatchId);
			createTriggerEvent(jsonObject.toString(), newBatchId);
			batches.put(Integer.toString(newBatchId), newBatch);
			getTriggerEventsList().put(
					TRIGGER_EVENTS_STORE_CURRENT_BATCH_ID, (int) newBatchId);
		}
	}

	/**
	 * A linear scan keeps the smallest create timestamp, so on ties the first key seen wins.
	 * Returns the number of database rows deleted. It returns 0 when batches is empty, or when a
	 * batch lacks a timestamp, because the exception skips the removal.
	 */
	public int removeOldestBatch(JSONObject batches) {
		int removedLocationAmount = 0;

		try {
			// Iterate through all batches to find the oldest batch.
			Iterator<String> iterator = batches.keys();
			String oldestBatchIndex = null;
			long oldestBatchCreateTimestamp = Long.MAX_VALUE;

			while (iterator.hasNext()) {
				String key = iterator.next();

				JSONObject batch = batches.getJSONObject(key);
				long createTimestamp = batch.getLong(TRIGGER_EVENTS_STORE_BATCH_CREATE_TIMESTAMP);

				if (createTimestamp < oldestBatchCreateTimestamp) {
					oldestBatchIndex = key;
					oldestBatchCreateTimestamp = createTimestamp;
				}
			}

			// Now delete the batch from the database and the json list.
			if (oldestBatchIndex != null) {
				batches.remove(oldestBatchIndex);
				removedLocationAmount = dataSource.deleteAllTrackedLocations(oldestBatchIndex);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return removedLocationAmount;
	}

	/**
	 * Unlike sendBatches, this sends only batches never delivered that still have rows, with no
	 * resend after a minute. It saves afterwards so new delivery stamps persist.
	 */
	public void sendUnsentTriggerEventBatches() {
		try {
			synchronized (OBJECT_LOCK) {
				JSONObject batches = triggerEventsList.getJSONObject(TRIGGER_EVENTS_STORE_BATCHES);

				Log.d(TAG, "sendUnsentTriggerEventBatches");

				Iterator<String> iterator = batches.keys();

				while (iterator.hasNext()) {
					String key = iterator.next();

					Log.d(TAG, "Batch with id: " + key);

					JSONObject batch = batches.getJSONObject(key);

					// Send all the batches that have not been sent yet.
					if (batch.optLong(TRIGGER_EVENTS_STORE_DELIVERY_TIMESTAMP) == 0 &&
							dataSource.getTrackedLocationsCount(key) > 0) {
						sendLocationBatch(key, batch);
					}
				}
			}

			saveLocationList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This puts the database rows for the id into the batch's event array, so the packet carries
	 * them instead of the empty in-memory array.
	 */
	private void addTriggerEventsToBatchFromDB(String batchId, JSONObject batch) {
		JSONArray trackedLocations = dataSource.getAllTrackedLocations(batchId);

		try {
			batch.put(getTriggerEventsObjectName(), trackedLocations);
		} catch (JSONException e) {
			Log.w(TAG, "Could not insert trigger events to batch.");
			e.printStackTrace();
		}
	}

	/**
	 * removeOldestBatch compares batches by the create timestamp set here.
	 */
	private JSONObject createNewBatch(int batchId) {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put(getTriggerEventsObjectName(), new JSONArray());
			jsonObject.put(TRIGGER_EVENTS_STORE_BATCH_CREATE_TIMESTAMP, System.currentTimeMillis());
			jsonObject.put(TRIGGER_EVENTS_STORE_BATCH_ID, batchId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	/**
	 * Without a connected controller it only logs and leaves the delivery stamp unchanged, so the
	 * timer tries again. After sending, the stamp is set and the array is emptied so the saved
	 * JSON holds no rows. The rows stay in the database until removeBatch or removeOldestBatch
	 * deletes them.
	 */
	private void sendLocationBatch(String batchId, JSONObject batch) {
		if (Re4ctorApplication.currentApp.getController() != null &&
				Re4ctorApplication.currentApp.getController().isConnected()) {
			addTriggerEventsToBatchFromDB(batchId, batch);

			BinaryPacket packet = new BinaryPacket(TRIGGER_EVENTS_STORE_BATCH_BINARY_TYPE,
					batch.toString().getBytes());
			Re4ctorApplication.currentApp.getController().sendPacket(packet);

			try {
				batch.put(TRIGGER_EVENTS_STORE_DELIVERY_TIMESTAMP, System.currentTimeMillis());
				batch.put(getTriggerEventsObjectName(), new JSONArray());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Log.d(TAG, "Trigger events batch sent.");
		} else {
			Log.d(TAG, "Not connected. Could not send trigger events batch.");
		}
	}

	/**
	 * A batch is sent when it has rows and was never delivered (stamp 0) or was delivered more
	 * than 60000 ms ago. Delivered at 100000 and checked at 150000 gives 50000, so it is skipped.
	 * The lock is held across the sends.
	 */
	protected void sendBatches() {
		try {
			synchronized (OBJECT_LOCK) {
				JSONObject batches = triggerEventsList.getJSONObject(TRIGGER_EVENTS_STORE_BATCHES);

				Log.d(TAG, "sendBatches");

				Iterator<String> iterator = batches.keys();

				while (iterator.hasNext()) {
					String key = iterator.next();

					Log.d(TAG, "Batch with id: " + key);

					JSONObject batch = batches.getJSONObject(key);

					long deliveryTimeStamp = batch.optLong(TRIGGER_EVENTS_STORE_DELIVERY_TIMESTAMP);
					long timeSinceLastSend = System.currentTimeMillis() - deliveryTimeStamp;

					// Send all batches that have not been sent yet or were last sent over a minute ago
					if ((batch.optLong(TRIGGER_EVENTS_STORE_DELIVERY_TIMESTAMP) == 0 ||
							timeSinceLastSend > 60000) &&
							dataSource.getTrackedLocationsCount(key) > 0) {
						sendLocationBatch(key, batch);
					} else {
						Log.d(TAG, "Not sending batch with id: " + key);
					}
				}
			}

			// The batches could be changed. Need to save.
			saveLocationList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected JSONObject getTriggerEventsList() {
		return triggerEventsList;
	}

	protected String getTriggerEventsObjectName() {
		return TRIGGER_EVENTS_STORE_BATCH_TYPE;
	}

	protected String getTriggerEventsStoreFileName() {
		return "triggerevents.json";
	}

	protected String getTriggerEventsStoreFileNameTmp() {
		return "triggerevents.tmp";
	}

	protected void setTriggerEventsList(JSONObject triggerEventsList) {
		this.triggerEventsList = triggerEventsList;
	}

	private JSONObject triggerEventsList;
	/**
	 * addTriggerEvent removes the oldest batch once the stored count rises above this value.
	 */
	private int storedLocationsLimit = 20000;
	private TriggerEventsDataSource dataSource;
	private Timer sendTimer;

	/**
	 * Java initializes the holder class once, so concurrent first calls to getInstance share one
	 * instance.
	 */
	private static class TriggerEventsStoreHolder {
		public static final TriggerEventsStore INSTANCE = new TriggerEventsStore();
	}
}
