/*
 * Runs as a background WorkManager job; each run asks the notification list singleton to recheck
 * its current notifications.
 */
package com.drabevan.lclib;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class LumiCompassWorker extends Worker {

    private final static String TAG="LCWorker";

    public LumiCompassWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    @Override
    public Result doWork() {
        Log.d(TAG, "doWork()");
        LumiCompassLibNotificationList.getInstance().validateCurrentNotifications();
        // Success is reported unconditionally, so WorkManager never retries a run.
        return Result.success();
    }
}
