/*
 * Holds vibration patterns, each a zero start delay followed by alternating on and off times in
 * milliseconds, and cancels every notification the app has shown.
 */
package com.soltevo.android.utils;

import android.app.NotificationManager;
import android.content.Context;

public class Notifications {

    public static final String TAG = "r";

    public static long[] vibratePattern = { 0, 400, 200, 600};
    public static long[] shortVibratePattern = { 0, 400};

    public static void cancelAllNotifications(Context context){
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }
}
