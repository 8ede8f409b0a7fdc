/*
 * Robolectric tests for SplashActivity's bottom row of rate, more-apps, share and feedback
 * actions, the rate prompt driven by the app_open_count preference, the two-press exit, and
 * clearing the image cache based on the last_user_update date. A final test checks that start
 * installs a CrashHandler that passes throwables on. Before each test, quietServer hands
 * startServer a settings file that is never written, so the app data fetch posted at start gets
 * nothing usable. Tests build the screen through start() and move the main looper's clock by hand,
 * because the rate check and the exit timer are posted with delays.
 */
package com.pelvavex.photosuit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelvavex.photosuit.utils.AppUtils;
import com.pelvavex.photosuit.utils.CrashHandler;
import com.pelvavex.photosuit.utils.ExitGuard;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The bottom buttons, the rate prompt, exit on the second back press, the weekly cache clearing. */
public class SplashActionsTest extends AppTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The app data fetch posted at start gets a quick failure instead of reaching out. */
    @Before
    public void quietServer() throws IOException {
        // missing.json is never created in the temporary folder, so there is no settings file to
        // serve.
        startServer(new File(tmp.getRoot(), "missing.json"), tmp.getRoot());
    }

    private static SplashActivity start() {
        // setup() takes the activity through create, start, resume and visible, so work it posts
        // at start is queued by the time this returns.
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** Clicks a bottom-row entry: the view whose android:onClick the layout sets. */
    private static void click(SplashActivity splash, int iconId) {
        ((View) splash.findViewById(iconId).getParent()).performClick();
    }

    private static String date(int daysAgo) {
        Calendar day = Calendar.getInstance();
        // Calendar arithmetic rolls back into the previous month or year when the day count
        // crosses one.
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        // The date is formatted as dd-MM-yyyy, the same form the tests store in last_user_update
        // and read back.
        return AppUtils.formatDate(day.getTimeInMillis(), "dd-MM-yyyy");
    }

    private int openCount() {
        // The counter the rate prompt depends on; the tests expect -1 once the user has gone to
        // the store and 0 after a refusal.
        return AppUtils.getInt(app(), "app_open_count", 0);
    }

    @Test
    public void eachBottomButtonStartsItsIntent() {
        SplashActivity splash = start();
        ShadowActivity shadow = shadowOf(splash);

        click(splash, R.id.rate_us_icon);
        assertEquals(Uri.parse("market://details?id=com.pelvavex.photosuit"), shadow.getNextStartedActivity().getData());
        // The rate button leaves -1, the same mark as the rate dialog's positive button, so later
        // starts do not prompt.
        assertEquals(-1, openCount());

        click(splash, R.id.more_apps_icon);
        assertEquals(Uri.parse("market://search?q=com.pelvavex"), shadow.getNextStartedActivity().getData());

        click(splash, R.id.share_this_app_icon);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share wraps an ACTION_SEND in an ACTION_CHOOSER; the inner intent is read back from
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.pelvavex.photosuit"));

        click(splash, R.id.feedback_icon);
        // Feedback is started for result with request code 108.
        ShadowActivity.IntentForResult mail = shadow.getNextStartedActivityForResult();
        assertEquals(108, mail.requestCode);
        assertEquals(Intent.ACTION_SEND, mail.intent.getAction());
        assertArrayEquals(new String[]{"feedback@example.com"}, mail.intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback for Photo Suit downloaded from Google Play Store", mail.intent.getStringExtra(Intent.EXTRA_SUBJECT));
        // With nothing able to handle the send, no component is set, so the system picks the
        // target.
        assertNull(mail.intent.getComponent());

        // With Gmail installed the mail goes to it.
        ResolveInfo gmail = new ResolveInfo();
        gmail.activityInfo = new ActivityInfo();
        gmail.activityInfo.packageName = "com.google.android.gm";
        gmail.activityInfo.name = "com.google.android.gm.ComposeActivityGmail";
        // The resolve info is registered for a text/plain ACTION_SEND, which the feedback button
        // is expected to look up before choosing a component.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), gmail);
        click(splash, R.id.feedback_icon);
        assertEquals("com.google.android.gm", shadow.getNextStartedActivityForResult().intent.getComponent().getPackageName());
    }

    @Test
    public void offlineEachBottomButtonShowsTheNoConnectionToast() {
        SplashActivity splash = start();
        // The connection is cut only after start, so start-up runs as usual.
        goOffline();
        int[] buttons = {R.id.rate_us_icon, R.id.more_apps_icon, R.id.share_this_app_icon, R.id.feedback_icon};
        for (int i = 0; i < buttons.length; i++) {
            click(splash, buttons[i]);
            // Each click adds one toast, so the shown count climbs 1, 2, 3, 4.
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals(splash.getString(R.string.internet_connection_error_message), ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Only start() raised the count; unlike the online rate button, the offline buttons leave
        // it unchanged instead of setting -1.
        assertEquals(1, openCount());
    }

    /** Starts the splash and runs the rate check posted 3 s after start; returns the rate dialog, if shown. */
    private AlertDialog startAndWait(List<SplashActivity> screens) {
        // Each screen is kept so a later step can read what that screen started.
        screens.add(start());
        // Dialogs already shown by earlier starts are counted here, so only new ones are searched.
        int shown = ShadowDialog.getShownDialogs().size();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The expected text is rebuilt from the same string resource with the app name and store
        // name filled in.
        String rate = String.format(app().getString(R.string.rate_us_popup_message), "Photo Suit", "Google Play Store");
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
            TextView message = dialog.findViewById(android.R.id.message);
            // Dialogs without a standard message view give null and are skipped.
            if (message != null && rate.equals(message.getText().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void theFifthStartShowsTheRateDialogAndItsWaysOutStoreMinusOneOrZero() {
        List<SplashActivity> screens = new ArrayList<>();
        // Starts 1 to 4 raise the count to match and show no prompt; the fifth start shows it.
        for (int i = 1; i <= 4; i++) {
            assertNull("start " + i, startAndWait(screens));
            assertEquals(i, openCount());
        }
        AlertDialog dialog = startAndWait(screens);
        assertTrue(dialog.isShowing());

        // Rate: -1 for good, and the store page opens.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's dismissal and the store start run.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(-1, openCount());
        // screens.get(4) is the fifth screen, the one whose dialog was clicked.
        assertEquals(Uri.parse("market://details?id=com.pelvavex.photosuit"), shadowOf(screens.get(4)).getNextStartedActivity().getData());
        // With -1 stored, a later start neither prompts nor counts.
        assertNull(startAndWait(screens));
        assertEquals(-1, openCount());

        // No thanks, and a cancel: the count starts again from 0.
        AppUtils.putInt(app(), "app_open_count", 4);
        dialog = startAndWait(screens);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(0, openCount());

        AppUtils.putInt(app(), "app_open_count", 4);
        dialog = startAndWait(screens);
        // Cancelling the dialog, without any button, resets the count just as "no thanks" does.
        dialog.cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(0, openCount());
    }

    /** Back goes to the top window: a dialog showing over the screen, else the screen. */
    private static void pressBack(SplashActivity splash) {
        Dialog top = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing takes the press; once it is dismissed, the press
        // falls through to the screen.
        if (top != null && top.isShowing()) {
            top.onBackPressed();
        } else {
            splash.onBackPressed();
        }
    }

    @Test
    public void twoBackPressesWithinThreeSecondsFinishTheScreenAndOneDoesNot() {
        // The guard's timer is static and outlives a test, while the clock starts again at each
        // test: expire whatever an earlier test left, so this test holds in any order.
        ExitGuard.startTimer(0);
        SplashActivity splash = start();

        // The first press shows the exit toast and starts the 3 s window.
        pressBack(splash);
        assertFalse(splash.isFinishing());
        assertEquals(splash.getString(R.string.exit_app_message), ShadowToast.getTextOfLatestToast());

        // 3001 ms is past the window, so the next press counts as a first press again.
        ShadowLooper.idleMainLooper(3001, TimeUnit.MILLISECONDS);
        pressBack(splash);
        assertFalse("a press after the timer ran out starts it again", splash.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());

        // 2900 ms is still inside the window that the previous press restarted, so this press
        // finishes the screen.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        pressBack(splash);
        assertTrue(splash.isFinishing());

        // A store button leaves its progress view over the screen; back still reaches the screen.
        ShadowLooper.idleMainLooper(3001, TimeUnit.MILLISECONDS);
        SplashActivity again = start();
        // Share leaves its progress dialog showing over the screen.
        click(again, R.id.share_this_app_icon);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        pressBack(again);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(again.isFinishing());
        pressBack(again);
        // The second press finishes the screen right after the press that closed the dialog.
        assertTrue(again.isFinishing());
    }

    @Test
    public void theImageCachesAreClearedAfterMoreThanSevenDays() {
        // ImageLoader is a singleton, so this is the same cache that start() clears.
        MemoryCache cache = ImageLoader.getInstance().getMemoryCache();
        Bitmap probe = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

        cache.put("probe", probe);
        // Seven days back is not more than seven, so start keeps the probe and leaves the stored
        // date unchanged.
        AppUtils.putString(app(), "last_user_update", date(7));
        start();
        assertEquals(probe, cache.get("probe"));
        assertEquals(date(7), AppUtils.getString(app(), "last_user_update", ""));

        // Eight days back clears the memory cache and rewrites the stored date to today.
        AppUtils.putString(app(), "last_user_update", date(8));
        start();
        assertNull(cache.get("probe"));
        assertEquals(date(0), AppUtils.getString(app(), "last_user_update", ""));
    }

    @Test
    public void uncaughtExceptionsGoToCrashHandlerThenToTheHandlerBefore() {
        // The JVM-wide handler is saved so the finally block restores it for later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handed = new ArrayList<>();
        // A recording handler, which start is expected to wrap.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed.add(e));
        try {
            start();
            Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(installed instanceof CrashHandler);
            RuntimeException crash = new RuntimeException("crash");
            // Calling the installed handler directly must pass the same throwable on to the
            // handler that was set before start.
            installed.uncaughtException(Thread.currentThread(), crash);
            assertEquals(Collections.singletonList(crash), handed);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
