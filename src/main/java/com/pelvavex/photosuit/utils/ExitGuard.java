package com.pelvavex.photosuit.utils;

import android.os.SystemClock;

/**
 * Tells a second back press within the timer started by the first one.
 */
public class ExitGuard {

    /**
     * The field is static, so the window is shared by every screen. 0 means no press has been
     * timed yet.
     */
    private static long timerEnd = 0;

    public static boolean isSecondPress() {
        // elapsedRealtime is monotonic, so changing the wall clock cannot stretch or cut the
        // window.
        return SystemClock.elapsedRealtime() < timerEnd;
    }

    public static void startTimer(long millis) {
        timerEnd = SystemClock.elapsedRealtime() + millis;
    }
}
