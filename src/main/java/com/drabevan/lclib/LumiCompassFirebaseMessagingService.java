/*
 * Decides whether an incoming push message, given as JSON text, may be shown, and stores each
 * shown message in the notification-center list before the base service displays it. A message is
 * rejected when its text is not valid JSON, when its notification UUID does not match the one held
 * in persistent properties, or when its extra data names a compass response id other than the
 * current user's. The icon and icon colour come from the local-notification settings.
 */
package com.drabevan.lclib;

import com.drabevan.lclib.reminders.LocalNotificationHelper;
import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.StorageManager;
import com.dorvovik.c2dm.ReactorFirebaseMessagingService;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LumiCompassFirebaseMessagingService extends ReactorFirebaseMessagingService {

    @Override
    public boolean shouldShowNotification(String notificationText) {
        JSONObject notification = null;
        try {
            notification = new JSONObject(notificationText);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        String messageUUID = notification.optString("notification-uuid", null);

        // Both sides must agree: with "abc" stored, only a message carrying "abc" passes, and with
        // nothing stored, only a message without a UUID passes. Without a running app this check
        // is skipped.
        if (Re4ctorApplication.currentApp != null)
        {
            StorageManager storageManager = Re4ctorApplication.currentApp.getStorageManager();
            if (storageManager == null)
            {
                storageManager = new StorageManager();
                try {
                    storageManager.loadPersistentProperties();
                } catch (IOException e) {
                    Console.println("ERROR: Could not load persistent properties.");
                }
            }

            String currentMessageUUID = storageManager.getPersistentProperty( "notification.uuid" );
            if (currentMessageUUID != null)
            {
                if ( !currentMessageUUID.equals(messageUUID) )
                    return false;
            }
            else if (messageUUID != null)
            {
                return false;
            }
        }

        JSONObject extraData = notification.optJSONObject("extra-data");
        if (extraData == null) {
            return true;
        }

        // optString gives an empty string, not null, for a missing key, so such a message passes
        // only when the user id is also empty.
        String compassRespId = extraData.optString("compass-resp-id");
        String currentMessageUUID = LumiCompassLibPlugin.getUserId();
        return compassRespId != null && compassRespId.equalsIgnoreCase(currentMessageUUID);
    }

    @Override
    public int getNotificationIcon() {
        int resourceId = -1;

        String resourceIdStr = LocalNotificationHelper.getNotificationIcon();
        // A null setting, or one that is not an integer, falls back to the base class icon; the
        // parse failure is only logged.
        if (resourceIdStr != null) {
            try {
                resourceId = Integer.parseInt(LocalNotificationHelper.getNotificationIcon());
                return resourceId;
            } catch (Exception e) {
                Console.println( "Could not parse firebase remote notification resource id " + resourceIdStr );
            }
        }

        return super.getNotificationIcon();
    }

    @Override
    public int getNotificationIconColor() {
        return LocalNotificationHelper.getNotificationIconColor();
    }

    @Override
    public void showNotification(String text) throws JSONException {
        // Stored first, so the list entry exists even if the base display then throws.
        LumiCompassLibNotificationList.getInstance().storePushNotificationData( text );
        super.showNotification(text);
    }
}
