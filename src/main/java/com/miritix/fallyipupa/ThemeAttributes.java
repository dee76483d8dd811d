/*
 * Reads colours and resource ids from a context's theme, either by resolving the attribute or
 * through obtainStyledAttributes with a fallback colour. getThemedContext wraps a context so that
 * these lookups, and inflation, use another theme.
 */
package com.miritix.fallyipupa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Values of the current theme's attributes.
 */
public final class ThemeAttributes {
	private ThemeAttributes() {
	}

	/** The colour an attribute names, or 0 when the theme does not set it. */
	public static int resolveColor(final Context context, final int attr) {
		final TypedValue value = new TypedValue();
		// resolveRefs is true, so references are followed to the final value.
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		// A literal colour is its data. Anything else is loaded by resource id, which is how a
		// colour resource or colour state list is read.
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
	}

	/** The resource (a style, for instance) an attribute names, or 0 when the theme does not set it. */
	public static int resolveResourceId(final Context context, final int attr) {
		final TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(final Context context, final int theme) {
		return new ContextThemeWrapper(context, theme);
	}

	public static int getPrimaryTextColor(final Context context) {
		return readColor(context, android.R.attr.textColorPrimary, Color.BLACK);
	}

	public static int getSecondaryTextColor(final Context context, final int fallback) {
		return readColor(context, android.R.attr.textColorSecondary, fallback);
	}

	private static int readColor(final Context context, final int attr, final int fallback) {
		final TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		try {
			// The fallback is returned when the theme does not hold the attribute; finally
			// recycles the array even if getColor throws.
			return array.getColor(0, fallback);
		} finally {
			array.recycle();
		}
	}
}
