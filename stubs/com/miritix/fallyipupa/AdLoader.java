package com.miritix.fallyipupa;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens call: no ad service is part of this build, so nothing
 * is loaded and the ad layout stays empty.
 */
public final class AdLoader {
	private AdLoader() {
	}

	public static void loadContentAd(final Activity activity, final LinearLayout adLayout) {
	}

	public static void refresh() {
	}
}
