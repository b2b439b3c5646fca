/*
 * Wraps the SQLite client_logs table. open must run before any other call, since every query,
 * insert and delete uses the database handle it sets. Inserts are queued to one shared daemon
 * thread and return at once, while reads, counts and deletes run on the caller's thread against
 * the same handle. Reads map each row through cursorToClientLogMessage in the column order of
 * allColumns and stop at 2000 rows. Expired logs are removed by comparing the stored millisecond
 * timestamp with the current time minus whole days.
 */
package com.evbevia.reactor.clientloglib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Manages client log messages stored in the device.
 *
 */
public class ClientLogDataSource {

    /**
     * The handle is null until open sets it from the helper's writable database. It is then used
     * by both the calling thread and the insert executor.
     */
    private SQLiteDatabase database;
    private ClientLogDBHelper dbHelper;
    /**
     * Column order matters, because cursorToClientLogMessage reads indexes 0 to 4 as id, level,
     * tag, message and timestamp.
     */
    private String[] allColumns = {ClientLogDBHelper.COLUMN_LOG_ID,
            ClientLogDBHelper.COLUMN_LOG_LEVEL,
            ClientLogDBHelper.COLUMN_LOG_TAG,
            ClientLogDBHelper.COLUMN_LOG_MESSAGE,
            ClientLogDBHelper.COLUMN_LOG_TIMESTAMP};

    // Thread for executing database transactions.
    private static final ExecutorService executorService;
    static {
        // A single thread runs inserts one at a time in the order they are submitted. It is
        // static, so all instances share it.
        executorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                // A daemon thread does not keep the JVM alive, so queued inserts do not hold the
                // process open at exit.
                t.setDaemon(true);
                return t;
            }
        });
    }

    /**
     * This is 86,400,000 ms (24 h × 60 min × 60 s × 1000 ms), computed in int and well inside its
     * range.
     */
    private static long DAY_IN_MILLIS = 24 * 60 * 60 * 1000;

    private static final String TAG = "ClientLogDataSource";

    public ClientLogDataSource(Context context) {
        dbHelper = new ClientLogDBHelper(context);
    }

    /**
     * getWritableDatabase creates or upgrades the database through ClientLogDBHelper when needed.
     */
    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * This closes the helper's database. The database field still refers to it, so open must be
     * called again before further use.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Returns before the row is written. The ContentValues are built later, on the executor
     * thread, from the message's getters.
     */
    public void insertClientLogMessage(final ClientLogMessage log_message) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put(ClientLogDBHelper.COLUMN_LOG_ID, log_message.getId());
                values.put(ClientLogDBHelper.COLUMN_LOG_LEVEL, log_message.getLogLevel());
                values.put(ClientLogDBHelper.COLUMN_LOG_TAG, log_message.getLogTag());
                values.put(ClientLogDBHelper.COLUMN_LOG_MESSAGE, log_message.getLogMessage());
                values.put(ClientLogDBHelper.COLUMN_LOG_TIMESTAMP, log_message.getLogTimestamp());
                // insertOrThrow reports errors by throwing, and the catch maps that to 0. Only a
                // returned -1 keeps the loop going.
                long insertResult = 0;
                int counter = 0;
                // Retries with a suffixed id while the insert reports failure.
                while (true) {
                    // counter is 1 on the first attempt, so the first retried id ends in _1.
                    counter++;
                    try {
                        insertResult = database.insertOrThrow(ClientLogDBHelper.TABLE_CLIENT_LOGS, null, values);
                    } catch(SQLException e) {
                        Log.d(TAG, "Could not insert client log message. " + log_message.getLogMessage() + ", " + log_message.getId());
                        e.printStackTrace();
                        insertResult = 0;
                    }
                    // Any result other than -1 ends the loop, including the 0 set in the catch. A
                    // thrown insert error is therefore logged once and the loop exits.
                    if (insertResult != -1) {
                        break;
                    }
                    Log.d(TAG, log_message.getId() + "_" + counter);
                    // The suffix is added to the message's own id, not the previous attempt's: id
                    // abc becomes abc_1, then abc_2.
                    values.put(ClientLogDBHelper.COLUMN_LOG_ID, log_message.getId() + "_" + counter);
                }
            }
        };

        // The returned Future is not kept, so the caller learns nothing about the insert's
        // outcome.
        executorService.submit(task);
    }

    /**
     * Runs synchronously on the caller's thread. The id is a bound argument, and an unknown id
     * deletes nothing.
     */
    public void deleteClientLogMessage(String logId) {
        String whereClause = ClientLogDBHelper.COLUMN_LOG_ID + " = ?";
        database.delete(ClientLogDBHelper.TABLE_CLIENT_LOGS, whereClause, new String[]{logId});
    }

    /**
     * Gets all client log messages. At a maximum of 2000 messages.
     */
    public List<ClientLogMessage> getAllClientLogMessages() {
        long start = System.currentTimeMillis();
        List<ClientLogMessage> clientLogMessages = new ArrayList<ClientLogMessage>();

        Cursor cursor = null;
        try {
            // With no ORDER BY, neither the row order nor which rows fall within the 2000 limit is
            // specified.
            cursor = database.query(ClientLogDBHelper.TABLE_CLIENT_LOGS,
                    allColumns, null, null, null, null, null, "2000");
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop adds
            // nothing and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ClientLogMessage clientLogMessage = cursorToClientLogMessage(cursor);
                clientLogMessages.add(clientLogMessage);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.d(TAG, "Could not get all client log messages.");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        long end = System.currentTimeMillis();
        long time = end - start;
        Log.d(TAG, "Got all client log messages in: " + time + "ms.");
        return clientLogMessages;
    }

    /**
     * Get client log messages according to log level.
     */
    public List<ClientLogMessage> getClientLogMessages(String logLevel) {
        long start = System.currentTimeMillis();
        List<ClientLogMessage> clientLogMessages = new ArrayList<ClientLogMessage>();

        Cursor cursor = null;
        try {
            // The level is bound as an argument and compared with <=. For example, "3" returns the
            // fatal, critical, error and warning rows.
            cursor = database.query(ClientLogDBHelper.TABLE_CLIENT_LOGS,
                    allColumns, ClientLogDBHelper.COLUMN_LOG_LEVEL + " <= ?", new String[]{logLevel}, null, null, null, "2000");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ClientLogMessage clientLogMessage = cursorToClientLogMessage(cursor);
                clientLogMessages.add(clientLogMessage);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.d(TAG, "Could not get client log messages according to log level.");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        long end = System.currentTimeMillis();
        long time = end - start;
        Log.d(TAG, "Got log messages according to log level in: " + time + "ms.");
        return clientLogMessages;
    }

    /**
     * Deletes all client log messages.
     */
    public void deleteAllClientLogMessages() {
        // A null where clause removes every row, and the returned count is only logged.
        int rows = database.delete(ClientLogDBHelper.TABLE_CLIENT_LOGS, null, null);
        Log.d(TAG, "Deleted all client log messages. Log messages deleted: " + rows);
    }

    /**
     * The indexes follow allColumns: 0 id, 1 level, 2 tag, 3 message, 4 timestamp.
     */
    private ClientLogMessage cursorToClientLogMessage(Cursor cursor) {
        ClientLogMessage messageBoard = new ClientLogMessage(cursor.getString(0), cursor.getInt(1),
                cursor.getString(2), cursor.getString(3), cursor.getLong(4));
        return messageBoard;
    }

    /**
     * Get amount of client log messages stored in the device, or -1 on failure.
     */
    public int getClientLogMessagesCount() {
        Cursor cursor = null;
        try {
            // count(*) always yields exactly one row, so getInt(0) reads the total. -1 is returned
            // only when something here throws.
            cursor = database.rawQuery("select count(*) from " + ClientLogDBHelper.TABLE_CLIENT_LOGS, null);
            cursor.moveToFirst();
            int logMessagesCount = cursor.getInt(0);
            return logMessagesCount;
        } catch (Exception e) {
            Log.d(TAG, "Could not get client log messages count.");
            e.printStackTrace();
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes client logs that have older timestamp than daysToKeep parameter.
     */
    public void deleteExpiredLogs(long daysToKeep) {
        Log.d(TAG, "Deleting logs that have been stored longer than " + daysToKeep + " days.");
        // For example, daysToKeep 7 gives 604,800,000 ms. A negative value puts the cutoff in the
        // future, so more rows match.
        long expiredMillis = daysToKeep * DAY_IN_MILLIS;
        long deleteBefore = System.currentTimeMillis() - expiredMillis;
        Date d = new Date(deleteBefore);
        Log.d(TAG, "Deleting logs stored before: " + d.toString());
        // The cutoff is concatenated into the where clause as a long. Rows with a timestamp
        // exactly at the cutoff are deleted too.
        int rows = database.delete(ClientLogDBHelper.TABLE_CLIENT_LOGS,
                ClientLogDBHelper.COLUMN_LOG_TIMESTAMP + " <= " + deleteBefore,
                null);
        Log.d(TAG, "Deleted all expired logs. Log messages deleted: " + rows);
    }
}
