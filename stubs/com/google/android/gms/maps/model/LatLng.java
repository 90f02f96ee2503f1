/*
 * Both values are kept as given. Google Maps' LatLng clamps latitude and wraps longitude.
 */
package com.google.android.gms.maps.model;

/**
 * Stands in for Google Maps' LatLng.
 */
public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
