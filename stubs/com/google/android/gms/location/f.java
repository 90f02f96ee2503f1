/*
 * Stands in for Google Play services' location listener: told each location the fused location
 * API (h.b_3) passes on from android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface f {
    void a(Location location);
}
