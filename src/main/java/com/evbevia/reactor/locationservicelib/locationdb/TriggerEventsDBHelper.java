/*
 * Defines a second SQLite database file with one table of the same shape: autoincrement id,
 * integer batch id and not-null JSON text. The table is created on the first open, and any version
 * change drops and recreates it, discarding stored rows. The constants reuse the tracked-location
 * names with different values, so a data source can switch databases by reading from this class.
 */
package com.evbevia.reactor.locationservicelib.locationdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TriggerEventsDBHelper  extends SQLiteOpenHelper {
    private static final String TAG = "TriggerEventsDBHelper";

    private static final String DATABASE_NAME = "trigger_events.db";
    private static final int DATABASE_VERSION = 1;


    public static final String TABLE_TRACKED_LOCATIONS = "trigger_events_locations";
    public static final String COLUMN_TRACKED_LOCATION_ID = "_id";
    public static final String COLUMN_BATCH_ID = "batch_id";
    public static final String COLUMN_TRACKED_LOCATION_JSON = "trigger_events_location_json";

    /**
     * Both not-null constraints mean an insert without a batch id or without event text fails.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_TRACKED_LOCATIONS + "(" + COLUMN_TRACKED_LOCATION_ID
            + " integer primary key autoincrement, " + COLUMN_BATCH_ID + " integer not null, " + COLUMN_TRACKED_LOCATION_JSON + " text not null" +
            ");";

    public TriggerEventsDBHelper(Context context) {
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
