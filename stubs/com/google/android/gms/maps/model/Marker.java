/*
 * Stands in for Google Maps' Marker: a marker the map stand-in holds, made from the options it
 * was added with; nothing is drawn.
 */
package com.google.android.gms.maps.model;

public class Marker {

    private final MarkerOptions options;

    /**
     * The constructor is public here. Google Maps' Marker comes only from addMarker.
     */
    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }
}
