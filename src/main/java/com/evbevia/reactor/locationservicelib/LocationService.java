package com.evbevia.reactor.locationservicelib;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.evbevia.reactor.clientloglib.ClientLog;

/**
 * Foreground service that keeps geo-fence tracking alive while the app is in the background. The
 * tracking itself is done by the GeoFenceManager singleton.
 */
public class LocationService extends Service {

    private static final String TAG = "LocationService";

    // Must match the channel created in LocationServiceLibPlugin.updateNotificationTexts.
    private static final String CHANNEL_ID = "LocationService";
    // Survey ids and reminder request codes serve as notification ids elsewhere; this one keeps
    // clear of them.
    private static final int NOTIFICATION_ID = Integer.MAX_VALUE;

    private final IBinder binder = new LocationBinder();

    public class LocationBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "LocationService created.");

        LocationStore locationStore = LocationStore.getInstance();
        locationStore.storeOnCreate();

        // Started again (e.g. by the plugin at app start) with a logged-in user: resume tracking.
        if (locationStore.isUserLoggedIn() && locationStore.hasValidFences()) {
            ClientLog.details(TAG, "onCreate: restarting tracking.");
            addGeoFences();
            startTracking();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so the foreground notification goes up at once.
        startForeground(NOTIFICATION_ID, createNotification());
        // Not restarted by the system: a restart from the background may not go foreground on
        // newer Android. The plugin starts the service again when the app starts.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void startTracking() {
        GeoFenceManager.getInstance().startTrackingInHandler();
        // stopTracking stopped the timers; the stored running ones are scheduled again.
        TimerManager.getInstance().checkTriggerTasks();
    }

    public void stopTracking() {
        GeoFenceManager.getInstance().stopTracking();
    }

    public boolean isTracking() {
        return GeoFenceManager.getInstance().isTracking();
    }

    public void setAppActiveFlag(boolean appActive) {
        GeoFenceManager.getInstance().setAppActiveFlag(appActive);
    }

    /**
     * Takes in the current geo-fences, request intervals and stored timers.
     */
    public void addGeoFences() {
        GeoFenceManager geoFenceManager = GeoFenceManager.getInstance();
        geoFenceManager.updateLocationRequestIntervals();
        geoFenceManager.fencesUpdated();
    }

    private Notification createNotification() {
        String title = LocationServiceLibPlugin.getPersistentProperty("geo-android-location-service-notification-title");
        if (title == null)
            title = "Location service";
        String text = LocationServiceLibPlugin.getPersistentProperty("geo-android-location-service-running-description");
        if (text == null)
            text = "Location based activities are active.";

        int notificationIcon = android.R.drawable.ic_menu_info_details;
        String notificationIconResourceId = LocationServiceLibPlugin.getNotificationIcon();
        if (notificationIconResourceId != null) {
            try {
                notificationIcon = Integer.parseInt(notificationIconResourceId);
            } catch (Exception ex) {
                Log.d(TAG, "Could not parse icon resource id " + notificationIconResourceId);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(notificationIcon)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        // Tapping the notification opens the app.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
