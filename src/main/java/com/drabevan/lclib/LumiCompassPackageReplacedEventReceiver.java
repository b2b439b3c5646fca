/*
 * Re-registers the periodic background job when the app is updated: on MY_PACKAGE_REPLACED it
 * enqueues LumiCompassWorker to run every 15 minutes under the unique name lumicompass-worker.
 */
package com.drabevan.lclib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class LumiCompassPackageReplacedEventReceiver extends BroadcastReceiver {

    private static final String TAG = "LCPackageReplaced";

    @Override
    public void onReceive(Context context, Intent incomingIntent) {

        final String action = incomingIntent.getAction();

        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // We're a MY_PACKAGE_REPLACED event.
            PeriodicWorkRequest backgroundWorker =
                    new PeriodicWorkRequest.Builder(LumiCompassWorker.class, 15, TimeUnit.MINUTES)
                            .build();
            WorkManager workManager = WorkManager.getInstance(context);
            // KEEP leaves an already scheduled job of this name untouched, so repeated updates do
            // not reset its timing; 15 minutes is WorkManager's shortest allowed period.
            workManager.enqueueUniquePeriodicWork("lumicompass-worker", ExistingPeriodicWorkPolicy.KEEP, backgroundWorker);
        }

    }
}
