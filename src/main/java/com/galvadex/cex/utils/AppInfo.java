/*
 * Reads the installed app's version name and version code from the package manager. Either value
 * comes back as "" when the lookup fails.
 */
package com.galvadex.cex.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfo {

	public static String getVersionName(Context context) {
		PackageInfo pInfo = getPackageInfo(context);
		return pInfo == null ? "" : pInfo.versionName;
	}

	public static String getVersionCode(Context context) {
		PackageInfo pInfo = getPackageInfo(context);
		// The int code goes through String.valueOf, so a code of 12 becomes "12".
		return pInfo == null ? "" : String.valueOf(pInfo.versionCode);
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
