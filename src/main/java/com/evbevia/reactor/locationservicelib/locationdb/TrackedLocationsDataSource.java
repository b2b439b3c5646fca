/*
 * Writes, reads, counts and deletes JSON records grouped by batch id. The constructor calls two
 * overridable hooks that choose the helper and the table and column names, so one set of queries
 * can serve another database. Callers must call open() before any data method, since every data
 * method uses the database field it sets. Single inserts read the new row back by id and return
 * its parsed JSON. bulkInsert puts all of its inserts in one transaction. Query failures are
 * logged and turned into null, a partial array or -1. bulkInsert and the delete methods catch
 * nothing.
 */
package com.evbevia.reactor.locationservicelib.locationdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackedLocationsDataSource {

    private static final String TAG = "TrackedLocationsDataSource";

    /**
     * These fields are protected so that a subclass's initDBHelper and initProperties can point
     * them at another database and table.
     */
    protected SQLiteOpenHelper dbHelper;
    /**
     * Stays null until open() runs, so any data method called before open() fails.
     */
    private SQLiteDatabase database;

    protected String tableLocation;
    protected String columnBatchId;
    protected String columnTrackedLocationId;
    protected String columnTrackedLocationJson;

    /**
     * The order of these columns fixes the cursor indexes, and cursorToJSONObject depends on the
     * JSON text being at index 2.
     */
    private String[] allColumns;


    public TrackedLocationsDataSource(Context context) {

        // The hooks must run before allColumns is built, because it reads the column fields that
        // initProperties sets; in the other order it would hold nulls. Overridden hooks run before
        // the subclass constructor body, so they must not depend on subclass fields.
        initDBHelper(context);
        initProperties();

        allColumns = new String[] {
                columnTrackedLocationId,
                columnBatchId,
                columnTrackedLocationJson
        };
    }

    protected void initDBHelper(Context context) {
        dbHelper = new TrackedLocationsDBHelper(context);
    }

    public void open() {
        // On the first call this may create or upgrade the database file, which runs the helper's
        // onCreate or onUpgrade.
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Returns null if the insert fails. If the insert succeeds but the read-back fails, the row
     * stays stored and null is still returned. The location text must be a JSON object, or the
     * parsed result is null.
     */
    public JSONObject createTrackedLocation(String location, int batchId) {

        long startTime = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put(columnBatchId, batchId);
        values.put(columnTrackedLocationJson, location);

        //
        // Insert values and get id.
        //
        long insertId = 0;
        try {
            // insertOrThrow throws SQLException on a constraint error, such as a null location
            // hitting the not-null column, where insert would return -1 instead.
            insertId = database.insertOrThrow(tableLocation, null,
                    values);
        } catch (SQLException e) {
            Log.d(TAG, "Could not insert tracked location.");
            e.printStackTrace();
            return null;
        }


        Cursor cursor = null;
        JSONObject trackedLocation = null;

        try {
            //
            // Get cursor from DB.
            //
            cursor = database.query(tableLocation,
                    allColumns, columnTrackedLocationId + " = " + insertId, null,
                    null, null, null);

            //
            // Get last inserted entry and return as JSONObject.
            //
            cursor.moveToFirst();
            // If the new row was not found, moveToFirst leaves the cursor with no row, getString
            // throws, and the catch below returns null.
            trackedLocation = cursorToJSONObject(cursor);

        } catch (Exception e) {
            Log.d(TAG, "Could not insert tracked location.");
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        long duration = System.currentTimeMillis() - startTime;

        Log.d(TAG, "Inserted tracked location in: " + duration + "ms.");

        return trackedLocation;

    }

    /**
     * Takes the same steps as createTrackedLocation, storing the trigger event text in the JSON
     * column and returning it parsed the same way.
     */
    public JSONObject createTriggerEventJsonWithDictionary(String triggerEvent, int batchId) {
        long startTime = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put(columnBatchId, batchId);
        values.put(columnTrackedLocationJson, triggerEvent);

        //
        // Insert values and get id.
        //
        long insertId = 0;
        try {
            insertId = database.insertOrThrow(tableLocation, null,
                    values);
        } catch (SQLException e) {
            Log.d(TAG, "Could not insert tracked location.");
            e.printStackTrace();
            return null;
        }


        Cursor cursor = null;
        JSONObject trackedLocation = null;

        try {
            //
            // Get cursor from DB.
            //
            cursor = database.query(tableLocation,
                    allColumns, columnTrackedLocationId + " = " + insertId, null,
                    null, null, null);

            //
            // Get last inserted entry and return as JSONObject.
            //
            cursor.moveToFirst();
            trackedLocation = cursorToJSONObject(cursor);

        } catch (Exception e) {
            Log.d(TAG, "Could not insert tracked location.");
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        long duration = System.currentTimeMillis() - startTime;

        Log.d(TAG, "Inserted tracked location in: " + duration + "ms.");

        return trackedLocation;
    }


    /**
     * Every row gets the same batch id. If an exception escapes the loop, the transaction rolls
     * back all of its inserts. insert returns -1 on a constraint error instead of throwing, so
     * such a row is skipped while the rest still commit. An empty list commits nothing.
     */
    public void bulkInsert(int batchId, List<JSONObject> locations) {

        long startTime = System.currentTimeMillis();

        database.beginTransaction();
        try {
            for(JSONObject location : locations) {
                ContentValues values = new ContentValues();
                values.put(columnBatchId, batchId);
                values.put(columnTrackedLocationJson, location.toString());

                database.insert(tableLocation, null,
                        values);
            }
            // Without this call endTransaction rolls everything back, so it must come after the
            // last insert.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        long duration = System.currentTimeMillis() - startTime;

        Log.d(TAG, "Bulk inserted tracked location in: " + duration + "ms.");
    }


    /**
     * Deletes by primary key; if no row has that id, nothing changes.
     */
    public void deleteTrackedLocation(int trackingLocationId) {
        database.delete(tableLocation, columnTrackedLocationId
                + " = " + trackingLocationId, null);
    }


    /**
     * batchId is bound as a string. The batch_id column has integer affinity, so "7" matches a
     * stored 7. If a step fails midway, the rows collected so far are returned.
     */
    public JSONArray getAllTrackedLocations(String batchId) {

        long startTime = System.currentTimeMillis();

        Cursor cursor = null;
        JSONArray trackedLocationsArray = new JSONArray();

        try {
            cursor = database.query(tableLocation,
                    allColumns,
                    columnBatchId + " = ?",
                    new String[] { String.valueOf(batchId) },
                    null,
                    null,
                    null);

            cursor.moveToFirst();

            // For an empty batch moveToFirst finds no row and isAfterLast is already true, so the
            // result is an empty array.
            while (!cursor.isAfterLast()) {
                JSONObject jsonObject = cursorToJSONObject(cursor);
                trackedLocationsArray.put(jsonObject);
                cursor.moveToNext();
            }

        } catch (Exception e) {
            Log.d(TAG, "Could not get all tracked locations for batch.");
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        long duration = System.currentTimeMillis() - startTime;
        Log.d(TAG, "Got all tracked locations in: " + duration + "ms.");

        return trackedLocationsArray;
    }

    /**
     * Returns the number of rows removed, which is 0 for an unknown batch.
     */
    public int deleteAllTrackedLocations(String batchId) {

        //
        // Delete rows with batch id.
        //
        int rowsDeleted = database.delete(tableLocation, columnBatchId + " = ?",
                new String[] { String.valueOf(batchId) });

        Log.d(TAG, "Deleted batch with id: " + batchId + ". Tracked locations deleted: " + rowsDeleted);

        return rowsDeleted;
    }

    /**
     * Counts by loading every matching row and taking the cursor's size. Returns -1 if the query
     * throws.
     */
    public int getTrackedLocationsCount(String batchId) {

        Cursor cursor = null;

        try {
            //
            // Select all entries for batch.
            //
            cursor = database.query(tableLocation,
                    allColumns,
                    columnBatchId + " = ?",
                    new String[] { String.valueOf(batchId) },
                    null,
                    null,
                    null);

            // The finally block still closes the cursor after the count has been read and before
            // the method returns.
            return cursor.getCount();

        } catch (Exception e) {
            Log.d(TAG, "Could not get tracked locations count for batch.");
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return -1;
    }


    /**
     * A null where clause removes every row in the table across all batches.
     */
    public void deleteAllTrackedLocations() {

        //
        // Delete all rows and log the count.
        //
        int rowsDeleted = database.delete(tableLocation, null, null);
        Log.d(TAG, "Deleted all tracked locations. Tracked locations deleted: " + rowsDeleted);
    }

    //
    // Private methods.
    //

    private JSONObject cursorToJSONObject(Cursor cursor) {
        // Rows whose text does not parse as a JSON object come back as null, so callers may
        // receive null entries.
        JSONObject trackedLocation = null;

        try {
            trackedLocation = new JSONObject(cursor.getString(2));
        } catch (JSONException e) {
            Log.w(TAG, "Could not convert cursor to json.");
            e.printStackTrace();
        }

        return trackedLocation;
    }

    /**
     * Counts every row across all batches with count(*), without loading the rows. Returns -1 on
     * failure.
     */
    public int getTrackedLocationsCount() {

        String SELECT_Query = "select count(*) from "+tableLocation;

        Cursor cursor = null;

        try {
            cursor = database.rawQuery(SELECT_Query, null);

            cursor.moveToFirst();
            int count = cursor.getInt(0);

            return count;
        } catch (Exception e) {
            Log.d(TAG, "Could not get tracked locations count.");
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return -1;
    }

    /**
     * The default hook binds this class to the tracked locations table. Overrides must set all
     * four fields, since the constructor reads them right after.
     */
    protected void initProperties() {
        tableLocation = TrackedLocationsDBHelper.TABLE_TRACKED_LOCATIONS;
        columnBatchId = TrackedLocationsDBHelper.COLUMN_BATCH_ID;
        columnTrackedLocationId = TrackedLocationsDBHelper.COLUMN_TRACKED_LOCATION_ID;
        columnTrackedLocationJson = TrackedLocationsDBHelper.COLUMN_TRACKED_LOCATION_JSON;
    }

}
