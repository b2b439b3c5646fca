package com.evbevia.reactor.clientloglib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Handles creation and upgrade of database.
 * </p>
 * Main table is the TABLE_CLIENT_LOGS.
 * </p>
 * Has also one index:
 *  -TIMESTAMP_INDEX: on client log timestamp_index.
 */
public class ClientLogDBHelper extends SQLiteOpenHelper {

    // database version
    private static final int DATABASE_VERSION = 3;

    /**
     * Bumping DATABASE_VERSION triggers onUpgrade, which drops every stored log.
     */
    private static final String TAG = "ClientLogDBHelper";

    // db name
    private static final String DATABASE_NAME = "clientlogs.db";

    // db tables
    public static final String TABLE_CLIENT_LOGS = "client_logs";

    // db columns, attributes for logs table
    public static final String COLUMN_LOG_ID = "_id";
    public static final String COLUMN_LOG_MESSAGE = "log_message";
    public static final String COLUMN_LOG_TAG = "log_tag";
    public static final String COLUMN_LOG_LEVEL = "log_level";
    public static final String COLUMN_LOG_TIMESTAMP = "log_timestamp";

    // db creation statement for the logs table
    private static final String DATABASE_CREATE = "create table " +
            TABLE_CLIENT_LOGS + "(" + COLUMN_LOG_ID + " text primary key, " +
            COLUMN_LOG_LEVEL + " int not null, " +
            COLUMN_LOG_TAG + " text not null, " +
            COLUMN_LOG_MESSAGE + " text not null" +
            ", " + COLUMN_LOG_TIMESTAMP + " bigint not null" + ");";

    // index for timestamps
    private static final String TIMESTAMP_INDEX = "create index if not exists timestamp_index on " + TABLE_CLIENT_LOGS + " (" + COLUMN_LOG_TIMESTAMP + ");";

    public ClientLogDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates tables and indexes
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        // The index on log_timestamp supports the range delete in deleteExpiredLogs.
        database.execSQL(TIMESTAMP_INDEX);
    }

    /**
     * Upgrades by dropping the logs table and recreating it; old data is lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG,
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data.");
        // No migration is done, so any version change discards unsent logs.
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_CLIENT_LOGS);
        onCreate(db);
    }
}
