/*
 * Connects geofence-triggered surveys and background location tracking to the host application. It
 * registers as a section and event listener, runs script macros in invokeTarget, and responds to
 * named hooks in handleHook. Downloaded surveys and survey-list updates fill LocationStore and
 * TrackedLocationsStore. Based on whether geo-triggered surveys and valid fences exist, the plugin
 * then starts and binds LocationService, or stops and unbinds it. The service instance arrives
 * asynchronously through serviceConnection and stays null until then, so every call on it is
 * guarded. The static triggerSurvey path posts a notification for a fired fence, records the
 * trigger event and refreshes the survey list, and settings are kept in the location settings
 * file.
 */
package com.evbevia.reactor.locationservicelib;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.drabevan.lclib.LumiCompassLibNotificationList;
import com.evbevia.reactor.clientloglib.ClientLog;
import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorEventListener;
import com.dorvovik.ReactorEventObject;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.StorageManager;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.BinaryPacket;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.plugin.SectionListener;
import com.dorvovik.survey.AnswerList;
import com.dorvovik.survey.CompassSurveyObject;
import com.dorvovik.survey.SurveyExpressionEvaluator;
import com.dorvovik.survey.SurveyInstance;
import com.dorvovik.survey.SurveyListController;
import com.dorvovik.ui.UserInterface;
import com.dorvovik.ui.controller.Re4ctorViewController;
import com.dorvovik.util.HtmlHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Initiates all the needed properties so that geo fences and tracking can happen.
 */
public class LocationServiceLibPlugin extends Re4ctorPlugin implements SectionListener, ReactorEventListener {
    /**
     * Log tag shared by the Log and ClientLog calls in this class.
     */
    private static final String TAG = "LocationServiceLib";

    /**
     * Reported to the client info as Location-Service-Lib-Version by setCustomClientProperties.
     */
    private static final String LOCATION_SERVICE_LIB_VERSION = "1.7.5";

    /**
     * Names read from the survey XML to find the geofence resource. Both the sqlite_id and the id
     * attributes are copied into the stored survey JSON, while hasGeofenceResourcesChanged
     * compares only sqlite_id.
     */
    public static final String GEO_FENCES_XML_ELEMENT_NAME = "geofences";
    public static final String GEO_FENCES_XML_ATTRIBUTE_ID = "id";
    public static final String GEO_FENCES_XML_ATTRIBUTE_SQLITE_ID = "sqlite_id";

    /**
     * Macro names matched by invokeTarget; a script target must match one of these for the plugin
     * to report it as performed.
     */
    public static final String TARGET_MACRO_SET_LOCATION_REQUEST_INTERVAL = "set_location_request_interval";
    public static final String TARGET_MACRO_REMOVE_REQUEST_INTERVALS = "remove_request_intervals";
    public static final String TARGET_MACRO_REMOVE_LOCATION_TRIGGERS = "remove_location_triggers";
    public static final String TARGET_MACRO_LOCATION_START_TRACKING = "location_start_tracking";

    /**
     * Channel id used when creating the channel in initPlugin and updateNotificationTexts and when
     * building trigger notifications, so all three places must keep the same value.
     */
    private static final String CHANNEL_ID = "LocationServiceNotification";

    /**
     * Set by doBindService and cleared by doUnbindService; it guards unbindService so the
     * connection is unbound at most once per bind.
     */
    private boolean isBound;

    /**
     * File name given to every StorageManager created here, so all persistent properties of this
     * class share one settings file.
     */
    public static final String LOCATION_SETTINGS_FILE = "location_settings";

    /**
     * Request code passed to requestPermissions; the onRequestPermissionsResult hook acts only on
     * results carrying this code.
     */
    public static final int PERMISSION_LOCATION_REQUEST_CODE = 987;
    public static final String PROPERTY_LOCATION_ICON_RESOURCE_ID = "location_icon_resource_id";

    /**
     * Service instance delivered by serviceConnection. It is null before the connection arrives
     * and after a disconnect, which is why every use below checks it first.
     */
    private LocationService locationService;
    /**
     * Ids passed to NotificationManager.notify by triggerSurvey, kept statically because
     * triggerSurvey is static; cancelSurveyTriggerNotifications cancels each one. The list lives
     * only in memory.
     */
    private static List<Integer> notificationIds = new ArrayList<>();

    /**
     * Read only by the compassSurveysUpdated hook, which clears it and sends __unload to the
     * current section when it is true.
     */
    private boolean isDownloadingSurveys;

    /**
     * Holds the pending geo-activation question shown by the onViewAppeared hook. It is assigned
     * in initPlugin, so that hook needs initPlugin to have run.
     */
    private GeoSettingsCache geo_settings_cache;

    /**
     * Binary packet type that binaryPacketArrived reacts to; packets of any other type are
     * ignored.
     */
    private static final String BINARY_TYPE_BATCH_ID_EXISTS = "locationservice-batch-id-exists";

    public static final String TARGET_MACRO_ENABLE_LOG_MESSAGING = "locationservice_enable_log_message";

    /**
     * Writes the icon resource id into the settings file at construction. Static code such as
     * triggerSurvey can then read it through getNotificationIcon without holding a plugin
     * reference.
     */
    public LocationServiceLibPlugin(int notificationIconResourceId) {
        isDownloadingSurveys = false;
        geo_settings_cache = null;

        setPersistentProperty(PROPERTY_LOCATION_ICON_RESOURCE_ID, String.valueOf(notificationIconResourceId));
    }

    /**
     * Set by initPlugin and null before it; initLocationService and stopLocationService do nothing
     * while it is null.
     */
    Re4ctorApplication reactorApplication;

    ReactorController reactorController;

    /**
     * Returns the stored resource id as text, or null if none was stored; triggerSurvey parses it
     * and falls back to a system icon when this fails.
     */
    public static String getNotificationIcon() {
        return getPersistentProperty(PROPERTY_LOCATION_ICON_RESOURCE_ID);
    }

    /**
     * Order matters here. The application and controller are stored before anything uses them, and
     * the channel for CHANNEL_ID is created before the service can start. On Android O and later a
     * notification posted to a missing channel is not shown.
     */
    @Override
    public void initPlugin(Re4ctorApplication app) {
        Log.d(TAG, "LocationServiceLibPlugin, init.");

        this.reactorApplication = app;

        // Get controller from application.
        ReactorController controller = app.getController();

        // Register the section listener on the controller.
        controller.registerSectionListener(this);
        controller.addReactorEventListener(this);

        // Remember the controller. Could be usefull later on.
        this.reactorController = controller;

        // Uses the static current application rather than the app argument, so that application
        // must already be set when initPlugin runs.
        setCustomClientProperties();

        geo_settings_cache = GeoSettingsCache.getInstance();

        // Create notification channel for location notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The channel texts come from values that updateNotificationTexts saved earlier.
            // Before any were saved the property is null, and the built-in English defaults below
            // are used.
            String notificationChannelName = getPersistentProperty("geo-android-notification-title");
            if (notificationChannelName == null)
                notificationChannelName = "Location notification";
            String notificationChannelDescription = getPersistentProperty("geo-android-notification-description");
            if (notificationChannelDescription == null)
                notificationChannelDescription = "Notification that is shown when a location based activity is triggered.";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, notificationChannelName, importance);
            channel.setDescription(notificationChannelDescription);
            NotificationManager notificationManager = (NotificationManager) app.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists only updates its name and description on
            // Android, so calling this on every start is harmless.
            notificationManager.createNotificationChannel(channel);
        }

        // Init service if fences exist
        LocationStore locationStore = LocationStore.getInstance();
        // The service starts here only when fences stored from earlier survey downloads are valid;
        // otherwise the compassSurveysUpdated hook or a geo_activate macro starts it later.
        if (locationStore.hasValidFences())
            initLocationService();

    }


    /**
     * Unregisters both listeners and unbinds. It does not call stopService, so a service started
     * with startService keeps running after the plugin is destroyed.
     */
    @Override
    public void destroyPlugin() {
        Log.d(TAG, "LocationServiceLibPlugin, destroy.");
        reactorController.removeSectionListener(this);
        reactorController.removeReactorEventListener(this);
        doUnbindService();
    }


    /**
     * Returns true for every recognised macro, even when its parameters fail validation. False is
     * returned only for unknown targets, which reports them as not performed.
     */
    @Override
    public boolean invokeTarget(ReactorSection section, UserInterface ui, String target) {
        if (Script.isMacro(target, "geo_activate")) {
            activateGeoFencing();

            return true;
        } else if (Script.isMacro(target, "geo_deactivate")) {
            deactivateGeoFencing();

            return true;

        } else if (Script.isMacro(target, TARGET_MACRO_SET_LOCATION_REQUEST_INTERVAL)) {
            // Each parameter is read with Integer.MAX_VALUE as the third argument.
            // checkLocationRequestIntervalParameters rejects exactly that value, so if any of the
            // three comes back as MAX_VALUE no interval is added.
            int intervalStart = Script.getIntParameter(target, 0, Integer.MAX_VALUE);
            int intervalEnd = Script.getIntParameter(target, 1, Integer.MAX_VALUE);
            int requestInterval = Script.getIntParameter(target, 2, Integer.MAX_VALUE);

            if (checkLocationRequestIntervalParameters(intervalStart, intervalEnd, requestInterval)) {
                LocationRequestIntervalStore.getInstance().addLocationRequestInterval(intervalStart, intervalEnd, requestInterval);
            }

            // Target performed.
            return true;
        } else if (Script.isMacro(target, TARGET_MACRO_REMOVE_REQUEST_INTERVALS)) {
            // Clears every stored interval, whatever macro added it.
            LocationRequestIntervalStore.getInstance().removeAllIntervals();

            // Target performed.
            return true;
        } else if (Script.isMacro(target, TARGET_MACRO_REMOVE_LOCATION_TRIGGERS)) {
            // Logs the object id of the current UI, or null when there is no UI, before clearing
            // all location state.
            Log.d(TAG, "LocationSerivceLibPlugin.invokeTarget(): " + target + " ui = " + (ui != null ? ui.getObject().objectId : ui));
            removeLocationTriggers();

            // Target performed.
            return true;
        } else if (Script.isMacro(target, TARGET_MACRO_LOCATION_START_TRACKING)) {
            // Only marks the user as logged in on the store; it does not start the service or
            // tracking itself.
            ClientLog.details(TAG, "The user is logging in.");
            LocationStore.getInstance().setUserLoggedIn(true);

            // Target performed.
            return true;
        }
        // Target was not performed.
        return false;
    }

    /**
     * Remove all the triggers stored in the plugin and cancel any running trackers.
     */
    private void removeLocationTriggers() {
        ClientLog.details(TAG, "The user is logging out.");

        // For both the tracked-location store and the trigger-event store, unsent batches are
        // handed off for sending before the store file is deleted.
        TrackedLocationsStore trackedLocationsStore = TrackedLocationsStore.getInstance();
        trackedLocationsStore.sendUnsentTrackedLocationBatches();
        trackedLocationsStore.deleteStoreFile();

        TriggerEventsStore triggerEventsStore = TriggerEventsStore.getInstance();
        triggerEventsStore.sendUnsentTriggerEventBatches();
        triggerEventsStore.deleteStoreFile();

        // Stop GPS tracking
        if (locationService != null)
            locationService.stopTracking();

        // Stop location service
        stopLocationService();

        // Removes trigger notifications still on screen before the stored locations they came from
        // are cleared.
        cancelSurveyTriggerNotifications();

        LocationStore locationStore = LocationStore.getInstance();
        // Drops all stored locations and then clears the logged-in flag that the
        // location_start_tracking macro set.
        locationStore.removeAllLocations();
        locationStore.setUserLoggedIn(false);
    }

    /**
     * Cancels all notifications for location triggered surveys.
     */
    private void cancelSurveyTriggerNotifications() {
        // Cancels every id recorded by triggerSurvey; with an empty list nothing happens.
        for (Integer noteId : notificationIds)
            ((NotificationManager) Re4ctorApplication.currentApp.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(noteId);

        // Replaces the list with a new one instead of clearing it, so ids added later start from
        // an empty list.
        notificationIds = new ArrayList<>();
    }


    /**
     * checks if location request intervals are valid
     *
     * @param intervalStart: start of interval
     * @param intervalEnd: end of interval
     * @param requestInterval: duration of interval
     * @return validity of parameters
     */
    private boolean checkLocationRequestIntervalParameters(int intervalStart, int intervalEnd, int requestInterval) {
        // All three checks run even after one fails, so every bad parameter is logged. For
        // example, (8, 20, MAX_VALUE) logs only the request interval message and returns false.
        // Only the MAX_VALUE marker is tested; other values pass unchanged.
        boolean valid = true;

        if (intervalStart == Integer.MAX_VALUE) {
            valid = false;
            Log.d(TAG, "Invalid interval start parameter.");
        }
        if (intervalEnd == Integer.MAX_VALUE) {
            valid = false;
            Log.d(TAG, "Invalid interval end parameter.");
        }
        if (requestInterval == Integer.MAX_VALUE) {
            valid = false;
            Log.d(TAG, "Invalid request interval parameter.");
        }

        return valid;
    }


    /**
     * init service for tracking
     * - start service
     * - bind service to application so that we have the connection
     */
    private void initLocationService() {
        // Needs the application and a granted fine location permission. If permission is missing,
        // checkLocationPermission asks for it and returns false. The answer arrives later in the
        // onRequestPermissionsResult hook, which calls activateGeoFencing.
        if (reactorApplication != null && checkLocationPermission()) {
            Intent startIntent = new Intent(reactorApplication, LocationService.class);

            // On Android O and later a background start must use startForegroundService, and
            // Android then expects the service to promote itself to the foreground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                reactorApplication.startForegroundService(startIntent);
            else
                reactorApplication.startService(startIntent);
            // Binding comes after starting because doBindService passes flag 0 without
            // BIND_AUTO_CREATE, so the binding only connects to a service that is already running.
            doBindService();
        }
    }


    /**
     * stop location service
     */
    private void stopLocationService() {
        // Stops the service and then drops the binding; nothing happens before initPlugin has set
        // the application.
        if (reactorApplication != null) {
            Intent stopIntent = new Intent(reactorApplication, LocationService.class);
            reactorApplication.stopService(stopIntent);
            doUnbindService();
        }
    }

    /**
     * bind service to application so that we have the connection
     */
    private void doBindService() {
        // The connection is delivered later through serviceConnection, so locationService is still
        // null when this method returns.
        Intent bindIntent = new Intent(reactorApplication, LocationService.class);
        reactorApplication.bindService(bindIntent, serviceConnection, 0);
        isBound = true;
    }

    /**
     * unbind application from service
     */
    private void doUnbindService() {
        // Skips the call when nothing is bound, so stopLocationService and destroyPlugin can both
        // run without tracking whether the other already unbound.
        if (isBound) {
            reactorApplication.unbindService(serviceConnection);
            isBound = false;
        }
    }


    /**
     * connection to service
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Takes the service from its local binder and marks the app as active, because binding
        // only happens from the foreground calls in this class.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            locationService = ((LocationService.LocationBinder) service).getService();
            Log.d(TAG, "LocationService connected.");

            locationService.setAppActiveFlag(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called by Android when the service process goes away. Clearing the field turns the
            // guarded service calls into no-ops until a new connection arrives.
            locationService = null;
            Log.d(TAG, "LocationService disconnected.");
        }
    };


    /**
     * set a survey as visited
     *
     * @param surveyId ID of survey to be set as visited
     */
    public static void setSurveyVisited(String surveyId) {
        // Static helpers so other code can mark a survey in LocationStore without a plugin
        // instance.
        LocationStore.getInstance().setVisited(surveyId, true);
    }

    /**
     * set a survey as visited and confirmed
     *
     * @param surveyId ID of survey to be set as visited confirmed
     */
    public static void setSurveyVisitedConfirmed(String surveyId) {
        LocationStore.getInstance().setVisitedConfirmed(surveyId, true);
    }



    /**
     * Shows the survey notification for a triggered geo fence and records the trigger event.
     *
     * @param geoFence         The triggered geo fence
     * @param visitConfirmed Whether the survey is also marked as visited confirmed
     */
    public static void triggerSurvey(GeoFence geoFence, boolean visitConfirmed) {
        // A fence outside its publish window is ignored completely: there is no notification, no
        // visited flag and no trigger event.
        if (!checkStartAndStopPublishDates(geoFence.getStartPublish(), geoFence.getStopPublish()))
            return;

        // Visited is set only while the fence is under its trigger limit; once the limit is
        // reached the survey is left as it is.
        LocationStore locationStore = LocationStore.getInstance();

        //check if max triggers has been reached for geofence
        if (!locationStore.isMaxTriggersReached(geoFence)) {
            //if no other way it did not trigger, set visited
            locationStore.setVisited(geoFence.getSurveyId(), true);
        }

        // Use the current context to open the survey.
        Context applicationContext = Re4ctorApplication.currentApp.getApplicationContext();

        // Builds a launch intent for this app's own package. The flags bring an existing task
        // forward instead of stacking new activities, and the extra tells the app to open the
        // notification center.
        Intent launchIntent = applicationContext.getPackageManager().getLaunchIntentForPackage(applicationContext.getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        launchIntent.putExtra("notification_target", "notification_center");

        CharSequence appLabelText = applicationContext.getApplicationInfo().loadLabel(applicationContext.getPackageManager());

        // Becomes 1 only when a notification is shown. It is sent as "1" or "0" to
        // addTriggerEvent, so a fence past its limit still records an event, marked "0".
        int triggerCount = 0;

        // Max triggers reached: do not increment trigger count or show notification
        if (!locationStore.isMaxTriggersReached(geoFence)) {
            // The message and survey id are also added to the notification-center list. A failure
            // there is only logged and does not stop the notification.
            triggerCount = 1;
            try {
                // Add the location nofication to the notification center data list
                LumiCompassLibNotificationList.getInstance().storeLocationNotificationData(
                        geoFence.getTriggerMessage(),
                        geoFence.getSurveyId()
                );
            } catch (JSONException e) {
                Console.println("Could not store location notification in notification list", e);
            }

            // The count is raised before the notification is built. A later failure in this block
            // therefore still counts toward the fence's limit.
            locationStore.incrementTriggersCount(geoFence);

            // Build up notification.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext, CHANNEL_ID);
            builder.setAutoCancel(false);
            builder.setContentTitle(appLabelText.toString());

            // The trigger message is HTML; it is converted to plain text for both the collapsed
            // text and the expanded big-text style.
            builder.setContentText(HtmlHelper.fromHtml(geoFence.getTriggerMessage(), true).toString());
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.setBigContentTitle(appLabelText.toString());
            bigStyle.bigText(HtmlHelper.fromHtml(geoFence.getTriggerMessage(), true).toString());
            builder.setStyle(bigStyle);

            // If the stored id is missing or not a number, the system info icon stays. For
            // example, a stored "abc" makes parseInt throw, the error is logged, and the default
            // is used.
            int notificationIcon = android.R.drawable.ic_menu_info_details; // Default notification icon if all else fails.
            String notificationIconResourceId = LocationServiceLibPlugin.getNotificationIcon();
            if (notificationIconResourceId != null) {
                try {
                    notificationIcon = Integer.parseInt(notificationIconResourceId);
                } catch (Exception ex) {
                    Console.println("Could not parse icon resource id " + notificationIconResourceId);
                }
            }
            builder.setSmallIcon(notificationIcon);

            // Launch intent for resuming operation; a request code per survey keeps each
            // notification's one-shot intent separate.
            PendingIntent pendingIntent = PendingIntent.getActivity(applicationContext, geoFence.getSurveyId().hashCode(), launchIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            // Set the notification.
            builder.setContentIntent(pendingIntent);

            // Set the notification priority.
            int priority;
            // Priority takes effect on versions before Android O; on newer versions the channel
            // importance set in initPlugin decides instead.
            priority = NotificationCompat.PRIORITY_DEFAULT;
            builder.setPriority(priority);

            Notification notification = builder.build();
            // FLAG_AUTO_CANCEL is set on the built notification, so tapping it dismisses it even
            // though the builder was given setAutoCancel(false).
            notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
            notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;

            // Notify with notification id (survey id).
            int notificationId = 0;
            // The survey id doubles as the notification id. "123" gives id 123, while any
            // non-numeric id leaves 0, so such surveys share id 0 and replace one another's
            // notification.
            try {
                notificationId = Integer.parseInt(geoFence.getSurveyId());
            } catch(NumberFormatException e) {
                e.printStackTrace();
            }

            ((NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, notification);
            // Recorded so it can be cancelled later. If the same survey triggers twice, the id is
            // added twice and cancelled twice.
            notificationIds.add(notificationId);
            ClientLog.info(TAG, "showSurveyNotification : Survey id: " + geoFence.getSurveyId());

            // Visit confirmation is stored only when a notification was actually shown.
            if (visitConfirmed) {
                locationStore.setVisitedConfirmed(geoFence.getSurveyId(), true);
            }
        }

        GeoFenceManager geoFencemanager = GeoFenceManager.getInstance();
        // The trigger event is logged with the manager's current best location, whether or not a
        // notification was shown.
        geoFencemanager.addTriggerEvent(geoFencemanager.getCurrentBestLocation(), geoFence.getAlias(), geoFence.getName(), triggerCount == 0 ? "0" : "1", geoFence.getSurveyId());

        revalidateSurveyList();

    }

    /**
     * Revalidates the survey list UI.
     */
    private static void revalidateSurveyList() {
        // Use current reactor instance.
        if (Re4ctorApplication.currentApp != null && Re4ctorApplication.currentApp.isRe4ctorRunning()) {
            // Get survey list controller.
            ReactorController controller = Re4ctorApplication.currentApp.getController();
            // Get the registered survey list controller.
            SurveyListController slcontroller = (SurveyListController) controller.getRegisteredPlugin(SurveyListController.class);
            // The list is refreshed only while the app is running and a survey list controller is
            // registered; otherwise the change shows on the next load.
            if (slcontroller != null) {
                // Revalidate the survey list. Was possibly changed.
                slcontroller.revalidateSurveyListUI();
            }
        }
    }

    /**
     * Acquires a wake lock that turns the screen on. A separate thread releases it after 15000 ms,
     * so the caller is not blocked; if the sleep is interrupted, it is released early.
     * ON_AFTER_RELEASE keeps the screen lit a little longer after release.
     */
    private static void wakeDevice(final Context context) {
        Log.d(TAG, "wakeDevice");
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (pm != null) {
            Console.println("Acquiring wakelock");
            // Wake the device.
            final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "LumiCompassGpsTrigger");
            wl.acquire();
            if (wl != null) {
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(15000);
                        } catch (Exception e) { }
                        Console.println("Release wakelock");
                        wl.release();
                    }
                };
                t.start();
            }
        }
    }

    /**
     * creates survey JSON object that is saved to the LocationStore
     *
     * @param compassSurveyObject
     * @param entry
     * @return
     */
    private JSONObject createSurveyLocationJSON(CompassSurveyObject compassSurveyObject, JSONObject entry) {
        // Builds the stored survey record from the store's template, keyed by id and
        // last_modified. It then copies list fields and geofence resource ids into it. As a side
        // effect, it registers each tracking_period of the survey XML with TrackedLocationsStore.
        // It returns null on a JSONException.
        try {
            LocationStore locationStore = LocationStore.getInstance();
            String id = entry.getString("id");
            JSONObject surveyJSON = locationStore.getSurveyJsonTemplate(entry.getString("last_modified"), id);
            surveyJSON.put("survey_type", entry.getString("type"));
            // The publish dates use optString, so a missing date is stored as an empty string
            // instead of failing the whole record.
            surveyJSON.put("start_publish", entry.optString("start_publish"));
            surveyJSON.put("stop_publish", entry.optString("stop_publish"));
            surveyJSON.put("survey_name", entry.getString("name"));
            //store trigger information for later storing in the answer packets as custom survey data
            BinaryXmlElement surveyElement = compassSurveyObject.getSurveyXml();
            // The gps trigger elements are only tested for null below; their contents are not
            // copied into the record.
            BinaryXmlElement[] surveygpstriggerXml = surveyElement.getSubElements("surveygpstrigger");
            BinaryXmlElement[] trackingPeriodsXml = surveyElement.getSubElements("tracking_period");
            BinaryXmlElement geoFencesIdXml = surveyElement.getSubElement(LocationServiceLibPlugin.GEO_FENCES_XML_ELEMENT_NAME);
            if (geoFencesIdXml != null) {
                //surveypack 6 resource "id" is replaced with "sqlite_id"
                String resourceIdSqlite = geoFencesIdXml.getAttribute(LocationServiceLibPlugin.GEO_FENCES_XML_ATTRIBUTE_SQLITE_ID);
                String resourceIdOld = geoFencesIdXml.getAttribute(LocationServiceLibPlugin.GEO_FENCES_XML_ATTRIBUTE_ID);
                surveyJSON.put("geo_fences_resource_id", resourceIdSqlite);
                surveyJSON.put("geo_fences_resource_id_old", resourceIdOld);
            }

            if (surveygpstriggerXml == null)
                return null;  // we should complain here

            TrackedLocationsStore trackedLocationsStore = TrackedLocationsStore.getInstance();
            // Each tracking_period becomes one JSON object with start, end and interval exactly as
            // read from the XML, tagged with the survey id. cleanTrackingPeriods and
            // deleteTrackingPeriod later use that id to remove it.
            for (BinaryXmlElement trpe : trackingPeriodsXml) {
                JSONObject trackingPeriodJSON = new JSONObject();
                trackingPeriodJSON.put("start", trpe.getAttribute("start"));
                trackingPeriodJSON.put("end", trpe.getAttribute("end"));
                trackingPeriodJSON.put("interval", trpe.getAttribute("interval"));
                trackingPeriodJSON.put("survey_id", id);
                trackedLocationsStore.addTrackingPeriod(trackingPeriodJSON);
            }

            return surveyJSON;
        } catch (JSONException e) {
            ClientLog.error(TAG, "ERROR JSONException: " + Log.getStackTraceString(e));
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only fine location counts. A grant of coarse location alone returns false, as do a missing
     * application or context.
     */
    public static boolean hasFineLocationPermission() {
        if (Re4ctorApplication.currentApp == null)
            return false;

        Context applicationContext = Re4ctorApplication.currentApp.getApplicationContext();
        if (applicationContext == null)
            return false;

        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            return true;

        return false;
    }

    /**
     * Check the location permission and request it if needed.
     */
    public static boolean checkLocationPermission() {
        // Requests fine and coarse together, but returns false whenever fine is not yet granted.
        // The result arrives asynchronously through the onRequestPermissionsResult hook, and
        // nothing is requested when there is no root activity.
        if (hasFineLocationPermission()) {
            return true;
        }

        if (ReactorController.reactorController != null && ReactorController.reactorController.rootActivity != null) {
            ActivityCompat.requestPermissions(ReactorController.reactorController.rootActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_LOCATION_REQUEST_CODE);
        }

        return false;
    }

    /**
     * One entry point for all host hooks. Each block tests its own hook name, so at most one block
     * does work for a given hook. The sayUIGetPositionForSurveyId block returns early on a match.
     */
    @Override
    public void handleHook(String hook, Map<String, Object> parameters) {
        if (hook.equals("onViewAppeared")) {
            // A non-empty question is pending. It is shown on the first view whose object has
            // survey_menu set to 1 and then cleared.
            String geoActivateQuestion = geo_settings_cache.getGeoActivateQuestion();

            if (!"".equals(geoActivateQuestion)) {
                // Find current view controller.
                Re4ctorViewController viewController = (Re4ctorViewController) parameters.get("view_controller");

                // Stays "0" if any link in the controller, section, UI and object chain is null,
                // so the question is simply not shown on that view.
                String surveyMenu = "0";
                try {
                    surveyMenu = viewController.getSection().getCurrentUI().getObject().getPropertyString("survey_menu", "0");
                } catch (NullPointerException ex) {
                    // Something is null, keep survey menu as "0"
                }

                // Show question only if "survey_menu" -property is "1"
                if ("1".equals(surveyMenu)) {
                    // Display the current question.
                    viewController.getSection().invokeTarget(geoActivateQuestion);
                    // Clearing the cached question after invoking it makes it show only once.
                    geo_settings_cache.setGeoActivateQuestion("");
                }
            }
        }

        // Notify the service if app is active or not.
        if (hook.equals("activityOnPause") || hook.equals("activityOnStop") || hook.equals("activityOnDestroy")) {
            // Pause, stop and destroy mark the app inactive; start and resume mark it active
            // again. This keeps the service's flag in step with the activity lifecycle.
            if (locationService != null)
                locationService.setAppActiveFlag(false);
        }
        if (hook.equals("activityOnStart") || hook.equals("activityOnResume")) {
            if (locationService != null)
                locationService.setAppActiveFlag(true);
        }

        if (hook.equals("compassResolveFunction")) {
            // Both expression functions read the trigger information stored for the survey. A
            // missing key sets the value to "ERROR". For example, getfencename with a stored name
            // of Park answers Park after unquoting.
            String function = (String) parameters.get("function");
            SurveyInstance surveyInstance = (SurveyInstance) parameters.get("survey_instance");
            if ((SurveyExpressionEvaluator.isFunction(function, "getfencealias") || SurveyExpressionEvaluator.isFunction(function, "getfencename")) && surveyInstance != null) {
                String surveyId = surveyInstance.getSurveyObject().getSurveyId();
                JSONObject trigger_information = LocationStore.getInstance().getTriggerInformation(surveyId);
                String value = "";
                try {
                    if (SurveyExpressionEvaluator.isFunction(function, "getfencealias")) {
                        value = trigger_information.getString("trigger_geo_fence_alias");
                    }
                    if (SurveyExpressionEvaluator.isFunction(function, "getfencename")) {
                        value = trigger_information.getString("trigger_geo_fence_name");
                    }
                } catch (JSONException e) {
                    value = "ERROR";
                    e.printStackTrace();
                }
                // The result goes back to the expression evaluator through the value entry of the
                // parameters map.
                parameters.put("value", surveyInstance.expressionEvaluator.new OperandValue(Script.unquoteString(value)));
            }
        }
        // Survey list has arrived.
        if (hook.equals("compassSurveyListArrived")) {
            // Extract parameters.
            JSONObject surveyList = (JSONObject) parameters.get("survey_list");

            try {
                // The surveys array must be present, or a JSONException is printed and nothing is
                // put into the parameters.
                JSONArray surveys = surveyList.getJSONArray("surveys");
                if (surveys != null) {
                    for (int surveyIndex = 0; surveyIndex < surveys.length(); ++surveyIndex) {
                        // Get the json object at the specified index in the surveys list.
                        JSONObject surveyEntry = surveys.getJSONObject(surveyIndex);

                        // Get the survey id from the json object.
                        String id = surveyEntry.has("id") ? surveyEntry.getString("id") : null;
                    }

                    LocationStore locationStore = LocationStore.getInstance();

                    // The returned list holds two id lists in a fixed order: index 0 the surveys
                    // to download again, index 1 the resources to download again.
                    List<List<String>> shouldUpdate = locationStore.surveysWithOldGeoFenceResourceFormat(surveys);
                    parameters.put("should_redownload_surveys", shouldUpdate.get(0));
                    parameters.put("should_redownload_resources", shouldUpdate.get(1));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (hook.equals("sayUIGetPositionForSurveyId")) {
            // A geo-triggered survey whose id matches is placed at position 0. Only the presence
            // of the gps-triggered-survey key is tested, not its value. When nothing matches, the
            // parameters are left untouched.
            List<JSONObject> fullSurveyList = (List<JSONObject>) parameters.get("full_survey_list");
            String surveyId = (String) parameters.get("survey_id");

            //Find if survey is geo triggered survey.
            for (JSONObject survey : fullSurveyList) {
                String id = survey.optString("id", "");
                if (id.equals(surveyId) && survey.has("gps-triggered-survey")) {
                    parameters.put("position", 0);
                    return;
                }
            }
        }

        // SayUI has asked to create the list of surveys, we should (if geofencing calls for it) create geofence buttons on top of the survey list.
        if (hook.equals("sayUICreateSurveList")) {
            // The button target defaults to the services-off action and switches to the on action
            // when fine location is granted. This is decided apart from whether geo surveys exist.
            boolean geoSurveysExist = false;
            String button_action = "geo_location_services_off_android";
            SurveyListController slc = (SurveyListController) parameters.get("compass_survey_list_controller");
            if (slc == null)
                return;

            JSONObject surveyList = slc.getSurveyList();

            // Get the surveys array.
            JSONArray surveys = surveyList.optJSONArray("surveys");
            if (surveys != null) {
                for (int surveyIndex = 0; surveyIndex < surveys.length(); ++surveyIndex) {
                    JSONObject surveyListEntry = surveys.optJSONObject(surveyIndex);

                    // Get geo fence status from survey.
                    if (surveyListEntry.has("gps-triggered-survey")) {
                        // A survey counts only when the key is present and true; the first such
                        // survey ends the scan.
                        boolean gpsTriggeredSurvey = surveyListEntry.optBoolean("gps-triggered-survey", false);

                        // Geofencing set on this survey, set surveys_exist flag, give hint user
                        // should turn geofencing on too.
                        if (gpsTriggeredSurvey) {
                            geoSurveysExist = true;
                            break;
                        }
                    }
                }
            }

            // Location services are on.
            if (hasFineLocationPermission()) {
                button_action = "geo_location_services_on_android";
            }

            parameters.put("geo_surveys_exist", geoSurveysExist);
            parameters.put("geo_button_target", button_action);
        }
        // sayUI operations.
        if (hook.equals("compassSkipMenuItemForSurvey")) {
            // Extract parameters.
            JSONObject survey = (JSONObject) parameters.get("survey");

            // A geo-triggered survey stays hidden from the menu until LocationStore marks it
            // visited, which happens when its fence triggers.
            if (survey.has("gps-triggered-survey") && survey.optBoolean("gps-triggered-survey")) {
                //gps-triggered-survey, check if it has already been visited
                try {
                    String surveyId = survey.getString("id");
                    parameters.put("should_skip", !LocationStore.getInstance().isVisited(surveyId));
                } catch (JSONException e) {
                    ClientLog.error(TAG, "ERROR JSONException: " + Log.getStackTraceString(e));
                    e.printStackTrace();
                }
            }

        }

        // The survey has been downloaded.
        if (hook.equals("compassSurveyDownloaded")) {
            // Logged before the null check, so the raw entry appears even when no survey object
            // was passed.
            ClientLog.details(TAG, "compassSurveyDownloaded_raw");

            // Extract parameters.
            CompassSurveyObject compassSurveyObject = (CompassSurveyObject) parameters.get("compass_survey_object");
            JSONObject surveyList = (JSONObject) parameters.get("survey_list");

            // Check if the survey exists in the survey list.
            if (compassSurveyObject != null) {
                handleDownloadedSurvey(surveyList, compassSurveyObject);
                ClientLog.details(TAG, "compassSurveyDownloaded : Survey id: " + compassSurveyObject.getSurveyId());
            }
        }

        // The survey list has been updated
        if (hook.equals("compassSurveysUpdated")) {
            ClientLog.details(TAG, "compassSurveysUpdated_raw");

            // When the flag is set, the current section is unloaded once before the rest of the
            // update runs.
            if (isDownloadingSurveys) {
                isDownloadingSurveys = false;
                reactorController.getCurrentSection().invokeTarget("__unload");
            }
            // Notification texts are refreshed from the current styles on every list update,
            // before the storage work and whether or not geofencing is active.
            updateNotificationTexts();

            try {
                List<String> ids = new ArrayList<>();
                JSONObject surveyList = (JSONObject) parameters.get("survey_list");
                Log.d(TAG, "compassSurveysUpdated hook survey list: " + surveyList.toString());

                LocationStore locationStore = LocationStore.getInstance();
                JSONArray surveys = surveyList.getJSONArray("surveys");
                // Collects every survey id in the new list; entries without an id are skipped, so
                // their stored data counts as removed.
                for (int surveyIndex = 0; surveyIndex < surveys.length(); ++surveyIndex) {
                    // Get the json object at the specified index in the surveys list.
                    JSONObject surveyEntry = surveys.getJSONObject(surveyIndex);

                    // Get the survey id from the json object.
                    String id = surveyEntry.has("id") ? surveyEntry.getString("id") : null;
                    if (id != null)
                        ids.add(id);
                }

                // Removes stored locations and tracking periods of surveys no longer in the list.
                locationStore.cleanStorage(ids);
                // The tracking-period cleanup uses the same id list as the location cleanup, so
                // both stores drop the same surveys.
                TrackedLocationsStore.getInstance().cleanTrackingPeriods(ids);

                // Adds the current set of geofences to be handled by geofence service.
                locationStore.addGeoFencesFromResources();

                // Tracking runs only when a geo-triggered survey exists and the store has valid
                // fences; otherwise the service is stopped. For example, a list with a geo survey
                // but no valid fences takes the else branch.
                if (surveys != null && checkIfGeoFencedSurveysExists(surveys) && locationStore.hasValidFences()) {
                    // Binding completes asynchronously, so on the first call locationService can
                    // still be null and the guarded calls below are skipped.
                    initLocationService();

                    // Add also all geofences to be tracked.
                    if (locationService != null)
                        locationService.addGeoFences();

                    if (surveys.length() > 0) {
                        // Start the tracker if it is not already running.
                        if (locationService != null && locationService != null && !locationService.isTracking()) {
                            // Register GPS listeners for running in the background.
                            locationService.startTracking();
                        }
                    }
                } else {
                    if (locationService != null)
                        locationService.stopTracking();

                    // Tracking is stopped before the service itself, matching the order used by
                    // deactivateGeoFencing and removeLocationTriggers.
                    stopLocationService();
                }
            } catch (JSONException e) {
                ClientLog.error(TAG, "ERROR JSONException: " + Log.getStackTraceString(e));
                e.printStackTrace();
            } catch (ClassCastException e) {
                ClientLog.error(TAG, "ERROR ClassCastException: " + Log.getStackTraceString(e));
                e.printStackTrace();
            }
            ClientLog.details(TAG, "compassSurveysUpdated");
        }

        if (hook.equals("compassSurveyFinished")) {
            ClientLog.details(TAG, "compassSurveyFinished");
        }
        // The 'compassGetSurveyAnswerPacket' hook provides the survey instance and its answers.
        if (hook.equals("compassGetSurveyAnswerPacket")) {
            // Extract parameters.
            SurveyInstance surveyInstance = (SurveyInstance) parameters.get("survey_instance");
            // Trigger data is attached only when the stored information has more than one key and
            // a non-empty fence id. Missing coordinates come from optDouble as NaN and are written
            // as the text NaN.
            AnswerList answerList = (AnswerList) parameters.get("answers");

            if (surveyInstance != null) {
                // We include the geofence info only if the survey was actually geo triggered
                LocationStore locationStore = LocationStore.getInstance();
                CompassSurveyObject compassSurveyObject = surveyInstance.getSurveyObject();

                String currentSurveyId = compassSurveyObject.getSurveyId();
                String currentSectionId = compassSurveyObject.getAnswerSectionId();

                JSONObject trigger_information = locationStore.getTriggerInformation(currentSurveyId);
                if (trigger_information.length() > 1 && (!trigger_information.optString("trigger_geo_fence_id").equals(""))) {
                    String triggerGeoFenceName = trigger_information.optString("trigger_geo_fence_name");
                    Double triggerLatitude = trigger_information.optDouble("trigger_location_latitude");
                    Double triggerLongitude = trigger_information.optDouble("trigger_location_longitude");
                    Double triggerLocationAccuracy = trigger_information.optDouble("trigger_location_accuracy");
                    String triggerLocationTimestamp = trigger_information.optString("trigger_location_timestamp");

                    if (answerList != null) {

                        // Five answer packets in the survey's answer section carry the fence name,
                        // latitude, longitude, accuracy and timestamp of the trigger.
                        answerList.setAnswerPacket(new AnswerPacket(currentSectionId, "GeoFenceName", triggerGeoFenceName));
                        answerList.setAnswerPacket(new AnswerPacket(currentSectionId, "TriggerLocationLatitude", String.valueOf(triggerLatitude)));
                        answerList.setAnswerPacket(new AnswerPacket(currentSectionId, "TriggerLocationLongitude", String.valueOf(triggerLongitude)));
                        answerList.setAnswerPacket(new AnswerPacket(currentSectionId, "TriggerLocationAccuracy", String.valueOf(triggerLocationAccuracy)));
                        answerList.setAnswerPacket(new AnswerPacket(currentSectionId, "TriggerLocationTimestamp", triggerLocationTimestamp));
                    }
                }
                // On completion, one time surveys are removed and diary surveys are reset.
                if (surveyInstance.getEntryType().equals("complete")) {
                    if (compassSurveyObject.isOneTimeSurvey()) {
                        locationStore.deleteSurvey(currentSurveyId);
                    } else {
                        if (compassSurveyObject.isDiary()) {
                            locationStore.setVisited(currentSurveyId, false);
                            locationStore.setVisitedConfirmed(currentSurveyId, false);
                            locationStore.resetEntered(currentSurveyId);
                            locationStore.resetTriggered(currentSurveyId);
                            locationStore.resetMaxTriggers(currentSurveyId);
                        }
                    }
                    // Add also all geofences to be tracked.
                    if (locationService != null)
                        locationService.addGeoFences();
                }
                // Logs every answer packet request with its survey id and entry type, whether or
                // not trigger data was added.
                ClientLog.info(TAG, "compassGetSurveyAnswerPacket : Survey id: " + compassSurveyObject.getSurveyId() + " Entry type: " + surveyInstance.getEntryType());
            }
        }

        if (hook.equals("connectSuccess")) {
            Log.d(TAG, "'connectSuccess' hook handled_raw.");
            ClientLog.details(TAG, "connectSuccess");
            // A successful connection triggers a resend of every tracked-location batch and
            // trigger-event batch still marked unsent.
            TrackedLocationsStore.getInstance().sendUnsentTrackedLocationBatches();
            TriggerEventsStore.getInstance().sendUnsentTriggerEventBatches();
            Log.d(TAG, "'connectSuccess' hook handled.");
        }

        if (hook.equals("binaryPacketArrived")) {
            // The packet is parsed in binaryPacketArrived; read or JSON errors are logged here and
            // the hook continues.
            BinaryPacket packet = (BinaryPacket) parameters.get("packet");
            try {
                binaryPacketArrived(packet);
            } catch (IOException ex) {
                ClientLog.error(TAG, "ERROR IOException: " + Log.getStackTraceString(ex));
                Log.d(TAG, "Could not handle binary packet", ex);
            } catch (JSONException ex) {
                ClientLog.error(TAG, "ERROR JSONException: " + Log.getStackTraceString(ex));
                Log.d(TAG, "Could not handle binary packet", ex);
            }
        }

        // Called when the user accepts or rejects the permission request.
        if (hook.equals("onRequestPermissionsResult")) {
            // requestCode arrives boxed and is unboxed by the cast. A missing code is only logged.
            Object requestCodeObj = parameters.get("requestCode");
            int[] grantResults = (int[]) parameters.get("grantResults");

            if (requestCodeObj != null) {
                int requestCode = (int) requestCodeObj;

                // grantResults must hold exactly two entries, matching the fine and coarse
                // permissions asked for. Only the first, fine location, decides. A cancelled
                // request gives an empty array and therefore deactivates geofencing.
                if (requestCode == PERMISSION_LOCATION_REQUEST_CODE) {
                    // If request is cancelled, this array has size 0
                    if (grantResults != null && grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Permission was granted.
                        Console.println("Location permission granted by the user!");
                        // On a grant, geofencing starts only when valid fences are stored;
                        // otherwise the grant is just logged.
                        if (LocationStore.getInstance().hasValidFences()) {
                            activateGeoFencing();
                        }
                    } else {
                        // Permission denied.
                        Console.println("Location permission denied by the user!");
                        deactivateGeoFencing();
                    }
                }
            } else {
                Log.d(TAG, "Could not get request code.");
            }
        }
    }


    /**
     * Fetches all texts for location and location service notifications from current
     * sayui and stores them as persistent properties
     */
    private void updateNotificationTexts() {
        // Reads six texts from the current section's styles, each with an English default when the
        // style is absent. It saves them to the settings file and then recreates both channels so
        // Android shows the new names.
        ReactorSection currentSection = reactorController.getCurrentSection();;

        // NOTIFICATION
        // Notification title
        String geoAndroidNotificationTitleSayuiText = currentSection.getStyleString("geo-android-notification-title", "", "Location notification");

        // Notification description
        String geoAndroidNotificationDescriptionSayuiText = currentSection.getStyleString("geo-android-notification-description", "", "Notification that is shown when a location based activity is triggered.");

        // LOCATION SERVICE NOTIFICATION TITLES
        String geoAndroidLocationServiceNotificationTitle = currentSection.getStyleString("geo-android-location-service-notification-title", "", "Location service");

        // LOCATION SERVICE NOTIFICATION DESCRIPTIONS
        String geoAndroidLocationServiceNotificationDescription = currentSection.getStyleString("geo-android-location-service-notification-description", "", "Notification that shows when location service is running, needed for location based activities.");

        // LOCATION SERVICE RUNNING DESCRIPTIONS
        String geoAndroidLocationServiceRunningDescription = currentSection.getStyleString("geo-android-location-service-running-description", "", "Location based activities are active.");

        // LOCATION SERVICE NOT RUNNING DESCRIPTIONS
        String geoAndroidLocationServiceNotRunningDescription = currentSection.getStyleString("geo-android-location-service-not-running-description", "", "Please open the app to continue with your activities.");

        // Save persistent properties
        StorageManager storageManager = getPersistentPropertyStorageManager();
        // Saving the texts lets initPlugin name the trigger channel on the next start, before any
        // section styles are available.
        storageManager.setPersistentProperty("geo-android-notification-title", geoAndroidNotificationTitleSayuiText, true);
        storageManager.setPersistentProperty("geo-android-notification-description", geoAndroidNotificationDescriptionSayuiText, true);
        storageManager.setPersistentProperty("geo-android-location-service-notification-title", geoAndroidLocationServiceNotificationTitle, true);
        storageManager.setPersistentProperty("geo-android-location-service-notification-description", geoAndroidLocationServiceNotificationDescription, true);
        storageManager.setPersistentProperty("geo-android-location-service-running-description", geoAndroidLocationServiceRunningDescription, true);
        storageManager.setPersistentProperty("geo-android-location-service-not-running-description", geoAndroidLocationServiceNotRunningDescription, true);

        // Update notification channels with latest texts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, geoAndroidNotificationTitleSayuiText, importance);
            channel.setDescription(geoAndroidNotificationDescriptionSayuiText);
            NotificationManager notificationManager = (NotificationManager) reactorApplication.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            // A second channel with its own id and low importance is created next to CHANNEL_ID,
            // titled with the location service texts.
            String channelId = "LocationService";
            NotificationChannel channelLocationService = new NotificationChannel(channelId, geoAndroidLocationServiceNotificationTitle,
                NotificationManager.IMPORTANCE_LOW);
            channelLocationService.setDescription(geoAndroidLocationServiceNotificationDescription);
            Log.d(TAG, "location_service_notification_title: " + geoAndroidLocationServiceNotificationTitle);
            Log.d(TAG, "location_service_notification_description: " + geoAndroidLocationServiceNotificationDescription);

            notificationManager.createNotificationChannel(channelLocationService);
        }
    }


    /**
     * activates geofencing
     */
    private void activateGeoFencing() {
        // The service starts only with valid fences. Because binding is asynchronous,
        // startTracking may be skipped on the first call while locationService is still null.
        LocationStore locationStore = LocationStore.getInstance();

        // If got fences start tracking
        if (locationStore.hasValidFences()) {
            // Init location service if not bound
            initLocationService();

            // Start tracking if service not tracking
            if (locationService != null && !locationService.isTracking()) {
                locationService.startTracking();
            }
        }

        // Revalidate UI
        revalidateUI(reactorController.getCurrentSection());

        // The survey list is reloaded in both cases, even when no fences exist and nothing
        // started.
        ClientLog.info(TAG,"Activate geofencing");
    }

    /**
     * deactivates geofencing
     */
    private void deactivateGeoFencing() {
        // Stop all location trackers.
        if (locationService != null)
            locationService.stopTracking();

        // Stop location service completely
        stopLocationService();

        // Deactivating removes visible trigger notifications and resets the fence timers, but
        // keeps stored locations, unlike removeLocationTriggers.
        cancelSurveyTriggerNotifications();

        // Reset timers
        LocationStore.getInstance().resetTimersForAllFences();

        // Revalidate UI on current section.
        revalidateUI(reactorController.getCurrentSection());

        ClientLog.info(TAG,"Deactivate geofencing");
    }

    /**
     * Revalidate UI
     *
     * @param currentSection Current section
     */
    private void revalidateUI(ReactorSection currentSection) {
        // Sends the survey list object its reload target through the current section, which must
        // not be null.
        currentSection.invokeTarget("__objtarget(survey_list,__sayuireloadsurveylist)");
    }

    /**
     * checks if a survey triggered by geofence exists
     *
     * @param jsonDataList: Dataset to check.
     * @return Validity of dataset.
     */
    private boolean checkIfGeoFencedSurveysExists(JSONArray jsonDataList) {
        // Returns true at the first entry whose gps-triggered-survey is true. Entries that fail to
        // parse are skipped. For example, [{}, {key false}, {key true}] returns true at index 2,
        // and an empty or null array returns false.
        boolean geoFencedSurveysExists = false;

        if (jsonDataList != null) {
            for (int i = 0; i < jsonDataList.length(); i++) {
                try {
                    JSONObject item = jsonDataList.getJSONObject(i);
                    if (item.has("gps-triggered-survey")) {
                        geoFencedSurveysExists = item.getBoolean("gps-triggered-survey");
                        if (geoFencedSurveysExists)
                            break;
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return geoFencedSurveysExists;
    }

    /**
     * update locationstore when new survey is downloaded / table updated
     *
     * @param surveyList
     * @param compassSurveyObject
     */
    private void handleDownloadedSurvey(JSONObject surveyList, CompassSurveyObject compassSurveyObject) {
        // Looks up the list entry whose id matches the downloaded survey. An unknown survey is
        // added. A stored survey is replaced when its geofence resource changed or when the list's
        // last_modified is newer than the stored last-modified.
        String surveyId = compassSurveyObject.getSurveyId();

        try {
            JSONArray surveys = surveyList.getJSONArray("surveys");

            for (int surveyIndex = 0; surveyIndex < surveys.length(); ++surveyIndex) {
                JSONObject surveyEntry = surveys.getJSONObject(surveyIndex);

                String entryId = surveyEntry.has("id") ? surveyEntry.getString("id") : null;

                if (entryId != null && surveyId.equals(entryId)) {
                    // Get last modified
                    long lastModified = surveyEntry.getLong("last_modified");

                    LocationStore locationStore = LocationStore.getInstance();
                    TrackedLocationsStore trackedLocationsStore = TrackedLocationsStore.getInstance();
                    JSONObject survey = locationStore.getSurvey(surveyId);

                    // A survey not yet in the store is always saved, whatever its last_modified.
                    if (survey == null) {

                        JSONObject surveyToSave = createSurveyLocationJSON(compassSurveyObject, surveyEntry);
                        locationStore.addSurvey(surveyToSave);

                    } else {

                        // Get last modified for saved survey
                        long surveyLastModified = survey.getLong("last-modified");

                        // Only update if there is something new
                        if (hasGeofenceResourcesChanged(compassSurveyObject, survey) || (lastModified > surveyLastModified)) {
                            // Delete stored survey and its tracking periods
                            locationStore.deleteSurvey(surveyId);
                            // The old tracking periods are removed too, because
                            // createSurveyLocationJSON registers the periods again from the new
                            // XML.
                            trackedLocationsStore.deleteTrackingPeriod(surveyId);

                            // Save new survey
                            JSONObject surveyToSave = createSurveyLocationJSON(compassSurveyObject, surveyEntry);
                            locationStore.addSurvey(surveyToSave);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            ClientLog.error(TAG, "ERROR JSONException: " + Log.getStackTraceString(e));
            e.printStackTrace();
        }
    }

    /**
     * Check if the geofence resources in table have the same sqlite_id than in the downloaded
     * compass survey
     *
     * @param compassSurveyObject downloaded survey
     * @param survey Stored survey JSON
     * @return If true the geofence resources in table have changed
     */
    private boolean hasGeofenceResourcesChanged(CompassSurveyObject compassSurveyObject, JSONObject survey) {
        // Returns false when the survey has no geofences element. Otherwise it compares the
        // sqlite_id attribute, read as "" when absent, with the stored resource id, read as ""
        // when missing. So two missing values count as unchanged.
        boolean hasChanged = false;

        BinaryXmlElement surveyElement = compassSurveyObject.getSurveyXml();

        BinaryXmlElement geoFencesIdXml = surveyElement.getSubElement(LocationServiceLibPlugin.GEO_FENCES_XML_ELEMENT_NAME);

        if (geoFencesIdXml != null) {
            // surveypack 6 resource "id" is replaced with "sqlite_id"
            String resourceIdSqlite = geoFencesIdXml.getAttribute(LocationServiceLibPlugin.GEO_FENCES_XML_ATTRIBUTE_SQLITE_ID, "");
            String storedId = survey.optString("geo_fences_resource_id");

            hasChanged = !resourceIdSqlite.equals(storedId);
        }

        return hasChanged;
    }

    /**
     * handles binary packets
     *
     * @param packet
     * @throws IOException
     * @throws JSONException
     */
    private void binaryPacketArrived(BinaryPacket packet) throws IOException, JSONException {
        // The payload is UTF-8 JSON with batch_id and batch_type. The matching store removes that
        // batch, and an unknown batch type is ignored. A missing key throws a JSONException, which
        // the hook logs.
        if (packet.getBinaryType().equals(BINARY_TYPE_BATCH_ID_EXISTS)) {
            String packetData = new String(packet.getBinaryData(), "UTF-8");
            JSONObject jasonData = new JSONObject(packetData);
            int batchId = jasonData.getInt("batch_id");
            String batchType = jasonData.getString("batch_type");
            if (batchType.equals("tracked_locations")) {
                TrackedLocationsStore.getInstance().removeBatch(batchId);
            } else if (batchType.equals("trigger_events")) {
                TriggerEventsStore.getInstance().removeBatch(batchId);
            }
        }
    }

    /**
     * Sets custom client properties of LocationServiceLib
     */
    private void setCustomClientProperties() {
        // Uses the static current application, which must be set before initPlugin calls this.
        Re4ctorApplication.currentApp.setClientInfoProperty("Location-Service-Lib-Version", LOCATION_SERVICE_LIB_VERSION);
    }

    /**
     * Checks start and stop publish times
     *
     * @param startPublish start publish Date
     * @param stopPublish  stop publish Date
     */
    public static boolean checkStartAndStopPublishDates(Date startPublish, Date stopPublish) {
        // Each null bound leaves that side open. The comparisons are strict, so a current time
        // exactly equal to either bound still counts as published. For example, start 10:00 with
        // now 10:00 returns true.
        Date currentDate = new Date();

        if (startPublish != null && currentDate.before(startPublish)) {
            return false;
        }

        if (stopPublish != null && currentDate.after(stopPublish)) {
            return false;
        }

        return true;
    }


    //STORAGE MANAGER
    /**
     * Gets a storage manager for location settings
     *
     */
    private StorageManager getPersistentPropertyStorageManager() {
        // A missing settings file is only logged, and the manager is still returned for
        // updateNotificationTexts to write into.
        StorageManager settingsStorageManager = new StorageManager(LOCATION_SETTINGS_FILE);
        try {
            settingsStorageManager.loadPersistentProperties();
        } catch (IOException ex) {
            Console.println("ERROR: No location settings file created yet.");
        }

        return settingsStorageManager;
    }

    /**
     * Loads the existing properties first and then writes the one value. Each call creates a new
     * manager instead of sharing one.
     */
    private static void setPersistentProperty(String name, String value) {
        StorageManager settingsStorageManager = new StorageManager(LOCATION_SETTINGS_FILE);

        try {
            settingsStorageManager.loadPersistentProperties();
        } catch (IOException ex) {
            Console.println("ERROR: No location settings file created yet.");
        }

        settingsStorageManager.setPersistentProperty(name, value, true);
    }

    /**
     * Reads the settings file again on every call, so it sees values written by other managers.
     * Callers such as initPlugin treat a null result as not yet saved.
     */
    public static String getPersistentProperty(String name) {
        StorageManager settingsStorageManager = new StorageManager(LOCATION_SETTINGS_FILE);
        try {
            settingsStorageManager.loadPersistentProperties();
        } catch (IOException ex) {
            Console.println("ERROR: No location settings file created yet.");
        }

        return settingsStorageManager.getPersistentProperty(name);
    }

    /**
     * Required by ReactorEventListener; reactor events arrive here but cause no action.
     */
    @Override
    public void onReactorEvent(ReactorEventObject obj) {

    }
}
