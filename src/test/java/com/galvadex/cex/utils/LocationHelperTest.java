/*
 * Saves a latitude, a longitude and the current time, then checks that the fix is not expired and
 * the coordinates read back exactly.
 */
package com.galvadex.cex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {

    /** A fix saved as the splash saves it is current and gives the outlet search its coordinates. */
    @Test
    public void keepsSavedFix() {
        Context context = RuntimeEnvironment.getApplication();
        LocationHelper.saveLatitude(context, 2.7258);
        LocationHelper.saveLongitude(context, 101.9424);
        // Stamped with the current time, so the fix is as fresh as it can be.
        LocationHelper.saveTime(context, System.currentTimeMillis());

        assertFalse(LocationHelper.isLocationExpired(context));
        // A delta of 0 requires the stored double to come back bit for bit.
        assertEquals(2.7258, LocationHelper.getLatitude(context), 0);
        assertEquals(101.9424, LocationHelper.getLongitude(context), 0);
    }
}
