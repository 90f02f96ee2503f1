/*
 * Stands in for Google Play services' API client (Play services is a separate app on a phone).
 * Only the location API is served: connecting (b) reaches android.location.LocationManager and
 * reports a() to the connection callbacks on the main thread; disconnecting (c) drops the
 * location listeners registered through this client.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.f;

import java.util.ArrayList;
import java.util.List;

public class c {

    public interface b {
        void a(Bundle connectionHint);

        void a(int cause);
    }

    public interface c_2 {
        void a(ConnectionResult result);
    }

    public static class a {
        private final Context context;
        private b callbacks;
        private c_2 failedListener;

        public a(Context context) {
            this.context = context;
        }

        public a a(b callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public a a(c_2 failedListener) {
            this.failedListener = failedListener;
            return this;
        }

        public a a(Object api) {
            return this;
        }

        public c b() {
            return new c(context, callbacks, failedListener);
        }
    }

    private final Context context;
    private final b callbacks;
    private final c_2 failedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<LocationListener> listeners = new ArrayList<LocationListener>();
    private LocationManager locationManager;

    private final Runnable connected = new Runnable() {
        @Override
        public void run() {
            if (callbacks != null) callbacks.a((Bundle) null);
        }
    };

    private c(Context context, b callbacks, c_2 failedListener) {
        this.context = context;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    public void b() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            if (failedListener != null) failedListener.a(new ConnectionResult());
            return;
        }
        handler.post(connected);
    }

    public void c() {
        handler.removeCallbacks(connected);
        for (LocationListener listener : listeners) {
            locationManager.removeUpdates(listener);
        }
        listeners.clear();
        locationManager = null;
    }

    public void requestLocationUpdates(LocationRequest request, final f listener) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
        String provider = connectedManager().getBestProvider(criteria, true);
        if (provider == null) return;

        LocationListener forward = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.a(location);
            }
        };
        locationManager.requestLocationUpdates(provider, request.getInterval(), 0, forward, Looper.getMainLooper());
        listeners.add(forward);
    }

    public Location getLastLocation() {
        Location newest = null;
        for (String provider : connectedManager().getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    private LocationManager connectedManager() {
        if (locationManager == null) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return locationManager;
    }
}
