/*
 * Keeps the notification-center list as one JSON array, written as a serialized Java string to a
 * file in a private app folder, and fires the "notificationCenterUpdate" hook after changes. The
 * single instance guards each public list operation with OBJECT_LOCK. Most of them read the whole
 * file through getNotificationListData, which also fills in missing ids and writes the file back;
 * they then change the array in memory and save it whole. Entries carry id, timestamp, text,
 * is_read and type, and reminder and location entries also carry survey_id. A storage period, read
 * from the current section or a separate settings file, lets validateCurrentNotifications mark old
 * entries archived.
 */
package com.drabevan.lclib;

import android.content.Context;
import android.util.Log;

import com.drabevan.lclib.reminders.LocalNotification;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.StorageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LumiCompassLibNotificationList {

    private static final String TAG = "LCNotificationList";

    private static final String NOTIFICATION_LIST_DIR = "NotificationList";
    private static final String NOTIFICATION_LIST_FILE = "notification_center_list.json";

    private static final String NOTIFICATION_TYPE_PUSH = "push_notification";
    private static final String NOTIFICATION_TYPE_REMINDER = "reminder_notification";
    private static final String NOTIFICATION_TYPE_LOCATION = "location_notification";
    /**
     * Static, though only the singleton uses it; the private helpers take no lock themselves, so
     * each caller of getNotificationListData or saveNotificationListData must already hold it.
     */
    private static final Object OBJECT_LOCK = new Object();

    // Set when the last load of the list file failed; the file is then not overwritten with an
    // empty list, though a list holding a new notification replaces it.
    private boolean listLoadFailed = false;

    // Persistent properties for setting storage.
    private static final String NOTIFICATION_SETTINGS_FILE= "notification_settings";
    private static final String NOTIFICATION_SETTING_STORAGE_PERIOD = "notification_storage_period";

    /**
     ////////////////////////////////
     // Singleton-related.
     ////////////////////////////////
     */
    private static class LumiCompassLibNotificationListHolder {
        /**
         * Created on the first call to getInstance, when the holder class is loaded; class
         * initialization makes this single instance safe to create across threads.
         */
        public static final LumiCompassLibNotificationList INSTANCE = new LumiCompassLibNotificationList();
    }

    public static LumiCompassLibNotificationList getInstance() {
        return LumiCompassLibNotificationListHolder.INSTANCE;
    }

    /**
     ////////////////////////////////
     // File-related.
     ////////////////////////////////
     */
    private File getNotificationListFile()
    {
        File targetFolder = createNotificationListFolder();
        File targetFile = new File(targetFolder, NOTIFICATION_LIST_FILE);
        return targetFile;
    }

    private File createNotificationListFolder() {
        File targetFolder = null;
        try {
            // getDir creates the folder under the app's data area if needed; if it throws, for
            // example when there is no current app, a relative path of the same name is used
            // instead.
            targetFolder = Re4ctorApplication.currentApp.getDir(NOTIFICATION_LIST_DIR, Context.MODE_PRIVATE);
            if (!targetFolder.exists())
                targetFolder.mkdirs();
        }
        catch (Exception e) {
            Log.e(TAG, "Could not create notification list folder.", e);
            targetFolder = new File( NOTIFICATION_LIST_DIR );
        }

        return targetFolder;
    }

    private void saveNotificationListData( JSONArray items ) {
        if (listLoadFailed && items.length() == 0) {
            Log.e(TAG, "Notification list file could not be loaded; not overwriting it.");
            return;
        }
        File targetFile = null;
        try {
            targetFile = getNotificationListFile();

            // The array is stored as a serialized Java String, not plain JSON text, so the file
            // can only be read back with ObjectInputStream as below.
            ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(targetFile));
            os.writeObject(items.toString());
            os.close();
        }
        catch (Exception e) {
            Log.e(TAG, "Could not save notification list data file.", e);
        }
    }

    /**
     * Always returns a non-null array: a missing, unreadable or unparsable file gives an empty
     * list. Note that this getter also writes the file back, unless loading it failed.
     */
    private JSONArray getNotificationListData() {
        JSONArray result = new JSONArray();
        // Reset on every load, so one good read allows saving again after an earlier failure.
        listLoadFailed = false;

        String itemsString = null;

        File targetFile = null;
        try {
            targetFile = getNotificationListFile();

            if (targetFile.exists()) {
                ObjectInputStream is = new ObjectInputStream(new FileInputStream(targetFile));
                itemsString = (String) is.readObject();
                is.close();
            }
            else {
                // A missing file is not a failure: the empty list is saved below, which creates
                // the file.
                Log.w(TAG, "File " + NOTIFICATION_LIST_FILE + " does not exist.");
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Could not load notification list data file.", e);
            listLoadFailed = true;
        }

        if (itemsString != null) {
            try {
                result = new JSONArray( itemsString );
            } catch (JSONException je) {
                Log.e(TAG, "Could not parse notification list string as JSON.", je);
                listLoadFailed = true;
            }
        }

        // Give every entry without an id a new one, then save the list.
        try {
            // If an entry is not a JSON object, getJSONObject throws and the save is skipped, but
            // the array is still returned, with ids given to the entries before it.
            for (int i = 0; i < result.length(); i++) {
                JSONObject item = result.getJSONObject(i);
                String itemId = item.optString("id", "");
                if (itemId.isEmpty()) {
                    item.put("id", UUID.randomUUID().toString());
                }
            }
            // Runs on every read, so even counting unread entries rewrites the file.
            saveNotificationListData(result);
        } catch( JSONException je) {
            je.printStackTrace();
        }

        return result;
    }

    public JSONArray getNotificationList()
    {
        JSONArray result;
        synchronized (OBJECT_LOCK) {
            // The array is read fresh from the file, so changes the caller makes to it are not
            // saved.
            result = getNotificationListData();
        }
        return result;
    }

    public void deleteNotificationListData() {
        // No update hook is fired here, unlike the methods that change entries.
        synchronized (OBJECT_LOCK) {
            try {
                File targetFile = getNotificationListFile();
                if (targetFile.exists())
                    targetFile.delete();
            } catch (Exception e) {
                Log.e(TAG, "Could not delete notification list file.", e);
            }
        }
    }

    public int getNumberOfNewNotifications() {
        int numOfNewNotifications = 0;

        synchronized (OBJECT_LOCK) {
            JSONArray items = getNotificationListData();

            // Count the elements not yet read.
            try {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // An entry without is_read counts as unread: [{"is_read":true},{}] gives 1.
                    if (!item.optBoolean("is_read", false))
                        numOfNewNotifications++;
                }
            } catch (JSONException je) {
                Log.e(TAG, "Could not get number of new notifications.", je);
            }
        }

        return numOfNewNotifications;
    }

    public void setAllNotificationsRead() {
        synchronized (OBJECT_LOCK) {
            JSONArray items = getNotificationListData();

            // Change 'is_read' property for all elements.
            try {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    if (!item.optBoolean("is_read", false))
                        item.put("is_read", true);
                }
            } catch(JSONException je) {
                Log.e( TAG, "Could not set all notifications as read.", je);
            }

            // Save it back in file.
            saveNotificationListData(items);

            throwNotificationUpdateHook();
        }
    }

    public void setNotificationRead( JSONObject notification ) {
        synchronized (OBJECT_LOCK) {
            JSONArray items = getNotificationListData();

            // Change 'is_read' property for matching element based on id.
            try {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // Matches on id and stops at the first hit. A notification without an id gives
                    // "", which no loaded entry has because empty ids were replaced, so nothing is
                    // marked; the file is still saved and the hook still fired.
                    if (item.optString("id").equals( notification.optString("id"))) {
                        item.put("is_read", true);
                        break;
                    }
                }
            } catch(JSONException je) {
                Log.e( TAG, "Could not set notification as read.", je);
            }

            // Save it back in file.
            saveNotificationListData(items);

            throwNotificationUpdateHook();
        }
    }

    public void storePushNotificationData( String pushNotificationData ) throws JSONException {
        synchronized (OBJECT_LOCK) {
            Log.i(TAG, "Storing push notification in notification list.");

            // Read out push notification data.
            JSONObject apsObj = null;

            // A malformed payload throws here, before the list is read, so nothing is stored.
            JSONObject containerObj = new JSONObject(pushNotificationData);
            apsObj = containerObj.optJSONObject("aps");
            String aps_text = null;
            if (apsObj != null) {
                // get throws when aps has no alert, and an alert object must hold a body.
                Object apsAlert = apsObj.get("alert");
                if (apsAlert instanceof JSONObject)
                    aps_text = ((JSONObject)apsAlert).getString("body");
                else if (apsAlert instanceof String)
                    aps_text = (String)apsAlert;
            }

            String c2dm_text = null;
            long timestamp = System.currentTimeMillis();
            JSONObject c2dmObj = containerObj.optJSONObject("c2dm");
            if (c2dmObj != null) {
                c2dm_text = c2dmObj.optString("text", null);
            }

            // c2dm text takes precedence over aps text. If both are null, the put below removes
            // the text key, so the entry has no text field.
            String text = (c2dm_text != null) ? c2dm_text : aps_text;

            // Get current list data.
            JSONArray items = getNotificationListData();

            // Initialize new item and put in array.
            JSONObject item = new JSONObject();

            item.put("id", UUID.randomUUID().toString());
            item.put("timestamp", timestamp);
            item.put("text", text );
            item.put("is_read", false);
            item.put("type", NOTIFICATION_TYPE_PUSH);

            items.put(item);

            // Save it back in file.
            saveNotificationListData(items);
        }
        // Fired after the lock is released, while the read-state methods fire it while still
        // holding the lock.
        throwNotificationUpdateHook();
    }

    public void storeLocalNotificationData(LocalNotification localNotification) throws JSONException {
        synchronized (OBJECT_LOCK) {
            Log.i(TAG, "Storing local notification in notification list.");

            long currentTimestamp = System.currentTimeMillis();
            String text = localNotification.getAlertBody();
            String surveyId = localNotification.getSurveyId();

            // Get current list data.
            JSONArray items = getNotificationListData();

            // Initialize new item and put in array.
            JSONObject item = new JSONObject();

            item.put("id", UUID.randomUUID().toString());
            item.put("timestamp", currentTimestamp);
            item.put("text", text);
            item.put("is_read", false);
            item.put("type", NOTIFICATION_TYPE_REMINDER);
            // A null survey id leaves the key out, since org.json put with a null value removes
            // the key.
            item.put("survey_id", surveyId);

            items.put(item);

            // Save it back in file.
            saveNotificationListData(items);
        }
        throwNotificationUpdateHook();
    }

    public void storeLocationNotificationData( String text, String surveyId ) throws JSONException {
        synchronized (OBJECT_LOCK) {
            Log.i(TAG, "Storing location notification in notification list.");

            long currentTimestamp = System.currentTimeMillis();

            // Get current list data.
            JSONArray items = getNotificationListData();

            // Initialize new item and put in array.
            JSONObject item = new JSONObject();

            item.put("id", UUID.randomUUID().toString());
            item.put("timestamp", currentTimestamp);
            item.put("text", text);
            item.put("is_read", false);
            item.put("type", NOTIFICATION_TYPE_LOCATION);
            item.put("survey_id", surveyId);

            items.put(item);

            // Save it back in file.
            saveNotificationListData(items);
        }
        throwNotificationUpdateHook();
    }

    public DateFormat getDateFormat() {
        Locale currentLocale = Locale.getDefault();
        // Medium date and short time in the default locale; a new formatter is built on each call.
        return SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, currentLocale);
    }

    private void throwNotificationUpdateHook() {
        // The hook carries an empty map, and with no controller or hook manager nothing is fired.
        // It uses the static controller, not the reactorController field.
        HashMap<String, Object> data = new HashMap<>();

        if (ReactorController.reactorController != null) {
            if (ReactorController.reactorController.getHookManager() != null ) {
                ReactorController.reactorController.getHookManager().throwHook("notificationCenterUpdate", data);
            }
        }
    }

    public void storeStoragePeriod() {
        // Copies the section's period into the settings file so getStoragePeriod can still find it
        // when no section provides one.
        if (reactorController != null && reactorController.getCurrentSection() != null)
        {
            if (reactorController.getCurrentSection().getPropertyValue(NOTIFICATION_SETTING_STORAGE_PERIOD) != null) {
                setPersistentProperty(NOTIFICATION_SETTING_STORAGE_PERIOD, reactorController.getCurrentSection().getPropertyValue(NOTIFICATION_SETTING_STORAGE_PERIOD));
            }
        }
    }

    /**
     * The result is in milliseconds. Lookup order is the current section's parameter, then the
     * stored value, then one week, 60*60*24*7*1000 = 604,800,000, which fits in an int. A section
     * value of -1 counts as unset, and a stored value that is not an integer makes parseInt throw
     * NumberFormatException.
     */
    public int getStoragePeriod() {
        int period = -1;
        if (reactorController != null
                && reactorController.getCurrentSection() != null)
        {
            period = reactorController.getCurrentSection().getIntParameter(NOTIFICATION_SETTING_STORAGE_PERIOD, -1 );
        }

        if (period == -1)
        {
            String firstStoredPeriod = getPersistentProperty(NOTIFICATION_SETTING_STORAGE_PERIOD);
            if (firstStoredPeriod != null) {
                period = Integer.parseInt(firstStoredPeriod);
            }
            else {
                // Default: 1 week.
                period = 60 * 60 * 24 * 7 * 1000;
            }
        }

        return period;
    }

    private void setPersistentProperty( String name, String value ) {
        // A fresh manager on the settings file on each call; a missing file is only logged and the
        // value is still set.
        StorageManager storageManager = new StorageManager(NOTIFICATION_SETTINGS_FILE);
        try {
            storageManager.loadPersistentProperties();
        } catch (IOException e) {
            Log.e(TAG, "No notification settings file created yet.", e);
        }
        storageManager.setPersistentProperty( name, value, true );
    }

    private String getPersistentProperty( String name ) {
        StorageManager storageManager = new StorageManager(NOTIFICATION_SETTINGS_FILE);
        try {
            storageManager.loadPersistentProperties();
        } catch (IOException e) {
            Log.e(TAG, "No notification settings file created yet.", e);
        }

        return storageManager.getPersistentProperty( name );
    }

    public void validateCurrentNotifications()
    {
        synchronized (OBJECT_LOCK) {
            // A period of zero or less skips archiving, but the update hook is still fired.
            int storagePeriod = getStoragePeriod();
            if (storagePeriod > 0) {
                JSONArray items = getNotificationListData();

                // Mark elements older than the storage period as archived.
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = null;
                    try {
                        item = items.getJSONObject(i);
                        // A missing timestamp reads as 0, so such an entry is older than any
                        // positive period. Example: with a one-week period, an entry 691,200,000
                        // ms (eight days) old is marked. Entries are only flagged here, never
                        // removed.
                        long timestamp = item.optLong("timestamp");
                        if ((System.currentTimeMillis() - timestamp) > storagePeriod) {
                            item.put("archived", true);
                        }
                    } catch (JSONException je) {
                        Log.e(TAG, "Could not get notification item.", je);
                    }
                }

                // Save it back in file.
                saveNotificationListData(items);
            }
        }

        throwNotificationUpdateHook();
    }

    /**
     * Set from outside; the storage-period methods skip the section lookup while it is null.
     */
    private ReactorController reactorController;

    public void setReactorController(ReactorController reactorController) {
        this.reactorController = reactorController;
    }


}
