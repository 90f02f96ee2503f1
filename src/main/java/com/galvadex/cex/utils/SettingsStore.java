/*
 * Static getters and setters over the private SharedPreferences file named settings. It holds the
 * push token and channel, the login session, user points, location, a verify flag, and options for
 * paging, gallery timeout and outlet distance. Each setter opens its own editor and writes with
 * commit, which blocks the calling thread until the value reaches disk. Each getter returns its
 * own default when the key has never been set.
 */
package com.galvadex.cex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SettingsStore {

	public static String getPushToken(Context context) {
		// Returns the empty string until a token has been stored, for example before the first
		// onTokenRefresh.
		return getPreferences(context).getString("push_token", "");
	}

	public static void setLocation(Context context, int location) {
		Editor editor = getPreferences(context).edit();
		editor.putInt("location", location);
		editor.commit();
	}

	/**
	 * putBoolean takes a primitive, so passing null throws a NullPointerException when it is
	 * unboxed.
	 */
	public static void setUserVerify(Context context, Boolean verify) {
		Editor editor = getPreferences(context).edit();
		editor.putBoolean("user_verify", verify);
		editor.commit();
	}

	public static void setPushToken(Context context, String token) {
		Editor editor = getPreferences(context).edit();
		editor.putString("push_token", token);
		editor.commit();
	}

	public static void setShowOutletDistance(Context context, boolean enable) {
		Editor editor = getPreferences(context).edit();
		editor.putBoolean("show_outlet_distance", enable);
		editor.commit();
	}

	public static String getPushChannel(Context context) {
		return getPreferences(context).getString("push_channel", "");
	}

	public static void setOutletPageLimit(Context context, int limit) {
		Editor editor = getPreferences(context).edit();
		editor.putInt("outlet_page_limit", limit);
		editor.commit();
	}

	public static void setPushChannel(Context context, String channel) {
		Editor editor = getPreferences(context).edit();
		editor.putString("push_channel", channel);
		editor.commit();
	}

	public static String getLoginSession(Context context) {
		// The session is stored as a string and defaults to "0" when none is saved.
		return getPreferences(context).getString("login_session", "0");
	}

	public static void setPromotionPageLimit(Context context, int limit) {
		Editor editor = getPreferences(context).edit();
		editor.putInt("promotion_page_limit", limit);
		editor.commit();
	}

	public static void setLoginSession(Context context, String login_session) {
		Editor editor = getPreferences(context).edit();
		editor.putString("login_session", login_session);
		editor.commit();
	}

	public static String getUserPoint(Context context) {
		// Points are kept as a string with a default of "0", so callers must parse them before
		// doing arithmetic.
		return getPreferences(context).getString("user_point", "0");
	}

	public static void setGalleryTimeout(Context context, int timeout) {
		Editor editor = getPreferences(context).edit();
		editor.putInt("gallery_timeout", timeout);
		editor.commit();
	}

	public static void setUserPoint(Context context, String user_point) {
		Editor editor = getPreferences(context).edit();
		editor.putString("user_point", user_point);
		editor.commit();
	}

	public static int getLocation(Context context) {
		return getPreferences(context).getInt("location", 0);
	}

	public static int getOutletPageLimit(Context context) {
		// These defaults apply until the matching setter is called.
		return getPreferences(context).getInt("outlet_page_limit", 15);
	}

	public static int getPromotionPageLimit(Context context) {
		return getPreferences(context).getInt("promotion_page_limit", 10);
	}

	public static int getGalleryTimeout(Context context) {
		return getPreferences(context).getInt("gallery_timeout", 4);
	}

	public static boolean getShowOutletDistance(Context context) {
		// Distances are shown unless setShowOutletDistance has stored false.
		return getPreferences(context).getBoolean("show_outlet_distance", true);
	}

	private static SharedPreferences getPreferences(Context context) {
		// Every accessor goes through here. Android caches the SharedPreferences instance per
		// name, so repeated lookups return the same object.
		return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

}
