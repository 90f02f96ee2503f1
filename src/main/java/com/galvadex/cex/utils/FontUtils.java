/*
 * Loads the font asset once and returns that same Typeface on every later call, whatever Context
 * is passed.
 */
package com.galvadex.cex.utils;

import android.content.Context;
import android.graphics.Typeface;

public class FontUtils {
	private static Typeface typeface;

	public static Typeface getTypeface(Context context) {
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), "fonts/dinlight.ttf");
		}
		return typeface;
	}
}
