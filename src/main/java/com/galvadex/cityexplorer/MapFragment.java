/*
 * newInstance and withArguments put the location list in a static field and the title and
 * "outlets" flag in the arguments. onCreateView asks the MapView for its map, which arrives later
 * in onMapReady. onMapReady adds the markers and records each marker's location in markerMap for
 * tap lookups. The action bar shows the title and a back arrow, and the arrow leads to
 * onBackPressed.
 */
package com.galvadex.cityexplorer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.galvadex.cex.model.LocationInfo;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;

/**
 * One marker per location, labelled with its area. When "outlets" is set, each location's name is
 * an outlet id and a marker's tap opens that outlet's details.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Static rather than stored in the Bundle, so every instance draws the list most recently
     * passed to withArguments.
     */
    private static List<LocationInfo> locations;

    /**
     * Belongs to this fragment only and is filled in onMapReady, which lets a tapped marker be
     * traced back to its location.
     */
    private HashMap<com.google.android.gms.maps.model.Marker, LocationInfo> markerMap = new HashMap<>();

    public static Fragment newInstance(String title, List<LocationInfo> locationList, boolean outlets) {
        return withArguments(new MapFragment(), title, locationList, outlets);
    }

    /**
     * Shared by both classes, so LocationMapFragment gets exactly the same arguments.
     */
    static Fragment withArguments(MapFragment fragment, String title, List<LocationInfo> locationList, boolean outlets) {
        locations = locationList;
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean("outlets", outlets);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // False shows the back arrow, whose taps the drawer toggle sends to onBackPressed.
        Fragment_NavigationDrawer.drawerToggle.setDrawerIndicatorEnabled(false);
        setHasOptionsMenu(true);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides a keyboard left open by the previous screen. getView is set here because
        // onActivityCreated runs after onCreateView.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Leaves the menu empty; only the title shows.
        menu.clear();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getArguments().getString("title"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);
        MapView mapView = (MapView) rootView.findViewById(R.id.fragment_map_view);
        // The map arrives later through onMapReady, and no markers appear until it does.
        mapView.getMapAsync(this);
        return rootView;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        for (LocationInfo location : locations) {
            com.google.android.gms.maps.model.Marker marker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(location.getLatitude(), location.getLongitude()))
                    .title(location.getArea())
                    .snippet(location.getAddress()));
            markerMap.put(marker, location);
        }

        // Without "outlets", a marker tap keeps the map's default behaviour and shows the info
        // window.
        if (getArguments().getBoolean("outlets")) {
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
                    Intent intent = new Intent(getActivity(), Activity_MerchantDetails.class);
                    // The marker's location name goes to the details screen as "using_id".
                    intent.putExtra("using_id", markerMap.get(marker).getName());
                    startActivity(intent);
                    // Returning true consumes the tap, so the map neither opens the info window
                    // nor moves the camera.
                    return true;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the back arrow turned on in onActivityCreated.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
