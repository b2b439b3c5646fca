/*
 * Reads and writes geo-fence rows for one survey in an SQLite file found through
 * ResourceFileStore, using a table named "survey" followed by the survey id. The constructor opens
 * the file read-write, and the other methods use that one open handle until destroyDb closes it.
 * getNearbyGeoFences and getFences map each row of the same fifteen columns into GeoFence objects.
 * The update methods write single columns, or sets of columns, back by row id or by a
 * caller-supplied condition. checkIfSame lets a caller tell whether this instance already serves a
 * given survey and resource file.
 */
package com.evbevia.reactor.locationservicelib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.util.Log;

import com.dorvovik.Console;
import com.dorvovik.ResourceFileStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.List;

public class GeoFenceDB {
	private SQLiteDatabase dataBase;
	private String surveyId;
	private String usingResourceFileWithId;
	private String dbName;
	/**
	 * Throws FileNotFoundException when the resource file does not exist, and DBException when
	 * opening leaves the handle closed; the survey id and table name are set only after the file
	 * is open.
	 */
	public GeoFenceDB(String surveyId, String usingResourceFileWithId) throws FileNotFoundException, DBException {
		File database=ResourceFileStore.getResourceFile(usingResourceFileWithId);
		if (database.exists()) {
			dataBase=SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
			if (!dataBase.isOpen()) throw new DBException("There is no resource file with the id "+usingResourceFileWithId);
		} else {
			throw new FileNotFoundException("There is no resource file with the id "+usingResourceFileWithId);
		}
		this.surveyId=surveyId;
		// For survey id "12", the table used everywhere is "survey12".
		dbName="survey"+surveyId;
		this.usingResourceFileWithId=usingResourceFileWithId;
	}
	
	/**
	 * Returns null both when no row has this id and when the query fails, so callers cannot tell
	 * the two cases apart.
	 */
	public String getString(long gfId, String dataName) {
		Cursor c = simpleQuery(gfId, dataName);
		
		if (c!=null) {
    		String dataValue = c.getString(0);
    		c.close();
    		return dataValue;
		}
    	
    	return null;
	}
	
	/**
	 * Returns 0 when no row matches or the query fails, which looks the same as a stored 0.
	 */
	public long getLong(long gfId, String dataName) {
		Cursor c = simpleQuery(gfId, dataName);
		
		if (c!=null) {
    		long dataValue = c.getLong(0);
    		c.close();
    		return dataValue;
		}
		
		return 0;
	}
	
	
	/**
	 * On success, the returned cursor is already on the first matching row and stays open; the
	 * caller reads column 0 and must close it. Query errors are logged and return null, and an
	 * empty result closes the cursor before returning null.
	 */
	private Cursor simpleQuery(long gfId, String dataName) {
		Cursor c = null;
		try{
			// Only the id is bound as an argument; the column name goes into the statement text
			// inside square brackets.
			c = dataBase.rawQuery("SELECT ["+dataName+"] FROM "+dbName+" WHERE id=?", new String[] {String.valueOf(gfId)});
		} catch (SQLiteException e) {
			Console.println("Could not do query", e);
			return null;
		}
    	if (c.moveToNext()) {
    		return c;
    	}
    	c.close();
    	return null;
	}
	
	public void updateFence(long gfId, String dataName, String data) {
		dataBase.execSQL("UPDATE "+dbName+" SET "+dataName+"=? WHERE id=?", new String[] {data, String.valueOf(gfId)});
	}
	
	/**
	 * Has no WHERE clause, so it writes the value into every row of the table.
	 */
	public void updateAllFences(String dataName, String data) {
		dataBase.execSQL("UPDATE "+dbName+" SET "+dataName+"=?", new String[] {data});
	}
	
	/**
	 * Joins the column names into one SET list; for example, {"entered", "entry_time"} becomes
	 * "entered=?, entry_time=?". data must hold one value per name in the same order, because
	 * values bind to the placeholders by position.
	 */
	public void updateFence(long gfId, String[] dataName, String[] data) {
		boolean first = true;
		StringBuilder dataNameString = new StringBuilder();
		for (String s : dataName) {
			if (!first)
				dataNameString.append(", ");
			else
				first = false;
			
			dataNameString.append(s+"=?");
		}
		// The row id is appended to the statement text rather than bound.
		dataBase.execSQL("UPDATE "+dbName+" SET "+dataNameString.toString()+" WHERE id="+gfId, data);
	}
	
	/**
	 * Builds the same SET list as updateFence and applies it to every row matching whereClause,
	 * which is used verbatim; data values bind to the placeholders in order.
	 */
	public void updateFences(String[] dataName, String[] data, String whereClause) {
		boolean first = true;
		StringBuilder dataNameString = new StringBuilder();
		for (String s : dataName) {
			if (!first)
				dataNameString.append(", ");
			else
				first = false;
			
			dataNameString.append(s+"=?");
		}
		dataBase.execSQL("UPDATE "+dbName+" SET "+dataNameString.toString()+" WHERE "+whereClause, data);
	}
	
	/**
	 * Always returns true. The other methods all rely on this handle, so the instance is not
	 * usable after it is closed.
	 */
	public boolean destroyDb() {
		if (dataBase != null) {
			dataBase.close();
		}
		return true;
	}

	/**
	 * True only when both the resource file id and the survey id equal the ones this instance was
	 * built with.
	 */
	boolean checkIfSame(String surveyId, String resourceId) {
		if (usingResourceFileWithId.equals(resourceId) && surveyId.equals(this.surveyId)) return true;
		else return false;
	}

	/**
	 * Scans every row of the table and returns the fences that contain the point, plus those whose
	 * entered or diary flag is 1. A fence therefore stays reported after the point leaves it,
	 * until those columns are cleared. Unless the table is empty, one more GeoFence with id -1 and
	 * maxTriggers 0 is appended for the row whose edge is nearest the point.
	 */
	List<GeoFence> getNearbyGeoFences(double latitude, double longitude) {
		long timestamp=System.currentTimeMillis();
		List<GeoFence> geoFences=new LinkedList<GeoFence>();
		// The cursor indices used below follow this array's order, so adding or reordering columns
		// means updating every getX index.
		String[] columns=new String[] {"id", "name", "alias", "trigger_message", "latitude", "longitude", "radius", "trigger_event", 
				"timer_type", "timer_time", "max_triggers", "entered", "diary_triggered", "timer_start", "entry_time"};
		Cursor c = dataBase.query(dbName, columns, null, null, null, null, null);
		float[] distResults=new float[1];
		long nearestFenceLocation=-1;
		float nearestDistance=Float.MAX_VALUE;
		long count=0;
		while (c.moveToNext()) {
			count++;
			double gfLat=c.getDouble(4); //latitude
			double gfLon=c.getDouble(5); //longitude
			int gfRad=c.getInt(6); //radius
			// Writes the distance in metres from the fence centre to the given point into
			// distResults[0].
			Location.distanceBetween(gfLat, gfLon, latitude, longitude, distResults);
			int gfEntered=c.getInt(11);
			int gfDiary=c.getInt(12);
			if (distResults[0]<gfRad || gfEntered==1 || gfDiary==1) {
				int maxEntries=Integer.MAX_VALUE;
				try {
					// Stays Integer.MAX_VALUE when the column is null, empty or not a whole
					// number.
					if (c.getString(10)!=null && !c.getString(10).equals("")) maxEntries=Integer.parseInt(c.getString(10));
				} catch (NumberFormatException e) {};
				GeoFence geoFence=new GeoFence(gfLat, gfLon, gfRad, surveyId, maxEntries);
				geoFence.setGeoFenceId(c.getInt(0)); //id
				geoFence.setName(c.getString(1)); // name
				geoFence.setAlias(c.getString(2)); //alias
				geoFence.setTriggerMessage(c.getString(3)); //trigger_message
				geoFence.setTriggerEvent(c.getString(7)); //trigger_event
				geoFence.setTimerType(c.getString(8)); //timer_type
				try {
					// Long.parseLong throws NumberFormatException on null as well as on bad text,
					// so a missing timer leaves the fence's timer at 0.
					geoFence.setTimerTime(Long.parseLong(c.getString(9))); //timer_time
				} catch (NumberFormatException e) {};
				if (gfEntered==1) {
					geoFence.setEntered(true);
				}
				if (gfDiary==1) {
					geoFence.setDiaryTriggered(true);
				}
				try {
					geoFence.setTimerStart(Long.parseLong(c.getString(13))); //timer_start
				} catch (NumberFormatException e) {};
				try {
					geoFence.setEntryTime(Long.parseLong(c.getString(14))); //entry_time
				} catch (NumberFormatException e) {};
				geoFences.add(geoFence);
				
			}
			// Distance minus radius is the gap to the fence edge, negative when inside. For
			// example, 500 m from a 100 m fence gives 400, and 250 m from a 200 m fence gives 50,
			// so the second wins. Every row competes, including rows already added above.
			if (nearestDistance>distResults[0]-gfRad) {
				nearestDistance=distResults[0]-gfRad;
				nearestFenceLocation=c.getPosition();
			}
		}
		
		if (nearestFenceLocation>=0) {
			// Re-reads the winning row by cursor position. The placeholder gets no timer or state
			// fields, so its timerTime stays 0 and hasTimers returns false.
			c.moveToPosition((int)nearestFenceLocation);
			double gfLat=c.getDouble(4); //latitude
			double gfLon=c.getDouble(5); //longitude
			int gfRad=c.getInt(6); //radius
			GeoFence geoFence=new GeoFence(gfLat, gfLon, gfRad, surveyId, 0);
			geoFence.setGeoFenceId(-1); //id
			geoFence.setName(c.getString(1)); // name
			geoFence.setAlias(c.getString(2)); //alias
			geoFence.setTriggerMessage(c.getString(3)); //trigger_message
			geoFence.setTriggerEvent(c.getString(7)); //trigger_event
			geoFence.setTimerType(c.getString(8)); //timer_type
			geoFences.add(geoFence);
		}
		c.close();
		long finTimeStamp=System.currentTimeMillis();
		// Logs how many rows were scanned and the elapsed milliseconds.
		Log.d("GEOFENCEDB", "GeoFenceDB Checked "+count+" fences in "+(finTimeStamp-timestamp)+" milliseconds");
		return geoFences;
	}
	/**
	 * True as soon as the table has at least one row.
	 */
	public boolean hasFences() {
		boolean hasFenceOnce=false;
		Cursor c=dataBase.rawQuery("select id from "+dbName, null);
		if (c.moveToNext()) {
			hasFenceOnce=true;
		}
		c.close();
		return hasFenceOnce;
	}
	/**
	 * selectionSql is used as the WHERE clause without arguments, and null selects every row.
	 * Unlike getNearbyGeoFences, there is no distance test and no nearest-fence placeholder.
	 */
	public List<GeoFence> getFences(String selectionSql) {
		List<GeoFence> geoFences=new LinkedList<GeoFence>();
		String[] columns=new String[] {"id", "name", "alias", "trigger_message", "latitude", "longitude", "radius", "trigger_event", 
				"timer_type", "timer_time", "max_triggers", "entered", "diary_triggered", "timer_start", "entry_time"};
		Cursor c = dataBase.query(dbName, columns, selectionSql, null, null, null, null);
		while (c.moveToNext()) {
			double gfLat=c.getDouble(4); //latitude
			double gfLon=c.getDouble(5); //longitude
			int gfRad=c.getInt(6); //radius
			GeoFence geoFence=new GeoFence(gfLat, gfLon, gfRad, surveyId, Integer.MAX_VALUE);
			geoFence.setGeoFenceId(c.getInt(0)); //id
			geoFence.setName(c.getString(1)); // name
			geoFence.setAlias(c.getString(2)); //alias
			geoFence.setTriggerMessage(c.getString(3)); //trigger_message
			geoFence.setTriggerEvent(c.getString(7)); //trigger_event
			geoFence.setTimerType(c.getString(8)); //timer_type
			try {
				geoFence.setTimerTime(Long.parseLong(c.getString(9))); //timer_time
			} catch (NumberFormatException e) {};
			try {
				// Replaces the Integer.MAX_VALUE default only when the column parses as an int; a
				// null value also throws NumberFormatException and keeps the default.
				geoFence.setMaxTriggers(Integer.parseInt(c.getString(10))); //max_triggers
			} catch (NumberFormatException e) {};
			int gfEntered=c.getInt(11);
			int gfDiary=c.getInt(12);
			if (gfEntered==1) {
				geoFence.setEntered(true);
			}
			if (gfDiary==1) {
				geoFence.setDiaryTriggered(true);
			}
			try {
				geoFence.setTimerStart(Long.parseLong(c.getString(13))); //timer_start
			} catch (NumberFormatException e) {};
			try {
				geoFence.setEntryTime(Long.parseLong(c.getString(14))); //entry_time
			} catch (NumberFormatException e) {};
			geoFences.add(geoFence);
		}
		c.close();
		return geoFences;
	}
	/**
	 * Returns the table name built in the constructor, not the file name.
	 */
	String getName() {
		return dbName;
	}
	String getSurveyId() {
		return surveyId;
	}
}
