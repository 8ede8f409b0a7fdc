package com.pelvavex.photosuit.utils;

import android.content.Context;
import android.util.Log;

/**
 * Writes the app's messages and caught exceptions to the Android log.
 */
public class Logger {

    private static final String TAG = "PhotoSuit";

    public static void debug(String tag, String message) {
        // Every line uses one tag, with the caller's tag as a prefix, for example "IntentSharer:
        // purchase for image 7".
        Log.d(TAG, tag + ": " + message);
    }

    public static void logException(Throwable e) {
        Log.e(TAG, "Caught exception", e);
    }

    public static void reportException(Context context, String where, Throwable e) {
        // The where text becomes the log message above the stack trace.
        Log.e(TAG, where, e);
    }
}
