/*
 * Collects notifications so the manager can schedule them together: request codes are assigned and
 * the list is stored once before any alarm is set.
 */
package com.drabevan.lclib.reminders;

import java.util.ArrayList;
import java.util.Iterator;

public class LocalNotificationBatch implements Iterable<LocalNotification> {

    private ArrayList<LocalNotification> localNotifications= new ArrayList<LocalNotification>();

    public void add(LocalNotification note) {
        localNotifications.add(note);
    }

    public void clear() {
        localNotifications.clear();
    }

    public Iterator<LocalNotification> iterator() {
        return localNotifications.iterator();
    }

    public void schedule() {
        LocalNotificationManager.getInstance().scheduleBatch(this);
    }
}
