/*
 * Gives the app's display name, preferring the label's string resource and falling back to the
 * label the package manager loads.
 */
package com.miritix.fallyipupa;

import android.content.Context;

/**
 * The app's name as the screens show it in share texts.
 */
public final class AppDisplayInfo {
	private AppDisplayInfo() {
	}

	/** The string resource of the app's label, or 0 when the label is not a resource. */
	public static int getNameResId(final Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The string with that id, or the app's label when the id is not a string resource. */
	public static String getName(final Context context, final int resId) {
		// Ids of 0 or below skip getString, so getName(context, getNameResId(context)) works
		// whether the label is a resource or a literal string.
		if (resId > 0) {
			return context.getString(resId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
