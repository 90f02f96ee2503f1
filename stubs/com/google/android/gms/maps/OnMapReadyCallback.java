package com.google.android.gms.maps;

/**
 * Stands in for Google Maps' OnMapReadyCallback.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
