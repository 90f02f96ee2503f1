/*
 * A started service that asks the network and GPS providers for one location fix each, stores the
 * first fix through LocationHelper, and stops once a fix arrives. Both requests are made in
 * onCreate, so starting a service that is already running issues no new request. Whichever
 * provider answers first saves its values and calls stopSelf, and onDestroy then removes both
 * listeners, which cancels the other provider's pending request. A missing permission or a missing
 * provider is logged, and that request is skipped.
 */
package com.galvadex.cex.utils;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class LocationIntentService extends Service {

	/**
	 * Obtained lazily by ensureLocationManager, which onCreate calls before any request.
	 */
	private LocationManager locationManager = null;

	/**
	 * Index 0 is the GPS listener and index 1 the network listener; onCreate relies on this order.
	 * The provider name is only logged.
	 */
	ProviderListener[] listeners = { new ProviderListener(LocationManager.GPS_PROVIDER),
			new ProviderListener(LocationManager.NETWORK_PROVIDER) };

	private void ensureLocationManager() {
		if (locationManager == null) {
			locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
		}
	}

	private class ProviderListener implements LocationListener {

		public ProviderListener(String provider) {
			Log.e("LocationIntentService", "LocationListener " + provider);
		}

		@Override
		public void onLocationChanged(Location location) {
			Log.d("LocationIntentService", "onLocationChanged: " + location);
			// Removes only this listener, so later fixes from the same provider are not saved
			// again; the other listener stays registered until onDestroy.
			locationManager.removeUpdates(this);
			LocationHelper.saveAccuracy(LocationIntentService.this, Float.valueOf(location.getAccuracy()));
			LocationHelper.saveAltitude(LocationIntentService.this, location.getAltitude());
			LocationHelper.saveBearing(LocationIntentService.this, Float.valueOf(location.getBearing()));
			LocationHelper.saveLatitude(LocationIntentService.this, location.getLatitude());
			LocationHelper.saveLongitude(LocationIntentService.this, location.getLongitude());
			LocationHelper.saveProvider(LocationIntentService.this, location.getProvider());
			LocationHelper.saveSpeed(LocationIntentService.this, Float.valueOf(location.getSpeed()));
			LocationHelper.saveTime(LocationIntentService.this, location.getTime());
			// The service stops only after a fix arrives; if no provider ever answers, it keeps
			// running.
			LocationIntentService.this.stopSelf();
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.e("LocationIntentService", "onProviderDisabled: " + provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.e("LocationIntentService", "onProviderEnabled: " + provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.e("LocationIntentService", "onStatusChanged: " + provider);

		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		ensureLocationManager();
		try {
			// A null Looper delivers callbacks on the calling thread's looper; onCreate runs on
			// the main thread, so fixes arrive on the main thread.
			locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, listeners[1], null);
		} catch (SecurityException e) {
			Log.i("LocationIntentService", "fail to request location update, ignore", e);
		} catch (IllegalArgumentException e) {
			Log.d("LocationIntentService", "network provider does not exist, " + e.getMessage());
		}
		try {
			locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, listeners[0], null);
		} catch (SecurityException e) {
			Log.i("LocationIntentService", "fail to request location update, ignore", e);
		} catch (IllegalArgumentException e) {
			Log.d("LocationIntentService", "gps provider does not exist, " + e.getMessage());
		}
	}

	// gets called when the service get started by another component
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// If the system kills the process, the service is not restarted until something starts it
		// again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (locationManager != null) {
			// Each listener is removed even if its request failed; errors are logged and ignored
			// so the other listener is still removed.
			for (int i = 0; i < listeners.length; i++) {
				try {
					locationManager.removeUpdates(listeners[i]);
				} catch (Exception ex) {
					Log.i("LocationIntentService", "fail to remove location listners, ignore", ex);
				}
			}
		}
	}

}
