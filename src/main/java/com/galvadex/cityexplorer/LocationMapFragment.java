/*
 * Uses MapFragment's arguments, markers and tap handling unchanged; only the class made by
 * newInstance differs, so "outlets" still decides whether a marker tap opens outlet details.
 */
package com.galvadex.cityexplorer;

import android.support.v4.app.Fragment;

import com.galvadex.cex.model.LocationInfo;

import java.util.List;

/**
 * The map of an event's exhibitor locations.
 */
public class LocationMapFragment extends MapFragment {

    public static Fragment newInstance(String title, List<LocationInfo> locationList, boolean outlets) {
        return withArguments(new LocationMapFragment(), title, locationList, outlets);
    }
}
