package com.evbevia.reactor.locationservicelib;

import android.util.Log;

import com.drabevan.lclib.LumiCompassLibPlugin;
import com.evbevia.reactor.clientloglib.ClientLog;
import com.evbevia.reactor.locationservicelib.locationdb.TrackedLocationsDataSource;
import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.net.BinaryPacket;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores TrackedLocation objects, constructs batches of it. 
 * Can send the batches to server or remove oldest batches to keep number of saved ones not bigger than limit.
 *
 */
public class TrackedLocationsStore {
	
	
	public static final String TRACKED_LOCATIONS_STORE_BATCH_TYPE = "tracked_locations";
	protected static final String TRACKED_LOCATIONS_STORE_BATCH_BINARY_TYPE = "locationservice-locations-batch";	
	protected static final String TRACKED_LOCATIONS_STORE_CURRENT_BATCH_ID = "current_batch_id";
	protected static final String TRACKED_LOCATIONS_STORE_BATCHES = "batches";
	protected static final String TRACKED_LOCATIONS_STORE_LAST_ADD_TIME = "last_location_add_timestamp";
	protected static final String TRACKED_LOCATIONS_STORE_BATCH_CREATE_TIMESTAMP = "create_timestamp";
	protected static final String TRACKED_LOCATIONS_STORE_DELIVERY_TIMESTAMP = "delivery_timestamp";
	protected static final String TRACKED_LOCATIONS_STORE_TRACKING_PERIODS = "tracking_periods";
	protected static final String TRACKED_LOCATIONS_STORE_BATCH_ID = "batch_id";
	protected static final String TRACKED_LOCATIONS_STORE_SPEED = "location-speed";
	protected static final String TRACKED_LOCATIONS_STORE_PROVIDER = "location-provider";
	protected static final String TRACKED_LOCATIONS_STORE_LATITUDE = "location-latitude";
	protected static final String TRACKED_LOCATIONS_STORE_LONGITUDE = "location-longitude";
	protected static final String TRACKED_LOCATIONS_STORE_ACCURACY = "location-accuracy";
	protected static final String TRACKED_LOCATIONS_STORE_TIME = "location-time";
	protected static final String TRACKED_LOCATIONS_STORE_STORED_AMOUNT = "stored_amount";
	protected static final String TRACKED_LOCATIONS_STORE_MODIFIED = "modified";
	protected static final String TRACKED_LOCATIONS_STORE_SAVED = "saved";
	protected static final String TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_SURVEY_ID = "survey_id";
	protected static final String TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_SURVEY_IDS = "tracking-period-survey-ids";
	protected static final String TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_END = "end";
	protected static final String TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_START = "start";
	protected static final String TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_INTERVAL = "interval";
	

	/**
	 * The maximum number of database rows in one batch. Once it is reached, a new batch id is
	 * started.
	 */
	private static final int MAX_BATCH_SIZE = 1000;
	private static final String TAG = "TrackedLocationsStore";
	/**
	 * The total number of stored locations above which the oldest batch is dropped. It can be
	 * changed with setStoredLocationsLimit.
	 */
	private int storedLocationsLimit = 20000;	
	/**
	 * A single static lock guards the JSON store, the file writes and the period list across the
	 * timer thread and callers.
	 */
	private static final Object OBJECT_LOCK = new Object();

    /**
     * A holder class gives lazy, thread-safe creation of the single instance on the first
     * getInstance call.
     */
    private static class TrackedLocationsStoreHolder{
        public static final TrackedLocationsStore INSTANCE = new TrackedLocationsStore();
     }

	private JSONObject trackedLocationsList;
	private List<TrackingPeriod> trackingPeriods;
	private TrackedLocationsDataSource dataSource;
	private Timer sendTimer;



	private TrackedLocationsStore() {
		try{
			loadLocationList();
			// With no readable store file, this creates the initial layout: batch id 0, an empty
			// batch "0", a stored count of 0, and no tracking periods.
			if(getTrackedLocationsList() == null){
				JSONObject trackedLocationsListNew = new JSONObject();
				trackedLocationsListNew.put(TRACKED_LOCATIONS_STORE_CURRENT_BATCH_ID, 0);
				trackedLocationsListNew.put(TRACKED_LOCATIONS_STORE_BATCHES,new JSONObject());
				trackedLocationsListNew.put(TRACKED_LOCATIONS_STORE_STORED_AMOUNT, 0);
				trackedLocationsListNew.put(TRACKED_LOCATIONS_STORE_TRACKING_PERIODS, new JSONArray());
			    JSONObject nextBatch =  createNewBatch(0);
			    trackedLocationsListNew.getJSONObject(TRACKED_LOCATIONS_STORE_BATCHES).put("0",nextBatch);
			    this.setTrackedLocationsList(trackedLocationsListNew);
			    saveLocationList();
			}else{
				// An existing file is kept, but any missing top-level key is filled with a
				// default, and the file is saved again.
				checkLocationList();
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		// Tracking periods are read from the loaded JSON before any location can be added, since
		// addTrackedLocation filters on them.
		this.trackingPeriods = this.getTrackingPeriods();
		dataSource = new TrackedLocationsDataSource(Re4ctorApplication.currentApp.getApplicationContext());
		dataSource.open();
		ClientLog.details(TAG, "Amount of tracked locations in the database: "+dataSource.getTrackedLocationsCount());
		
		sendTimer = new Timer();
		// The first send attempt runs 5000 ms after construction, then every 60000 ms, on the
		// Timer's own thread. Shared state is guarded by OBJECT_LOCK.
		sendTimer.schedule(new TimerTask() {	

			@Override
			public void run() {
				Log.d(TAG, "Trying to send batches that remain in the store.");
				sendBatches();
				
			}
		}, 5000,60000);
	}
	
	private void checkLocationList() {
		try{
			if(getTrackedLocationsList().optInt(TRACKED_LOCATIONS_STORE_CURRENT_BATCH_ID)==0)
				getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_CURRENT_BATCH_ID,0);
			if(getTrackedLocationsList().optJSONObject(TRACKED_LOCATIONS_STORE_BATCHES)==null)
				getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_BATCHES,new JSONObject());
			if(getTrackedLocationsList().optInt(TRACKED_LOCATIONS_STORE_STORED_AMOUNT)==0){
				getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_STORED_AMOUNT,0);				
			}
			if(getTrackedLocationsList().optJSONArray(TRACKED_LOCATIONS_STORE_TRACKING_PERIODS)==null)
				getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_TRACKING_PERIODS,new JSONArray());
			saveLocationList();
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	public static TrackedLocationsStore getInstance() {       
		return TrackedLocationsStoreHolder.INSTANCE;
	}
	
	private File getLocationStoreFile(){
		File lcFolder = LumiCompassLibPlugin.createLCFolder();
		File locationStoreFile = new File(lcFolder, getTrackedLocationsStoreFileName());
		return locationStoreFile;
	}
	
	private File getLocationStoreTempFile(){
		File lcFolder = LumiCompassLibPlugin.createLCFolder();
		File locationStoreTempFile = new File(lcFolder, getTrackedLocationsStoreFileNameTmp());
		return locationStoreTempFile;
	}
		
	private void saveLocationListCheckingModified(){

		try {
			synchronized (OBJECT_LOCK) {
				getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_MODIFIED, System.currentTimeMillis());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		// Writes to disk only when more than 5000 ms have passed since the last save. A change
		// made within that window stays in memory until a later save.
		if(getTrackedLocationsList().optLong(TRACKED_LOCATIONS_STORE_MODIFIED)-getTrackedLocationsList().optLong(TRACKED_LOCATIONS_STORE_SAVED)>5*1000){
			saveLocationList();
		}	
			


	}

	public void saveLocationList() {
		saveTrackedLocationsFileUsingTempFile();
	}

	public void saveTrackedLocationsFileUsingTempFile() {
		synchronized (OBJECT_LOCK) {
			DataOutputStream dos = null;
			try {
				File locationStoreTempFile = getLocationStoreTempFile();
				File locationStoreFile = getLocationStoreFile();
				// Records the save time before serialising, so the written file contains the time
				// it was saved.
				getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_SAVED, System.currentTimeMillis());

				// The JSON is written to a temp file first and then renamed over locations.json,
				// so a failed write leaves the previous store file in place. An empty temp file is
				// never renamed.
				dos = new DataOutputStream(new FileOutputStream(locationStoreTempFile));
				dos.write(getTrackedLocationsList().toString().getBytes("UTF-8"));
				if (locationStoreTempFile.length() > 0) {
					if (!locationStoreTempFile.renameTo(locationStoreFile)) {
						Log.e(TAG, "Could not rename temp file.");
					}
				} else {
					Log.e(TAG, "Temp file length is 0. Not saving file.");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (dos != null) {
					try {
						dos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			}
		}
	}

	
	private synchronized void loadLocationList() {
		InputStream is = null;
		File file = getLocationStoreFile();
		// The size is read before opening the file. The loop fills the buffer until the end of the
		// stream or until filesize bytes are read. A short read throws and leaves the in-memory
		// list unchanged.
		int filesize = (int) file.length();
		byte[] bytes = new byte[filesize];
		ClientLog.details(TAG, "Store size: " + file.length() + " bytes.");
		
		try {
			synchronized (OBJECT_LOCK) {

				if (file.exists()) {
					int offset = 0;
					is = new FileInputStream(file);
					int bytesRead = is.read(bytes, offset, filesize);
					while (bytesRead != -1 &&  offset < filesize) {
						offset += bytesRead;
						bytesRead = is.read(bytes, offset, filesize-offset);
					}
					if (offset != file.length()) {
						throw new Exception("Could not read file.");
					}
					String jsonString = new String(bytes, "UTF-8");
					// On any read or parse failure the list stays null, and the constructor then
					// builds a fresh store.
					setTrackedLocationsList(new JSONObject(jsonString));
				}
			}
			if (getTrackedLocationsList() != null) {
				Log.d(TAG, "Tracked location list loaded " + getTrackedLocationsList().toString());							
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	public void addTrackedLocation(JSONObject locationJson) {
		try {
			if(!checkIfWithinTrackingPeriods(locationJson)){
				Log.d(TAG, "Not within tracking periods, skipping location update.");
				return;
			}
			synchronized (OBJECT_LOCK) {
				int currentBatchId = getTrackedLocationsList().getInt(TRACKED_LOCATIONS_STORE_CURRENT_BATCH_ID);
				JSONObject trackedLocationsBatchesList = getTrackedLocationsList().getJSONObject(TRACKED_LOCATIONS_STORE_BATCHES);
				JSONObject currentLocationBatch = trackedLocationsBatchesList.getJSONObject(Integer.toString(currentBatchId));
				int storedAmount = getTrackedLocationsList().getInt(TRACKED_LOCATIONS_STORE_STORED_AMOUNT);
				getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_LAST_ADD_TIME,System.currentTimeMillis());
				
				// The limit check runs before the new location is counted, so the store can hold
				// one location over the limit before the oldest batch is dropped.
				if(storedAmount > storedLocationsLimit){
					// Removes the batch with the earliest create timestamp. That can be the
					// current batch, when it is the only one left; a new batch is then opened.
					int removedAmount = this.removeOldestBatch(trackedLocationsBatchesList);
					storedAmount -= removedAmount;
					getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_STORED_AMOUNT, storedAmount-removedAmount);
				}
				addLocationJsonToBatch(locationJson, currentBatchId, trackedLocationsBatchesList, currentLocationBatch, storedAmount);
			}
			this.saveLocationListCheckingModified();
		} catch (JSONException e) {			
			e.printStackTrace();
		}
	}

	public boolean checkIfWithinTrackingPeriods(JSONObject trackedLocationJson) throws JSONException{
		boolean locationIsInsideAnyPeriod = false;
		// Resets the survey id list on the location JSON on every call, so a location checked
		// twice carries only the ids from the latest check. The caller stores this same object, so
		// the ids end up in the database row.
		trackedLocationJson.put(TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_SURVEY_IDS,new JSONArray());
		for(TrackingPeriod period:trackingPeriods){
			Calendar now = Calendar.getInstance();
			// Builds a Date at the epoch day carrying only the current hour and minute, so the
			// comparison against the period's start and end uses time of day alone. Seconds are
			// dropped, and both bounds are exclusive: a location at exactly the start minute is
			// outside the period.
			Date nowDate = new Date(0);
			nowDate.setHours(now.get(Calendar.HOUR_OF_DAY));
			nowDate.setMinutes(now.get(Calendar.MINUTE));
			boolean isWithinPeriod = nowDate.after(period.getStart()) && nowDate.before(period.getEnd());
			if(isWithinPeriod){
				locationIsInsideAnyPeriod = true;
				trackedLocationJson.getJSONArray(TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_SURVEY_IDS).put(period.getSurveyId());
			}
		}
		return locationIsInsideAnyPeriod;
	}

	private void addLocationJsonToBatch(JSONObject locationJson,
			int currentBatchId, JSONObject trackedLocationsBatchesList,
			JSONObject currentLocationBatch, int storedAmount)
					throws JSONException {
		getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_STORED_AMOUNT, storedAmount+1);
		// A new batch is opened when the current one was dropped as the oldest, already holds
		// MAX_BATCH_SIZE rows in the database, or has a delivery timestamp. Once a batch has been
		// sent, no further locations are added to it, so each sent payload stays fixed.
		if(trackedLocationsBatchesList.has(Integer.toString(currentBatchId)) && dataSource.getTrackedLocationsCount(Integer.toString(currentBatchId))<MAX_BATCH_SIZE && currentLocationBatch.optLong(TRACKED_LOCATIONS_STORE_DELIVERY_TIMESTAMP)==0){
			createTrackedLocation(locationJson.toString(),currentBatchId);
		}else{					
			currentBatchId++;
			JSONObject nextBatch =  createNewBatch(currentBatchId);
			// The location row is written under the new id before the batch entry is put in the
			// JSON, so both refer to the same incremented id.
			createTrackedLocation(locationJson.toString(),currentBatchId);
			trackedLocationsBatchesList.put(Integer.toString(currentBatchId), nextBatch);
			getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_CURRENT_BATCH_ID, currentBatchId);
		}
	}
	
	/**
	 * Inserts trackedLocation from JSON String to database.
	 * @param locationJson
	 * @param batchId
	 */
	private void createTrackedLocation(String locationJson,int batchId){
		dataSource.createTrackedLocation(locationJson,batchId);
	}

	/**
	 * Removes the batch with the earliest creation timestamp from the store, together with its tracked locations in the database.
	 * @param trackedLocationsBatchesJson
	 * @return number of tracked locations removed from the database
	 */
	public int removeOldestBatch(JSONObject trackedLocationsBatchesJson) {
		// The scan keeps the first key with the lowest timestamp, and ties keep the earlier key
		// seen. If no batch exists, nothing is removed and 0 is returned.
		long earliestTime = Long.MAX_VALUE;
		String earliestBatchKey = null;
		try {
			Iterator<String> batchKeysIterator = trackedLocationsBatchesJson.keys();
			while (batchKeysIterator.hasNext()) {

				String nextBatchKey = batchKeysIterator.next();
				long nextBatchCreationTimestamp = trackedLocationsBatchesJson.getJSONObject(nextBatchKey).getLong(TRACKED_LOCATIONS_STORE_BATCH_CREATE_TIMESTAMP);
				if(nextBatchCreationTimestamp<earliestTime){
					earliestTime = nextBatchCreationTimestamp;
					earliestBatchKey = nextBatchKey;
				}
			}
			if(earliestBatchKey!=null){						
				trackedLocationsBatchesJson.remove(earliestBatchKey);
				// The returned count comes from the database delete, not from the JSON batch,
				// since the JSON batch holds no locations between sends.
				int oldestBatchSize = dataSource.deleteAllTrackedLocations(earliestBatchKey);				
				return oldestBatchSize;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public void sendUnsentTrackedLocationBatches() {


		try {
			synchronized (OBJECT_LOCK) {

				JSONObject trackedLocationsBatchesList = getTrackedLocationsList().getJSONObject(TRACKED_LOCATIONS_STORE_BATCHES);

				Log.d(TAG, "sendUnsentTrackedLocationBatches");
				Iterator<String> batchKeys = trackedLocationsBatchesList.keys();
				while (batchKeys.hasNext()) {
					String nextKey = batchKeys.next();
					Log.d(TAG, "Batch with id: " + nextKey);
					JSONObject nextBatch = trackedLocationsBatchesList.getJSONObject(nextKey);
					// Unlike sendBatches, this sends only batches that were never delivered, with
					// no resend after a timeout.
					if (nextBatch.optLong(TRACKED_LOCATIONS_STORE_DELIVERY_TIMESTAMP) == 0 && dataSource.getTrackedLocationsCount(nextKey)>0) {
						this.sendLocationBatch(nextKey, nextBatch);
					}
				}
			}
			this.saveLocationList();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Inserts tracked locations to the batch from SQLite DB before sending the batch.
	 * @param batchId
	 * @param batch
	 */
	private void addTrackedLocationsToBatchFromDB(String batchId,JSONObject batch){
		JSONArray trackedLocations = dataSource.getAllTrackedLocations(batchId);
		try {
			batch.put(getTrackedLocationsObjectName(),trackedLocations);
		} catch (JSONException e) {
			Log.w(TAG,"Could not insert tracked locations to batch.");
			e.printStackTrace();
		}
	}

	private JSONObject createNewBatch(int batchId) {
		JSONObject newBatch = new JSONObject();
		try {
			newBatch.put(getTrackedLocationsObjectName(), new JSONArray());
			newBatch.put(TRACKED_LOCATIONS_STORE_BATCH_CREATE_TIMESTAMP, System.currentTimeMillis());
			newBatch.put(TRACKED_LOCATIONS_STORE_BATCH_ID,batchId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return newBatch;
	}

	/**
	 * Without a connected controller nothing is sent and the batch stays unmarked, so a later pass
	 * tries again.
	 */
	private void sendLocationBatch(String nextKey, JSONObject nextBatch) {
		if (Re4ctorApplication.currentApp.getController() != null && Re4ctorApplication.currentApp.getController().isConnected()) {
			this.addTrackedLocationsToBatchFromDB(nextKey, nextBatch);
			// Uses the platform default charset for the payload, unlike the UTF-8 used for the
			// store file.
			BinaryPacket packet = new BinaryPacket(TRACKED_LOCATIONS_STORE_BATCH_BINARY_TYPE, nextBatch.toString().getBytes());
			Re4ctorApplication.currentApp.getController().sendPacket(packet);
			try {
				// After sending, the delivery time marks the batch as sent, and the location array
				// is emptied so the persisted JSON does not duplicate the database rows. The rows
				// stay in the database until removeBatch, so a later resend reloads them.
				nextBatch.put(TRACKED_LOCATIONS_STORE_DELIVERY_TIMESTAMP, System.currentTimeMillis());
				nextBatch.put(getTrackedLocationsObjectName(), new JSONArray());	//remove old tracked locations from batch
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.d(TAG, "Tracked locations batch sent.");
		} else {
			Log.d(TAG, "Not connected. Could not send tracked locations batch.");
		}
	}

	public void deleteStoreFile(){
		synchronized (OBJECT_LOCK) {
			// Clears the file, the database rows and the in-memory periods together, then rebuilds
			// the same initial layout the constructor uses.
			LumiCompassLibPlugin.removeData(this.getTrackedLocationsStoreFileName());
			dataSource.deleteAllTrackedLocations();
			setTrackedLocationsList(new JSONObject());
			try {
				getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_CURRENT_BATCH_ID, 0);
				getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_BATCHES, new JSONObject());
				getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_STORED_AMOUNT, 0);
				getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_TRACKING_PERIODS, new JSONArray());
				JSONObject nextBatch =  createNewBatch(0);
				getTrackedLocationsList().getJSONObject(TrackedLocationsStore.TRACKED_LOCATIONS_STORE_BATCHES).put("0",nextBatch);
			} catch (JSONException e) {
				e.printStackTrace();
			}		
			this.trackingPeriods = new ArrayList<TrackingPeriod>();
		}
		this.saveLocationList();		

	}

	public void removeBatch(int batchId) {
		synchronized (OBJECT_LOCK) {
			try{
				Console.println("-- Removing tracked batch with id: " + batchId);
				JSONObject trackedLocationsBatchesList = getTrackedLocationsList().getJSONObject(TrackedLocationsStore.TRACKED_LOCATIONS_STORE_BATCHES);
				int currentBatchId = getTrackedLocationsList().getInt(TrackedLocationsStore.TRACKED_LOCATIONS_STORE_CURRENT_BATCH_ID);
				// When the current batch is removed, a fresh batch id+1 is made current first, so
				// addTrackedLocation always finds its current batch.
				if(batchId==currentBatchId){
					int nextBatchId = currentBatchId+1;
					JSONObject nextBatch =  createNewBatch(nextBatchId);
					trackedLocationsBatchesList.put(Integer.toString(nextBatchId),nextBatch);
					getTrackedLocationsList().put(TrackedLocationsStore.TRACKED_LOCATIONS_STORE_CURRENT_BATCH_ID, nextBatchId);
				}
				String nextBatchKey = Integer.toString(batchId);
				trackedLocationsBatchesList.remove(nextBatchKey);
				int storedAmount = getTrackedLocationsList().getInt(TrackedLocationsStore.TRACKED_LOCATIONS_STORE_STORED_AMOUNT);
				int batchSize = this.dataSource.deleteAllTrackedLocations(nextBatchKey);
				// The stored count is reduced by the number of rows actually deleted. A batch id
				// with no rows leaves the count unchanged.
				getTrackedLocationsList().put(TrackedLocationsStore.TRACKED_LOCATIONS_STORE_STORED_AMOUNT, storedAmount-batchSize);
				Log.d(TAG, "Batch with id: " + batchId + " removed.");
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		this.saveLocationList();
	}

	private void sendBatches(){
		try{
			synchronized (OBJECT_LOCK) {
				JSONObject trackedLocationsBatchesList = getTrackedLocationsList().getJSONObject(TrackedLocationsStore.TRACKED_LOCATIONS_STORE_BATCHES);
				Log.d(TAG,"sendBatches");
				Iterator<String> batchKeys = trackedLocationsBatchesList.keys();
				while (batchKeys.hasNext()) {
					String nextKey = batchKeys.next();
					Log.d(TAG,"Batch with id: " + nextKey);
					JSONObject nextBatch = trackedLocationsBatchesList.getJSONObject(nextKey);
					long deliveryTimestamp = nextBatch.optLong(TRACKED_LOCATIONS_STORE_DELIVERY_TIMESTAMP);
					// When the batch was never delivered, the timestamp is 0, so the age is the
					// current epoch time and the timeout test is also true. The explicit zero
					// check below states that case directly.
					long deliveryAge = System.currentTimeMillis()-deliveryTimestamp;
					long deliveryTimeoutMs = 60000L;
					//Only send if batch has not been sent before, or if the timeout has been reached, and if the batch actually has tracked locations.
					if ((nextBatch.optLong(TRACKED_LOCATIONS_STORE_DELIVERY_TIMESTAMP) == 0 || deliveryAge>deliveryTimeoutMs) && dataSource.getTrackedLocationsCount(nextKey)>0) {
						this.sendLocationBatch(nextKey, nextBatch);
					}else{
						Log.d(TAG,"Not sending batch with id: " + nextKey);
					}
				}
			}
			this.saveLocationList();
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	private List<TrackingPeriod> getTrackingPeriods() {
		List<TrackingPeriod> result = new ArrayList<TrackingPeriod>();
		try {
			synchronized (OBJECT_LOCK) {	
				JSONArray array = getTrackedLocationsList().getJSONArray(TrackedLocationsStore.TRACKED_LOCATIONS_STORE_TRACKING_PERIODS);
				for(int i = 0;i<array.length();i++){
					result.add(this.getTrackingPeriodFromJSON(array.getJSONObject(i)));
				}
				this.trackingPeriods = result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}			
		return result;  
	}
	
	/**
	 * When reload is false, this returns the cached list, which may lag behind
	 * deleteTrackingPeriod.
	 */
	public List<TrackingPeriod> getTrackingPeriods(boolean reload) {
		if(reload){
			return this.getTrackingPeriods();
		}else{
			return this.trackingPeriods;
		}
	}

	public void addTrackingPeriod(JSONObject trackingPeriodJson) {
		try {
			synchronized (OBJECT_LOCK) {
				getTrackedLocationsList().getJSONArray(TrackedLocationsStore.TRACKED_LOCATIONS_STORE_TRACKING_PERIODS).put(trackingPeriodJson);
				TrackingPeriod period = getTrackingPeriodFromJSON(trackingPeriodJson);
				// Adds to both the persisted JSON array and the in-memory list, so filtering
				// applies at once without a reload.
				trackingPeriods.add(period);			
			}
			this.saveLocationListCheckingModified();
		} catch (Exception e) {			
			e.printStackTrace();
		}
		
	}
	
	private TrackingPeriod getTrackingPeriodFromJSON(JSONObject trackingPeriodJson) throws JSONException {
		// The interval is given in seconds and stored in milliseconds. For example, 30 gives
		// 30000. A missing or zero interval becomes Long.MAX_VALUE.
		long interval = trackingPeriodJson.optLong(TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_INTERVAL)*1000;
		if(interval==0)
			interval = Long.MAX_VALUE;
		return new TrackingPeriod(trackingPeriodJson.getString(TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_START),
															trackingPeriodJson.getString(TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_END),
															interval,
															trackingPeriodJson.getString(TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_SURVEY_ID));
	}

	public void cleanTrackingPeriods(List<String> surveyIdsToKeep) {
		try {
			synchronized (OBJECT_LOCK) {


				JSONArray trackingPeriods = getTrackedLocationsList().getJSONArray(TrackedLocationsStore.TRACKED_LOCATIONS_STORE_TRACKING_PERIODS);
				// Deletions replace the stored array but not this local reference, so the loop
				// still walks every original entry. Deleting a survey id that was already removed
				// has no further effect.
				for(int i = 0; i<trackingPeriods.length();i++){
					String surveyId = trackingPeriods.getJSONObject(i).getString(TrackedLocationsStore.TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_SURVEY_ID);
					if(!surveyIdsToKeep.contains(surveyId))
						deleteTrackingPeriod(surveyId);
				}
				// Rebuilds the in-memory period list from the cleaned JSON.
				getTrackingPeriods();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void deleteTrackingPeriod(String trackingPeriodSurveyId) {
		try {
			synchronized (OBJECT_LOCK) {
				JSONArray trackingPeriods = getTrackedLocationsList().getJSONArray(TrackedLocationsStore.TRACKED_LOCATIONS_STORE_TRACKING_PERIODS);
				JSONArray updatedTrackingPeriods = new JSONArray();
				for(int i = 0; i<trackingPeriods.length();i++){
					JSONObject nextPeriod = trackingPeriods.getJSONObject(i);
					String periodSurveyId = nextPeriod.getString(TrackedLocationsStore.TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_SURVEY_ID);
					// Every period with the given survey id is dropped, not just the first one.
					if(!periodSurveyId.equals(trackingPeriodSurveyId)){
						updatedTrackingPeriods.put(nextPeriod);
					}
				}
				getTrackedLocationsList().remove(TrackedLocationsStore.TRACKED_LOCATIONS_STORE_TRACKING_PERIODS);
				getTrackedLocationsList().put(TrackedLocationsStore.TRACKED_LOCATIONS_STORE_TRACKING_PERIODS, updatedTrackingPeriods);
				
			}
			// Only the JSON is updated here. The in-memory list changes only when
			// getTrackingPeriods reloads it, as cleanTrackingPeriods does.
			saveLocationList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	private JSONObject getTrackedLocationsList() {
		return trackedLocationsList;
	}
	private String getTrackedLocationsObjectName() {
		return TrackedLocationsStore.TRACKED_LOCATIONS_STORE_BATCH_TYPE;
	}
	private String getTrackedLocationsStoreFileName() {
		return "locations.json";
	}
	private String getTrackedLocationsStoreFileNameTmp() {
		return "locations.tmp";
	}
	private void setTrackedLocationsList(JSONObject trackedLocationsList) {
		this.trackedLocationsList = trackedLocationsList;
	}

	public TrackedLocationsDataSource getDataSource() {
		return dataSource;
	}

	public int getStoredLocationsLimit() {
		return storedLocationsLimit;
	}

	public void setStoredLocationsLimit(int storedLocationsLimit) {
		this.storedLocationsLimit = storedLocationsLimit;
	}
	

}
