/*
 * Wraps the NotificationChannel constructor in a static helper, passing id, name and importance
 * through unchanged.
 */
package com.dorvovik;

import android.app.NotificationChannel;

public final class Re4ctorApplication$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel m(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
