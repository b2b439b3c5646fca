/*
 * Extends SayUIInterface with a list of JSON items filtered by one boolean flag, a title built
 * from a Context, and a call that acts on one item.
 */
package com.drabevan.say.ui.interfaces;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;

public interface SayUINotificationCenterInterface extends SayUIInterface {
    List<JSONObject> getItemList(boolean incompleted);
    String getTitleText(Context context);
    void invokeNotificationItem(JSONObject notificationItem);
}
