/*
 * Sets up each screen by calling the subclass hooks in lifecycle order. onCreate runs the
 * setContentView() hook right after the superclass, so subclasses can look up their views as soon
 * as super.onCreate returns. It then shows the title bar, with an up arrow only when a parent
 * screen exists, or hides it. onPostCreate hands the screen the resolved primary colour. It also
 * posts onDelayedAdLoad to the window's view, so that call runs on a later pass of the main loop
 * and not during creation.
 */
package com.miritix.fallyipupa;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: it sets the content view through the setContentView() hook and the title
 * bar, then tells the screen the title bar's colour (onToolbarSwatchReady) and, once the screen is
 * shown, that ads may load (onDelayedAdLoad).
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/** Answers questions about a screen's navigation. */
	public static class ActivityHelper {
		/**
		 * True when the activity names a parent screen to go up to. The navigation style (every
		 * screen passes "material") does not change the answer.
		 */
		public boolean isParentReachable(final Activity activity, final String style) {
			// Only the number of parent class names decides the answer: a screen of another type,
			// or one whose array is empty, has no parent.
			return activity instanceof AndromoActivity
					&& ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		final ActionBar bar = getSupportActionBar();
		if (bar != null) {
			if (isToolbarEnabled()) {
				// The up arrow follows the subclass's isParentReachable, and a tap on it arrives
				// in onOptionsItemSelected as android.R.id.home.
				bar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				bar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		final int barColor = ThemeAttributes.resolveColor(this, R.attr.colorPrimary);
		// A resolved colour of 0 is passed as -1, the value for none, and the content colour is
		// always -1; so a result of 0 gives (-1, -1).
		onToolbarSwatchReady(barColor != 0 ? barColor : -1, -1);
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	public void setToolbarTitle(final int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * The end of a screen's onCreateOptionsMenu, after it inflated its menu; true shows the menu.
	 * This base adds no items of its own, whatever addCommonItems says (the screens pass false).
	 */
	public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu,
			final boolean addCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up closes this screen instead of starting the parent, so the user returns to the
			// screen beneath it.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Called once the screen is shown. */
	public void onDelayedAdLoad() {
	}

	/**
	 * The title bar's colour and the colour of its content, -1 for none; called after onCreate.
	 */
	protected void onToolbarSwatchReady(final int titleBarColor, final int titleBarContentColor) {
	}

	/** Calls setContentView(int) with the screen's layout. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/** The class names of the screens this one goes up to. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();
}
