/*
 * Stands in for Google Play services' LocationServices: a is the API token the client is built
 * with, b_3 the fused location API, which hands requests and the last location on to
 * android.location.LocationManager through the connected client.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.c;

public class h {

    public static final Object a = new Object();

    public static final FusedLocation b_3 = new FusedLocation();

    public static class FusedLocation {
        public void a(c client, LocationRequest request, f listener) {
            client.requestLocationUpdates(request, listener);
        }

        public Location a(c client) {
            return client.getLastLocation();
        }
    }
}
