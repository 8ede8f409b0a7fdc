package com.pelvavex.photosuit.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service: the app carries no analytics SDK, so each call only logs
 * what it would send.
 */
public class Tracker {

    private static final String TAG = "PhotoSuitTracker";

    public static void startTracking(Context context) {
        // Start and stop use the context only for its class name, and throw on null. The other
        // calls ignore it.
        Log.i(TAG, "start tracking " + context.getClass().getSimpleName());
    }

    public static void stopTracking(Context context) {
        Log.i(TAG, "stop tracking " + context.getClass().getSimpleName());
    }

    public static void trackScreen(Context context, String screen) {
        Log.i(TAG, "screen " + screen);
    }

    public static void trackEvent(Context context, String category, String action, String label) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label);
    }
}
