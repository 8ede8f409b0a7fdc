package com.pelvavex.photosuit.utils;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad network: the app carries no ad SDK, so each ad call only logs what it
 * would do.
 */
public class AdUtils {

    public static void log(Context context, String what) {
        // All ad lines share one tag. The context's class name tells which screen made the call.
        Log.i("PhotoSuitAds", context.getClass().getSimpleName() + ": " + what);
    }

    public static void destroyAds(Context context) {
        log(context, "destroy ads");
    }

    public static void cancelAdReload(Context context) {
        log(context, "cancel ad reload");
    }
}
