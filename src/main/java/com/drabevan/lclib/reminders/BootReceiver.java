/*
 * After the device finishes booting, reloads the stored reminders, drops those whose fire time has
 * already passed and registers alarms again for the rest, because a reboot clears system alarms.
 */
package com.drabevan.lclib.reminders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Set the alarm here.
			List<LocalNotification> reminders = LocalNotificationHelper.loadLocalNotifications();
			Date now = new Date();
			Iterator<LocalNotification> it = reminders.iterator();
			while(it.hasNext()) {
				LocalNotification szState = it.next();
				if (szState.getFireDate().getTime().before(now)) { // Remove old reminders
					it.remove();
				} else { 
					LocalNotificationHelper.setAlarm(context, szState); // Restore alarms for non-old state.
				}
			}
			// Writing the list back after the loop persists the removals made through the
			// iterator.
			LocalNotificationHelper.storeLocalNotifications(reminders);
        }
	}

}
