/*
 * Stands in for Google Play services' LocationServices: API is the token the client is built
 * with, FusedLocationApi the fused location API, which hands requests and the last location on to
 * android.location.LocationManager through the connected client.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

    /**
     * API is a bare Object here, not a typed Api token, and addApi ignores it.
     */
    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            client.requestLocationUpdates(request, listener);
        }

        public Location getLastLocation(GoogleApiClient client) {
            return client.getLastLocation();
        }
    }
}
