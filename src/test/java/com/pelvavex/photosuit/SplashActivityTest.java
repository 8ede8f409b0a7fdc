package com.pelvavex.photosuit;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void startsWithMenuAndPromotedApps() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Create", ((TextView) activity.findViewById(R.id.start_editing_text)).getText().toString());
        assertEquals(activity.getString(R.string.default_name_message), ((TextView) activity.findViewById(R.id.first_app_name)).getText().toString());
    }
}
