package com.galvadex.cityexplorer;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Fragment_NavigationDrawerTest {

    /** Activity_Base commits no screen itself: the drawer opens the one the splash chose. */
    @Test
    public void firstRunOpensTheAccountScreen() {
        Fragment_NavigationDrawer.selectedPosition = -1;
        Intent intent = new Intent().putExtra("push_text", "");

        Activity_Base activity = Robolectric.buildActivity(Activity_Base.class, intent).setup().get();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("User Login"));
    }
}
