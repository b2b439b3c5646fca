/*
 * Tracks the device's position while geo-fences exist and fine-location permission is granted, and
 * decides when each fence is entered, triggered or left. The location listener keeps the best fix
 * in currentBestLocation, guarded by OBJECT_LOCK. A Timer task runs the fence check every five
 * seconds, and that check also returns the distance to the closest fence. The distance picks a
 * location request interval, and a new interval is handed to a main-looper Handler that
 * re-registers the listener. startTracking must run before the timer and the listener do anything,
 * and stopTracking undoes both and saves the tracked-location and trigger-event stores.
 */
package com.evbevia.reactor.locationservicelib;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.location.LocationCompat;
import androidx.core.location.LocationListenerCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.location.LocationRequestCompat;

import com.evbevia.reactor.clientloglib.ClientLog;
import com.dorvovik.Re4ctorApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoFenceManager {

    private static final String TAG = "GeoFenceManager";

    private static final long SECOND = 1000;
    private static final long MINUTE = 60000;
    /**
     * Shared by the listener, which runs on the main looper, and by the timer thread. It guards
     * currentBestLocation and the fence scan.
     */
    private static final Object OBJECT_LOCK = new Object();

    private static final String FUSED_PROVIDER = LocationManager.FUSED_PROVIDER;
    private final String usingProvider = FUSED_PROVIDER;
    private boolean isAppActive = false;

    private LocationManager locationManager;
    private Timer geofenceTimer;
    private Location currentBestLocation;
    /**
     * Current request interval in milliseconds. It is compared with wall-clock time since
     * requestIntervalSetTime to decide when to re-evaluate it.
     */
    private long currentRequestInterval;
    private long requestIntervalSetTime;
    private boolean isTracking;

    private final Handler locationRequestHandler;
    private final Handler startTrackingHandler;
    private final Context applicationContext;
    private final TimerManager timerManager;
    /**
     * Distance ranges loaded by updateLocationRequestIntervals. They are consulted after
     * activity-based tracking periods and before the hard-coded distance table.
     */
    private List<LocationRequestInterval> intervals;
    private GeoFenceTimerTask checkGeoFencesTask = null;

    /**
     * Updates arrive on the main looper, which requestLocationUpdates passes in. A fix replaces
     * the best location and is recorded as a tracked location only when isBetterLocation accepts
     * it.
     */
    private final LocationListenerCompat locationListener = new LocationListenerCompat() {

        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "New " + location.getProvider() + " update. Latitude: " + location.getLatitude() + " Longitude: " + location.getLongitude());

            if (isBetterLocation(location)) {
                synchronized (OBJECT_LOCK) {
                    currentBestLocation = location;
                }
                addTrackedLocation(location);
            }
        }
    };

    /**
     * Does nothing without a LocationManager or fine-location permission, so callers get no error
     * when registration is skipped. A minDistance of 0 means updates are throttled by time only.
     */
    private void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListenerCompat locationListener) {
        if (locationManager != null && LocationServiceLibPlugin.hasFineLocationPermission()) {
            int priority = LocationRequestCompat.QUALITY_HIGH_ACCURACY;
            LocationRequestCompat request = new LocationRequestCompat.Builder(minTime)
                    .setMinUpdateDistanceMeters(minDistance)
                    .setQuality(priority)
                    .build();
            LocationManagerCompat.requestLocationUpdates(locationManager, provider, request, locationListener, Looper.getMainLooper());
        }
    }

    /**
     * Returns null both when no fix is cached and when the manager or permission is missing.
     * setInitialLocation treats both cases as "no initial location".
     */
    private Location getLastKnownLocation(String provider) {
        if (locationManager != null && LocationServiceLibPlugin.hasFineLocationPermission()) {
            return locationManager.getLastKnownLocation(provider);
        }
        return null;
    }


    /**
     * Runs on the first getInstance call and reads Re4ctorApplication.currentApp, so that must
     * already be set by then.
     */
    private GeoFenceManager() {
        // Applies an interval change on the main looper. It removes the listener first so that
        // only one registration exists, then registers again with the interval taken from the
        // message bundle.
        locationRequestHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    long requestInterval = msg.getData().getLong("request_interval");
                    locationManager.removeUpdates(locationListener);
                    requestLocationUpdates(usingProvider, requestInterval, 0, locationListener);
                }
                catch (Exception e) {
                    Log.d(TAG, "Could not request location updates.");
                }
            }
        };
        // Lets startTrackingInHandler run startTracking on the main thread, whatever thread it was
        // called from.
        startTrackingHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                startTracking();
            }
        };

        applicationContext = Re4ctorApplication.currentApp.getApplicationContext();
        timerManager = TimerManager.getInstance();
        intervals = new ArrayList<>();
    }

    /**
     * Repeated calls with the same value return at once, so the timer manager is told only about
     * real changes. On becoming active, visited surveys are promoted to visited-confirmed, which
     * makes checkGeoFences skip them.
     */
    public void setAppActiveFlag(boolean appActive) {
        if (appActive == isAppActive)
            return;

        isAppActive = appActive;
        timerManager.setAppActiveFlag(appActive);

        if (isAppActive) {
            checkGeoFencesOnAppOpen();
        }
    }

    public static GeoFenceManager getInstance() {
        return GeoFenceManagerHolder.INSTANCE;
    }

    public void startTrackingInHandler() {
        final Message msg = startTrackingHandler.obtainMessage();
        startTrackingHandler.sendMessage(msg);
    }

    public boolean startTracking() {
        // Both conditions are needed. Without valid fences there is nothing to check, and without
        // permission the registration and last-known lookup would be skipped anyway.
        if (LocationStore.getInstance().hasValidFences() && LocationServiceLibPlugin.hasFineLocationPermission()) {
            if (locationManager == null) {
                locationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
            }

            // Seeds currentBestLocation from the last cached fix before the interval is chosen.
            // Without it, checkGeoFences would return NaN and the interval would fall back to one
            // minute.
            setInitialLocation();
            setBestInitialTrackingInterval();

            requestLocationUpdates(usingProvider, currentRequestInterval, 0, locationListener);

            startGeoFenceTask();

            isTracking = true;
            return true;
        } else {
            Log.d(TAG, "GPS is not accepted, tracking not started or there are no geo-fences to track.");
        }

        return false;
    }

    /**
     * The cancelled task is purged from the timer, but the Timer itself is kept for reuse by
     * getTimer on the next start. The stores are saved last so that they include fixes recorded up
     * to this point.
     */
    public void stopTracking() {
        removeUpdates();

        if (checkGeoFencesTask != null)
            checkGeoFencesTask.cancel();
        if (geofenceTimer != null)
            geofenceTimer.purge();
        isTracking = false;
        timerManager.stopTimers();
        TrackedLocationsStore.getInstance().saveLocationList();
        TriggerEventsStore.getInstance().saveLocationList();
    }

    private boolean setInitialLocation() {
        Location location = getLastKnownLocation(usingProvider);
        if (location == null) {
            Log.d(TAG, "No last known location found with provider: " + usingProvider);
            return false;
        } else if (isBetterLocation(location)) {
            synchronized (OBJECT_LOCK) {
                currentBestLocation = location;
            }
            addTrackedLocation(location);
        }
        return true;
    }

    private void setBestInitialTrackingInterval() {
        // set the best interval in the shortest timespan
        float closest_distance = checkGeoFences();
        long initial_interval;
        // NaN means no usable fix, or no unvisited fence nearby. One minute is then the starting
        // interval.
        if (Float.isNaN(closest_distance)) {
            initial_interval = 1 * MINUTE;
        } else {
            initial_interval = getLocationRequestInterval(closest_distance);
        }

        Log.d(TAG, "setBestInitialTrackingInterval: Setting request interval to: " + initial_interval);

        ClientLog.debug(TAG, "setBestInitialTrackingInterval : request interval: " + initial_interval);
        requestIntervalSetTime = System.currentTimeMillis();

        currentRequestInterval = initial_interval;
    }

    // re-evaluates the request interval once the current interval has elapsed
    private void revalidateRequestInterval(float closest_distance) {
        // Wall-clock based. With a 20 s interval and the task running every 5 s, the first
        // re-evaluation happens on the first run more than 20 s after the interval was set, which
        // is about 25 s.
        long timeSinceRequestIntervalSet = System.currentTimeMillis() - requestIntervalSetTime;
        Log.d(TAG, "Time since the last request interval was set: " + (timeSinceRequestIntervalSet / 1000) + " seconds.");
        Log.d(TAG, "Current request interval: " + (currentRequestInterval / 1000) + " seconds.");
        if (timeSinceRequestIntervalSet > currentRequestInterval) {
            long newTrackingInterval = getLocationRequestInterval(closest_distance);
            Log.d(TAG, "Changing request interval to: " + newTrackingInterval);
            // The timestamp is reset even when the interval stays the same, so the next
            // re-evaluation waits a full interval again.
            requestIntervalSetTime = System.currentTimeMillis();

            // Only a changed interval is posted to the main-looper handler, which avoids
            // re-registering the listener for nothing.
            if (currentRequestInterval != newTrackingInterval) {
                currentRequestInterval = newTrackingInterval;
                final Message msg = locationRequestHandler.obtainMessage();
                Bundle b = new Bundle();
                b.putLong("request_interval", newTrackingInterval);
                msg.setData(b);
                locationRequestHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Picks the fix to keep, by age first and then by accuracy. A null current best always loses,
     * so the first fix is always accepted.
     */
    private boolean isBetterLocation(Location location) {
        if (currentBestLocation == null)
            return true;

        Log.d(TAG, "Current best location is from: " + new Date(currentBestLocation.getTime()));

        long TWO_MINUTES = MINUTE * 2;

        // check if the new location is newer in time
        long timeDelta = LocationCompat.getElapsedRealtimeMillis(location) - LocationCompat.getElapsedRealtimeMillis(currentBestLocation);
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // if it's been more than two minutes since the current location, use the new location
        if (isSignificantlyNewer) {
            return true;
        }
        // if the new location is more than two minutes older, it must be worse
        if (isSignificantlyOlder) {
            return false;
        }

        // check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
    }

    /**
     * Null-safe equality: two null providers count as the same, and a null provider never equals a
     * non-null one.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Holds OBJECT_LOCK so that the visited-confirmed flags cannot change in the middle of a fence
     * scan on the timer thread.
     */
    private void checkGeoFencesOnAppOpen() {
        LocationStore locationStore = LocationStore.getInstance();
        synchronized (OBJECT_LOCK) {
            for (String survey_id : locationStore.getSurveyIds()) {
                if (locationStore.isVisited(survey_id)) {
                    locationStore.setVisitedConfirmed(survey_id, true);
                }
            }
        }
    }

    // returns the closest distance to a geo-fence or NaN if there is no usable location
    //   or no fences were found
    private float checkGeoFences() {
        synchronized (OBJECT_LOCK) {
            float[] results = new float[1];

            if (currentBestLocation == null)
                return Float.NaN;

            // A fix with more than 1000 m of accuracy radius is treated as no location, so fences
            // are neither entered nor left on it.
            if (currentBestLocation.getAccuracy() > 1000)
                return Float.NaN;

            LocationStore locationStore = LocationStore.getInstance();
            float closest_distance = Float.MAX_VALUE;

            String[] surveys = locationStore.getSurveyIds();
            for (String survey_id : surveys) {
                boolean isVisited = locationStore.isVisitedConfirmed(survey_id);
                // Confirmed-visited surveys are skipped entirely, so their fences neither change
                // state nor count toward the closest distance.
                if (!isVisited) {
                    List<GeoFence> geoFences = locationStore.getNearbyGeoFences(survey_id, currentBestLocation.getLatitude(), currentBestLocation.getLongitude());
                    for (GeoFence geoFence : geoFences) {
                        // The distance in metres is written into results[0]. The same slot is read
                        // below for the closest-distance comparison.
                        Location.distanceBetween(geoFence.getLatitude(), geoFence.getLongitude(), currentBestLocation.getLatitude(), currentBestLocation.getLongitude(), results);
                        // The comparison is strict, so a distance exactly equal to the radius
                        // counts as outside. Fences with id -1 take neither the inside nor the
                        // outside branch, but their distance still feeds the closest distance.
                        if (results[0] < geoFence.getRadius() && geoFence.getGeoFenceId() != -1) {  // entering to the geofence
                            // The entered flag is set both on the in-memory fence and in the
                            // store, so it survives a reload. Repeated scans inside the fence do
                            // not log or store it again.
                            if (!geoFence.isEntered()) {
                                locationStore.storeEntered(geoFence.getSurveyId(), geoFence.getGeoFenceId(), true);
                                geoFence.setEntered(true);
                                ClientLog.info(TAG, "checkGeoFences setEntered : entered: true survey_id: " + geoFence.getSurveyId() + " geo-fence id: " + geoFence.getGeoFenceId());
                            }

                            // The timer manager decides whether being inside is enough to trigger.
                            // Until it agrees, the fence is only marked entered.
                            if (timerManager.whenInsideGeoFence(geoFence, currentBestLocation)) {
                                // The diary-triggered flag allows at most one survey trigger per
                                // stay inside a fence. It is cleared again only when the fence is
                                // left.
                                if (!geoFence.isDiaryTriggered()) {
                                    geoFence.setTriggered(true);
                                    geoFence.setTriggerLocation(currentBestLocation.toString());
                                    geoFence.setTriggerLatitude(currentBestLocation.getLatitude());
                                    geoFence.setTriggerLongitude(currentBestLocation.getLongitude());
                                    geoFence.setTriggerAccuracy(currentBestLocation.getAccuracy());
                                    geoFence.setTriggerTime(currentBestLocation.getTime());
                                    locationStore.storeTriggered(geoFence.getSurveyId(), geoFence.getGeoFenceId(), true);
                                    locationStore.storeTriggerLocation(geoFence.getSurveyId(), geoFence.getGeoFenceId(), currentBestLocation);
                                    geoFence.setDiaryTriggered(true);
                                    locationStore.storeDiaryTriggered(geoFence.getSurveyId(), geoFence.getGeoFenceId(), true);
                                    if (!isVisited) {
                                        ClientLog.debug(TAG, "whenInsideGeoFence == true. " + geoFence);
                                        locationStore.storeTriggerInformation(geoFence, currentBestLocation);
                                        LocationServiceLibPlugin.triggerSurvey(geoFence, isAppActive);
                                        Log.d(TAG, "Reached a geo-fence. Latitude: " + geoFence.getLatitude() + " Longitude: " + geoFence.getLongitude() + " Radius: " + geoFence.getRadius() + " Survey id: " + geoFence.getSurveyId());
                                        // Skips the closest-distance update, so a fence that has
                                        // just triggered does not keep the request interval short.
                                        continue;
                                    }
                                } else {
                                    // if diary was already triggered nothing is needed
                                    continue;
                                }
                            }
                        } else if (geoFence.getGeoFenceId() != -1) {
                            // not inside geofence
                            if (geoFence.isEntered()) {
                                // The timer manager is told about the exit before the entered flag
                                // is cleared, and only for fences previously marked entered.
                                timerManager.onExitGeoFence(geoFence, currentBestLocation, isAppActive);
                                geoFence.setEntered(false);
                                ClientLog.info(TAG, "checkGeoFences setEntered : entered: false survey_id: " + geoFence.getSurveyId() + " geo-fence id: " + geoFence.getGeoFenceId());
                                locationStore.storeEntered(geoFence.getSurveyId(), geoFence.getGeoFenceId(), false);
                            }
                            // Clearing this flag on exit is what lets a later re-entry trigger the
                            // survey again.
                            if (geoFence.isDiaryTriggered()) {
                                geoFence.setDiaryTriggered(false);
                                locationStore.storeDiaryTriggered(geoFence.getSurveyId(), geoFence.getGeoFenceId(), false);
                            }
                        }
                        if (results[0] < closest_distance)
                            closest_distance = results[0];
                    }
                }
            }

            Log.d(TAG, "Distance to closest geo-fence: " + closest_distance);

            // If the value is still MAX_VALUE, no fence contributed a distance, which callers read
            // as NaN just like "no location".
            if (closest_distance == Float.MAX_VALUE) {
                return Float.NaN;
            } else {
                return closest_distance;
            }
        }
    }

    private void startGeoFenceTask() {
        checkGeoFencesTask = new GeoFenceTimerTask();
        // The first check runs after 1 s, then every 5 s, on the Timer's own thread rather than
        // the main thread.
        getTimer().schedule(checkGeoFencesTask, 1000, 5000);
    }

    private class GeoFenceTimerTask extends TimerTask {

        @Override
        public void run() {
            Log.d(TAG, "Checking geofences....");
            // The task ends tracking itself when fences disappear or permission is revoked, so
            // tracking does not continue without them.
            if (!LocationStore.getInstance().hasValidFences() || !LocationServiceLibPlugin.hasFineLocationPermission()) {
                stopTracking();
                return;
            }
            long startTime = System.currentTimeMillis();
            float closest_distance = checkGeoFences();
            long endTime = System.currentTimeMillis();
            Log.d(TAG, (endTime - startTime) + " milliseconds, closest_distance " + closest_distance);
            revalidateRequestInterval(closest_distance);
        }
    }

    // picks the location request interval for the distance to the closest geo-fence
    private long getLocationRequestInterval(float distance) {

        // activity based tracking periods
        List<TrackingPeriod> trackingPeriods = TrackedLocationsStore.getInstance().getTrackingPeriods(false);
        if (trackingPeriods.size() > 0) {
            // Uses TrackingPeriod's natural ordering. An interval of 0 or Long.MAX_VALUE is
            // ignored and falls through to the distance rules.
            TrackingPeriod trackingPeriod = Collections.min(trackingPeriods);
            if (trackingPeriod.getInterval() != 0 && trackingPeriod.getInterval() != Long.MAX_VALUE)  {
                return trackingPeriod.getInterval();
            }
        }

        // predefined from diary settings
        if (intervals.size() > 0) {
            for (LocationRequestInterval interval : intervals) {
                // Ranges are half-open, [start, end), and the first match in list order wins. A
                // distance of NaN matches none of them.
                if (distance >= interval.getIntervalStart() && distance < interval.getIntervalEnd()) {
                    return interval.getRequestInterval();
                }
            }
        }


        // hardcoded location request intervals
        if (distance < 50) {
            return 5 * SECOND;
        } else if (distance >= 50 && distance < 100) {
            return 10 * SECOND;
        } else if (distance >= 100 && distance < 1000) {
            return 20 * SECOND;
        } else if (distance >= 1000 && distance < 2000) {
            return 30 * SECOND;
        } else if (distance >= 2000 && distance < 5000) {
            return 1 * MINUTE;
        } else if (distance >= 5000 && distance < 10000) {
            return 2 * MINUTE;
        } else if (distance >= 10000 && distance < 20000) {
            return 10 * MINUTE;
        } else if (distance >= 20000) {
            return 30 * MINUTE;
        }
        if(Float.isNaN(distance)) {
            return 1 * MINUTE;
        } else
            return 10 * MINUTE;
    }

    /**
     * Trigger tasks are rechecked even while not tracking. The interval is re-evaluated only when
     * tracking is active.
     */
    public void fencesUpdated() {
        timerManager.checkTriggerTasks();
        if (isTracking) {
            revalidateOnGeofenceUpdate();
        }
    }

    // applies a shorter request interval right away when the updated geo-fences require one
    private void revalidateOnGeofenceUpdate() {
        float closest_distance = checkGeoFences();
        long newTrackingInterval = getLocationRequestInterval(closest_distance);

        // The interval can only get shorter here, so a fence added nearby takes effect at once.
        // Lengthening is left to revalidateRequestInterval once the current interval has elapsed.
        if (newTrackingInterval < currentRequestInterval) {
            Log.d(TAG, "Changing request interval to: " + newTrackingInterval);
            requestIntervalSetTime = System.currentTimeMillis();
            currentRequestInterval = newTrackingInterval;

            final Message msg = locationRequestHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putLong("request_interval", newTrackingInterval);
            msg.setData(b);
            locationRequestHandler.sendMessage(msg);
        }
    }

    private void removeUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Created lazily and kept after stopTracking, so a restart schedules on the same Timer.
     */
    private Timer getTimer() {
        if (geofenceTimer == null)
            geofenceTimer  = new Timer();

        return geofenceTimer;
    }

    /**
     * Replaces the list reference as a whole. getLocationRequestInterval reads whichever list is
     * current on its next call.
     */
    public void updateLocationRequestIntervals() {
        List<LocationRequestInterval> updatedIntervals = LocationRequestIntervalStore.getInstance().getLocationRequestIntervals();
        intervals = updatedIntervals;
    }

    /**
     * Records each accepted fix as JSON in TrackedLocationsStore. If the JSON cannot be built, the
     * fix is logged and dropped.
     */
    private void addTrackedLocation(Location location) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("location-latitude", location.getLatitude());
            jsonObject.put("location-longitude", location.getLongitude());
            jsonObject.put("location-accuracy", location.getAccuracy());
            jsonObject.put("location-speed", location.getSpeed());
            jsonObject.put("location-time", location.getTime());
            jsonObject.put("location-provider", location.getProvider());

            TrackedLocationsStore.getInstance().addTrackedLocation(jsonObject);
        } catch (JSONException e) {
            Log.d(TAG, "Could not create location json.");
            e.printStackTrace();
        }
    }

    /**
     * Public entry that stores a trigger event with survey metadata and the location fields. It
     * uses the same location keys as addTrackedLocation.
     */
    public void addTriggerEvent(Location location, String alias, String name, String notification, String survey_id) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("alias", alias);
            jsonObject.put("name", name);
            jsonObject.put("notification", notification);
            jsonObject.put("survey_id", survey_id);
            jsonObject.put("location-latitude", location.getLatitude());
            jsonObject.put("location-longitude", location.getLongitude());
            jsonObject.put("location-accuracy", location.getAccuracy());
            jsonObject.put("location-speed", location.getSpeed());
            jsonObject.put("location-time", location.getTime());
            jsonObject.put("location-provider", location.getProvider());

            TriggerEventsStore.getInstance().addTriggerEvent(jsonObject);
        } catch (JSONException e) {
            Log.d(TAG, "Could not create location json.");
            e.printStackTrace();
        }
    }

    /**
     * Returns the field without taking OBJECT_LOCK. It is null until a first fix has been
     * accepted.
     */
    public Location getCurrentBestLocation() {
        return currentBestLocation;
    }

    public boolean isTracking() {
        return isTracking;
    }

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * ensures the constructor runs only once.
     */
    private static class GeoFenceManagerHolder {
        public static final GeoFenceManager INSTANCE = new GeoFenceManager();
    }
}
