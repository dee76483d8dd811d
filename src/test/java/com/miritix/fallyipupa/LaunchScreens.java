/*
 * Finds every activity of this package that resolves for MAIN with the LAUNCHER category, sets
 * each one up with that launcher intent, calls AppHost.run(), then prints its title and the text
 * of its visible views. setup() takes each activity through its lifecycle up to visible before
 * anything is printed.
 */
package com.miritix.fallyipupa;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command's host (README): starts each screen that the manifest lists as a launcher
 * entry, as a launcher would, and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchScreens {
	@Test
	public void start() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final AppHost host = new AppHost();
		final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
			final Activity screen = Robolectric.buildActivity(
					Class.forName(info.activityInfo.name).asSubclass(Activity.class),
					new Intent(launcher).setClassName(app, info.activityInfo.name)).setup().get();
			host.run();
			System.out.println("== " + screen.getTitle());
			print(screen.getWindow().getDecorView());
		}
	}

	/**
	 * Walks the view tree depth first; a view that is not VISIBLE is skipped along with all its
	 * children, and only TextViews with non-empty text are printed.
	 */
	private static void print(final View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
