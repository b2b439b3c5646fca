/*
 * Keeps JSON text rows, each tagged with an integer batch id, in one SQLite table in its own
 * database file, and opens that file through Android's SQLiteOpenHelper. The table is created on
 * the first open. Any version change drops and recreates the table, so all stored rows are lost.
 * Callers read the table and column names from the public constants rather than writing them out.
 */
package com.evbevia.reactor.locationservicelib.locationdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TrackedLocationsDBHelper extends SQLiteOpenHelper {

    private static final String TAG = "TrackedLocationsDBHelper";

    private static final String DATABASE_NAME = "locations.db";
    private static final int DATABASE_VERSION = 1;


    public static final String TABLE_TRACKED_LOCATIONS = "tracked_locations";
    public static final String COLUMN_TRACKED_LOCATION_ID = "_id";
    public static final String COLUMN_BATCH_ID = "batch_id";
    public static final String COLUMN_TRACKED_LOCATION_JSON = "tracked_location_json";

    /**
     * The _id column autoincrements, so SQLite does not reuse the ids of deleted rows. Both
     * batch_id and the JSON column are not null, so an insert that leaves either one empty fails.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_TRACKED_LOCATIONS + "(" + COLUMN_TRACKED_LOCATION_ID
            + " integer primary key autoincrement, " + COLUMN_BATCH_ID + " integer not null, " + COLUMN_TRACKED_LOCATION_JSON + " text not null" +
            ");";

    public TrackedLocationsDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data.");

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRACKED_LOCATIONS);
        onCreate(db);
    }

}
