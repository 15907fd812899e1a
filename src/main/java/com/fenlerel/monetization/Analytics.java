/*
 * Writes notification and event names to the Android log under the tag Analytics; neither method
 * uses its Context argument.
 */
package com.fenlerel.monetization;

import android.content.Context;
import android.util.Log;

public class Analytics {
    private static final String TAG = "Analytics";

    public static void logNotificationShown(Context context, String type) {
        Log.i(TAG, "Notification shown: " + type);
    }

    public static void logEvent(Context context, String event) {
        Log.i(TAG, event);
    }
}
