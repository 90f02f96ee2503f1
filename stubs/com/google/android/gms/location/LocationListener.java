/*
 * Stands in for Google Play services' location listener: told each location the fused location
 * API (LocationServices.FusedLocationApi) passes on from android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
