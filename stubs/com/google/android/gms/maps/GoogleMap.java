package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.c;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Google Maps' GoogleMap: holds the markers it is given, draws nothing, and hands a
 * marker tap (clickMarker) to the marker click listener.
 */
public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(c marker);
    }

    private final List<c> markers = new ArrayList<c>();
    private OnMarkerClickListener markerClickListener;

    public c addMarker(MarkerOptions options) {
        c marker = new c(options);
        markers.add(marker);
        return marker;
    }

    public List<c> getMarkers() {
        return markers;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public boolean clickMarker(c marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }
}
