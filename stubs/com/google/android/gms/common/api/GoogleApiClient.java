/*
 * Stands in for Google Play services' API client (Play services is a separate app on a phone).
 * Only the location API is served: connecting reaches android.location.LocationManager and
 * reports onConnected to the connection callbacks on the main thread; disconnecting drops the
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

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private ConnectionCallbacks callbacks;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Each call here replaces the earlier callbacks. Play services' builder keeps every
         * listener it is given.
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener failedListener) {
            this.failedListener = failedListener;
            return this;
        }

        /**
         * The API argument is ignored. The client serves location whatever it is built with.
         */
        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks, failedListener);
        }
    }

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<LocationListener> listeners = new ArrayList<LocationListener>();
    private LocationManager locationManager;

    private final Runnable connected = new Runnable() {
        @Override
        public void run() {
            if (callbacks != null) callbacks.onConnected(null);
        }
    };

    private GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    /**
     * With no location service, the failure is reported synchronously inside connect. onConnected
     * is posted and is always given a null hint.
     */
    public void connect() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            if (failedListener != null) failedListener.onConnectionFailed(new ConnectionResult());
            return;
        }
        handler.post(connected);
    }

    public void disconnect() {
        handler.removeCallbacks(connected);
        for (LocationListener listener : listeners) {
            locationManager.removeUpdates(listener);
        }
        listeners.clear();
        locationManager = null;
    }

    /**
     * Each call registers a new forwarder, so a listener that asks twice gets every fix twice. The
     * fused API replaces the earlier request for the same listener. When no enabled provider
     * matches, the call does nothing.
     */
    public void requestLocationUpdates(LocationRequest request, final com.google.android.gms.location.LocationListener listener) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
        String provider = connectedManager().getBestProvider(criteria, true);
        if (provider == null) return;

        LocationListener forward = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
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
