/*
 * Keeps a running count per event code in one integer preference named event_<code>, so code 1
 * posted twice reads event_1 = 2.
 */
package app.notesin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts events by code in the "app.notesin.tracker" preferences: 0 for a start of HomeActivity,
 * 1 for a posted notification.
 */
public class NotificationTracker {
    public static void recordEvent(Context context, int eventCode) {
        SharedPreferences preferences = context.getSharedPreferences("app.notesin.tracker", Context.MODE_PRIVATE);
        String key = "event_" + eventCode;
        // commit() writes synchronously, and an absent key counts from 0.
        preferences.edit().putInt(key, preferences.getInt(key, 0) + 1).commit();
    }
}
