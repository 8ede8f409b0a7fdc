/*
 * Checks that a freshly set up SplashActivity shows its three entry labels and, before any app
 * data is stored, shows the placeholder name in all three promoted-app slots.
 */
package com.pelvavex.photosuit;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends AppTest {

    private static String text(Activity activity, int id) {
        // The cast assumes the id names a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startsWithThreeEntriesAndThreePromotedSlots() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Create", text(activity, R.id.start_editing_text));
        assertEquals("Wallpapers", text(activity, R.id.show_my_gallery_text));
        assertEquals("My Works", text(activity, R.id.show_my_works_text));
        // No app data yet: the three slots wait with the placeholder name.
        String waiting = activity.getString(R.string.default_name_message);
        assertEquals(waiting, text(activity, R.id.first_app_name));
        assertEquals(waiting, text(activity, R.id.second_app_name));
        assertEquals(waiting, text(activity, R.id.third_app_name));
    }
}
