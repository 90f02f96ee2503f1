/*
 * Persists the last known location fields in the private "location" preferences, one key per
 * field, each written synchronously with commit. Doubles are stored as their raw 64-bit pattern in
 * a long, because preferences have no double type, and are read back bit for bit without loss.
 * Only latitude, longitude and time have getters, and getTime drives isLocationExpired.
 */
package com.galvadex.cex.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This helper simply saves and retrieves stored values
 */
public class LocationHelper {
	public static void saveLatitude(Context context, double latitude) {
		long longBits = Double.doubleToRawLongBits(latitude);
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("latitude", longBits);
		// commit writes to storage before returning, so calls from the main thread wait on disk.
		editor.commit();
	}
	public static void saveTime(Context context, long time) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("time", time);
		editor.commit();
	}
	/**
	 * The Float is unboxed for putFloat, so passing null throws NullPointerException; the same
	 * holds for bearing and speed.
	 */
	public static void saveAccuracy(Context context, Float accuracy) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat("accuracy", accuracy);
		editor.commit();
	}
	public static void saveProvider(Context context, String provider) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("provider", provider);
		editor.commit();
	}
	public static boolean isLocationExpired(Context context){
		// expired when older than 15 minutes or stamped in the future
		long age = System.currentTimeMillis() - getTime(context);
		// When no time was ever saved, getTime returns 0, so the age is the whole current epoch
		// time and the location counts as expired.
		if (age < 0 || age > 900000L) {
			return true;
		} else return false;
	}
	public static double getLatitude(Context context) {
		SharedPreferences prefs = getPrefs(context);
		// A missing key reads as 0.0, which cannot be told apart from a real reading of 0.
		long longBits = prefs.getLong("latitude", Double.doubleToLongBits(0.0d));
		return Double.longBitsToDouble(longBits);
	}
	public static void saveLongitude(Context context, double longitude) {
		long longBits = Double.doubleToRawLongBits(longitude);
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("longitude", longBits);
		editor.commit();
	}
	public static void saveBearing(Context context, Float bearing) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat("bearing", bearing);
		editor.commit();
	}
	public static double getLongitude(Context context) {
		SharedPreferences prefs = getPrefs(context);
		long longBits = prefs.getLong("longitude", Double.doubleToLongBits(0.0d));
		return Double.longBitsToDouble(longBits);
	}

	public static void saveAltitude(Context context, double altitude) {
		long longBits = Double.doubleToRawLongBits(altitude);
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("altitude", longBits);
		editor.commit();

	}

	public static void saveSpeed(Context context, Float speed) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat("speed", speed);
		editor.commit();
	}
	public static long getTime(Context context) {
		SharedPreferences prefs = getPrefs(context);
		return prefs.getLong("time", 0);
	}
	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("location", Context.MODE_PRIVATE);
	}
    
}
