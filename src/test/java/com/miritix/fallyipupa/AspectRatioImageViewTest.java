/*
 * Measures AspectRatioImageView showing a 200x100 drawable, with the view built from attribute
 * sets. The tests check that it keeps the 2:1 ratio in each match mode. They also check that a
 * ratio of a named ancestor's width bounds the space it takes.
 */
package com.miritix.fallyipupa;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** A view with the given attributes showing a 200x100 drawable. */
	private AspectRatioImageView view(final String match, final String widthRatio, final String ancestor) {
		Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMatch, match);
		// widthRatio and parentViewId are set only together; without them the view sizes from the
		// measure specs alone.
		if (widthRatio != null) {
			builder.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentViewId, ancestor);
		}
		AttributeSet attrs = builder.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	private static int exactly(final int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	private static int atMost(final int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
	}

	@Test
	public void keepsTheDrawablesRatioForEachMatchMode() {
		AspectRatioImageView width = view("width", null, null);
		// In width mode, the exact 300 width fixes the height at 300 / 2 = 150.
		width.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(300, width.getMeasuredWidth());
		assertEquals(150, width.getMeasuredHeight());

		AspectRatioImageView height = view("height", null, null);
		// In height mode, the exact 300 height gives a width of 600, inside the 1000 allowed.
		height.measure(atMost(1000), exactly(300));
		assertEquals(600, height.getMeasuredWidth());
		assertEquals(300, height.getMeasuredHeight());

		AspectRatioImageView both = view("width|height", null, null);
		// With both bounded, a 300 width would need a height of 150, over the 100 allowed, so the
		// height limits the view to 200 x 100.
		both.measure(atMost(300), atMost(100));
		assertEquals(200, both.getMeasuredWidth());
		assertEquals(100, both.getMeasuredHeight());
	}

	@Test
	public void anAncestorByIdAndRatioShrinksTheSpace() {
		FrameLayout outer = new FrameLayout(activity);
		// The id the limited view names as its ancestor.
		outer.setId(android.R.id.text1);
		FrameLayout inner = new FrameLayout(activity);
		outer.addView(inner, new FrameLayout.LayoutParams(1000, 1000));
		// The ratio applies to this 400 width, not to the 1000 that the inner frame or the spec
		// offers.
		activity.setContentView(outer, new FrameLayout.LayoutParams(400, 1000));
		AspectRatioImageView limited = view("width", "0.5", "@android:id/text1");
		limited.setPadding(10, 0, 10, 0);
		inner.addView(limited);
		limited.measure(exactly(1000), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// 400 * 0.5 - 20 of padding leaves 180 for the drawable: 90 high.
		assertEquals(90, limited.getMeasuredHeight());
	}
}
