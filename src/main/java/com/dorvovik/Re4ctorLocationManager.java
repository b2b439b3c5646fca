/*
 * Tracks the device location through the fused provider, keeps the best fix seen so far, saves it
 * as a "gpslocation" form, and completes script-issued location requests. getGPSLocation queues a
 * request that has an optional timeout. requestUpdates checks permissions, may seed the state with
 * a recent last-known fix, and registers the listener. Each fix then flows through hasNewLocation,
 * which calls isLocationBetterThan, then storeLocation, then checkLocationRequests. A request ends
 * either on its success target when a fix is accurate enough or on its fail target when its timer
 * fires. The permission result starts updates again or stops them.
 */
package com.dorvovik;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationCompat;
import androidx.core.location.LocationListenerCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.location.LocationRequestCompat;

import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

public class Re4ctorLocationManager {
  private static final String TAG = "Re4ctorLocationManager";

  /**
   * Only this provider is used; on a device without it, no updates are registered and
   * getLastKnownLocation returns null.
   */
  private static final String FUSED_PROVIDER = LocationManager.FUSED_PROVIDER;
  /**
   * 60000 ms; also the base for the 2-minute and 15-minute windows below.
   */
  private static final long MINUTE = 1000 * 60;
  private static final long UPDATE_INTERVAL = MINUTE;
  /**
   * Matched in onRequestPermissionsResult to tell this request apart from other permission
   * requests.
   */
  private static final int PERMISSION_LOCATION_REQUEST_CODE = 789;

  private final ReactorController reactorController;
  private final LocationManager locationManager;
  private final ReactorLocationListener reactorLocationListener;

  /**
   * Wrapped in synchronizedList because requests are removed both from timer-thread timeouts and
   * from main-looper location callbacks.
   */
  private final List<ReactorLocationRequest> reactorLocationRequests;
  
  /**
   * Best fix accepted so far; null means the next fix is accepted unconditionally.
   */
  private Location previousLocation;
  /**
   * True when the best fix came from the last-known cache; such a fix is stored but never
   * completes a request.
   */
  private boolean previousLocationFromCache;

  public Re4ctorLocationManager(ReactorController reactorController) {
    this.reactorController = reactorController;
    locationManager = (LocationManager) Re4ctorApplication.currentApp
      .getSystemService(Context.LOCATION_SERVICE);
    reactorLocationListener = new ReactorLocationListener();
    reactorLocationRequests = Collections.synchronizedList(new ArrayList<ReactorLocationRequest>());
  }

  /**
   * Either fine or coarse permission is enough; it returns false when there is no application or
   * context.
   */
  public static boolean hasLocationPermissions() {
    if (Re4ctorApplication.currentApp == null) {
      return false;
    }

    final Context applicationContext = Re4ctorApplication.currentApp.getApplicationContext();
    if (applicationContext == null) {
      return false;
    }

    final int finePermissionState =
      ContextCompat.checkSelfPermission(applicationContext, permission.ACCESS_FINE_LOCATION);
    final int coarsePermissionState =
      ContextCompat.checkSelfPermission(applicationContext, permission.ACCESS_COARSE_LOCATION);

    return ((finePermissionState == PackageManager.PERMISSION_GRANTED)
      || (coarsePermissionState == PackageManager.PERMISSION_GRANTED));
  }

  /**
   * The answer arrives later through onRequestPermissionsResult; nothing waits for it here.
   */
  private void requestLocationPermissions() {
    final String[] permissions = {permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION};

    ActivityCompat.requestPermissions(reactorController.rootActivity, permissions,
      PERMISSION_LOCATION_REQUEST_CODE);
  }

  /**
   * Expects exactly two results, matching the two permissions requested; if either is granted,
   * updates restart. Otherwise removeUpdates clears the queue, but it does not cancel the request
   * timers, so each queued request still reaches its fail target when its timeout fires.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == PERMISSION_LOCATION_REQUEST_CODE) {
      if ((grantResults.length == 2)
          && ((grantResults[0] == PackageManager.PERMISSION_GRANTED) 
          || (grantResults[1] == PackageManager.PERMISSION_GRANTED))) {

        requestUpdates();
      } else {
        removeUpdates();
      }
    }
  }

  /**
   * Parameter 0 is the timeout in seconds, with -1 as the fallback. Parameters 1 and 2 are the
   * fail and success targets. Parameter 4 is the accuracy limit, with Integer.MAX_VALUE meaning
   * any fix will do. The check right after queueing lets a request finish at once if a fresh,
   * non-cached fix is already held.
   */
  public void getGPSLocation(String parameters, ReactorSection section, boolean offline) {
    final int timeout = Script.getIntParameter(parameters, 0, -1);
    final String failTarget = Script.getParameter(parameters, 1);
    final String successTarget = Script.getParameter(parameters, 2);
    final int minAccuracy = Script.getIntParameter(parameters, 4, Integer.MAX_VALUE);

    reactorLocationRequests
      .add(new ReactorLocationRequest(successTarget, failTarget, section, timeout, offline, minAccuracy));
    
    checkLocationRequests();    
  }
  
  /**
   * Removes every saved form whose answerId is "gpslocation", so that after storeLocation only the
   * newest location form remains.
   */
  public static void deleteGPSLocation() {
    File[] files = FormFileStore.listFormFiles();
    if (files == null) { 
      return; 
    }
    for (int i = 0; i < files.length; i++) {
      File file = files[i];
      AnswerPacket pp = FormFileStore.loadForm(file);
      if (pp != null && pp.answerId.equals("gpslocation")) {
        FormFileStore.deleteForm(file);
      }
    }
  }

  /**
   * If permissions are missing, it only requests them; the permission callback calls this method
   * again when access is granted.
   */
  public void requestUpdates() {
    if (!hasLocationPermissions()) {
      requestLocationPermissions();
      return;
    }

    final Location location = getLastKnownLocation();   
    if (location != null) {
      // Uses elapsedRealtime on both sides so that wall-clock changes do not affect the age check.
      // For example, a 10-minute-old fix gives a delta of 600000, which is within the 900000
      // limit, so it is used and marked as cached.
      final long nowMillis = SystemClock.elapsedRealtime();
      final long locationMillis = LocationCompat.getElapsedRealtimeMillis(location);
      final long delta = nowMillis - locationMillis;
      if (delta <= MINUTE * 15) {
        hasNewLocation(location, true);
      }
    }

    if (LocationManagerCompat.hasProvider(locationManager, FUSED_PROVIDER)) {
      // Asks for high-accuracy fixes every minute, delivered on the main looper to
      // reactorLocationListener.
      final LocationRequestCompat locationRequestCompat = new LocationRequestCompat.Builder(UPDATE_INTERVAL)
          .setQuality(LocationRequestCompat.QUALITY_HIGH_ACCURACY)
          .build();
      
      LocationManagerCompat.requestLocationUpdates(locationManager, FUSED_PROVIDER, 
          locationRequestCompat, reactorLocationListener, Looper.getMainLooper());
    }
  }


  /**
   * Has a side effect: when permission is missing it starts a permission request before returning
   * null.
   */
  public synchronized Location getLastKnownLocation() {
    if (!hasLocationPermissions()) {
      requestLocationPermissions();
      return null;
    }
    
    if (LocationManagerCompat.hasProvider(locationManager, FUSED_PROVIDER)) {
      return locationManager.getLastKnownLocation(FUSED_PROVIDER);
    }
    
    return null;
  }

  /**
   * Also resets the best fix, so the first fix after updates restart is always accepted.
   */
  public void removeUpdates() {
    locationManager.removeUpdates(reactorLocationListener);
    reactorLocationRequests.clear();
    previousLocation = null;
  }

  /**
   * Rejects fixes that are worse than the current best one. Otherwise it records the fix, saves it
   * as a form, and then checks requests in that order, so the saved form already exists when the
   * success targets run.
   */
  private void hasNewLocation(Location location, boolean cached) {
    if (!isLocationBetterThan(previousLocation, location)) {
      return;
    }
    
    previousLocation = location;
    previousLocationFromCache = cached;    
    storeLocation(location);
    
    checkLocationRequests();
  }
  

  /**
   * A request finishes when it has no accuracy limit or when the fix is strictly more accurate
   * than the limit. For example, with a limit of 20, an accuracy of 15 finishes the request but an
   * accuracy of 20 does not. Matches are collected first because finishRequest removes entries
   * from the list being iterated.
   */
  private void checkLocationRequests() {
    if (previousLocation == null)
      return;
    
    if (previousLocationFromCache) {
      return;
    }
    
    List<ReactorLocationRequest> toBeFinished = new ArrayList<>();
    for (ReactorLocationRequest req : reactorLocationRequests) {
      if (req.getMinAccuracy() == Integer.MAX_VALUE
          || previousLocation.getAccuracy() < req.getMinAccuracy()) {
        toBeFinished.add(req);
      }
    }
    
    for (ReactorLocationRequest req : toBeFinished) {
      req.finishRequest();
    }    
  }

    private class ReactorLocationListener implements LocationListenerCompat {
        @Override
        public void onLocationChanged(Location location) {
            hasNewLocation(location, false);
        }
    }

  /**
   * Tells whether location2 should replace location1. A fix that is more than 2 minutes (120000
   * ms) newer wins, and one that is more than 2 minutes older loses. Otherwise accuracy decides: a
   * more accurate fix wins, a newer fix that is not less accurate wins, and a newer fix that is at
   * most 200 less accurate wins only if it comes from the same provider.
   */
  private boolean isLocationBetterThan(Location location1, Location location2) {
    if (location1 == null) {
      return true;
    }

    Log.d(TAG, "Current best location is from: " + new Date(location1.getTime()));
    final long timeDelta =
      LocationCompat.getElapsedRealtimeMillis(location2) - LocationCompat.getElapsedRealtimeMillis(location1);
    final boolean isSignificantlyNewer = timeDelta > MINUTE * 2;
    final boolean isSignificantlyOlder = timeDelta < -MINUTE * 2;
    final boolean isNewer = timeDelta > 0;

    if (isSignificantlyNewer) {
      return true;
    }
    if (isSignificantlyOlder) {
      return false;
    }

    // The cast truncates toward zero, so an accuracy difference of 0.5 counts as equal accuracy
    // rather than less accurate.
    final int accuracyDelta = (int) (location2.getAccuracy() - location1.getAccuracy());
    final boolean isLessAccurate = accuracyDelta > 0;
    final boolean isMoreAccurate = accuracyDelta < 0;
    final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

    final boolean isFromSameProvider = location2.getProvider().equals(location1.getProvider());

    if (isMoreAccurate) {
      return true;
    } else if (isNewer && !isLessAccurate) {
      return true;
    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
      return true;
    }

    return false;
  }

  /**
   * Doubles as its own timeout: the scheduled run() sends it to the fail target, and finishRequest
   * sends it to the success target.
   */
  private class ReactorLocationRequest extends TimerTask {
    private final String failTarget;
    private final String successTarget;
    private final ReactorSection reactorSection;
    private final boolean offline;
    private final int minAccuracy;

    public ReactorLocationRequest(String successTarget, String failTarget, ReactorSection section,
        int time, boolean offline, int minAccuracy) {
      this.successTarget = successTarget;
      this.failTarget = failTarget;
      reactorSection = section;
      this.offline = offline;

      // Multiplies in long so that large second counts cannot overflow int. A negative time means
      // no timer is scheduled, so only a fix can end the request.
      final long timeMillis = time * 1000L;

      if (timeMillis >= 0) {
        reactorController.getTimer().schedule(this, timeMillis);
      }
      this.minAccuracy = minAccuracy;
    }

    public void finishRequest() {
      // Cancelling the timer first keeps the fail target from also firing after success; removing
      // the request keeps it from being finished twice.
      cancel();
      reactorLocationRequests.remove(this);
      reactorSection.invokeTarget(successTarget);
    }

    public void cancelRequest() {
      cancel();
      reactorLocationRequests.remove(this);
      reactorSection.invokeTarget(failTarget);
    }

    /**
     * Runs on the controller's timer thread when the timeout elapses.
     */
    @Override
    public void run() {
      cancelRequest();
    }
    
    public int getMinAccuracy() {
      return minAccuracy;
    }
  }
  
  /**
   * Replaces any earlier location form with one packet whose two parts are the client time and the
   * location text, saved under that same client time.
   */
  private void storeLocation(Location location) {
    deleteGPSLocation();
    
    String sectionId = reactorController.getCurrentSection().getId();
    long clientTime = System.currentTimeMillis();    
    String locationText = textFromLocation(location);
    
    ReactorPacket[] parts = new ReactorPacket[2];
    parts[0] = new AnswerPacket(sectionId, "ClientStartTime", Long.toString(clientTime));
    parts[1] = new AnswerPacket(sectionId, "gpslocationtext", locationText);
        
    AnswerPacket packet = new AnswerPacket(sectionId, "gpslocation", parts);
    FormFileStore.saveForm(packet, clientTime);
  }

  /**
   * Produces Key="value"; pairs run together in a fixed order, for example
   * Latitude="1.5";Longitude="2.5"; followed by the remaining fields.
   */
  private String textFromLocation(Location location) {
    String r = "";

    r = r + "Latitude=\"" + location.getLatitude() + "\";";
    r = r + "Longitude=\"" + location.getLongitude() + "\";";
    r = r + "Altitude=\"" + location.getAltitude() + "\";";
    r = r + "HorizontalAccuracy=\"" + location.getAccuracy() + "\";";
    r = r + "VerticalAccuracy=\"" + Float.floatToIntBits(-1.0F) + "\";";
    r = r + "LocationMethod=\"" + 1 + "\";";
    r = r + "LocationTimestamp=\"" + location.getTime() + "\";";
    r = r + "IsValid=\"true\";";
    r = r + "MotionCourse=\"" + location.getBearing() + "\";";
    r = r + "MotionSpeed=\"" + location.getSpeed() + "\";";

    return r;
  }

}
