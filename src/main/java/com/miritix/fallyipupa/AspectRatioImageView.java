package com.miritix.fallyipupa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to keep its drawable's aspect ratio, deriving the height
 * from the width, the width from the height, or fitting both into the available space.
 * The available space can be limited to a ratio of the size of an ancestor view
 * with a given id.
 */
public class AspectRatioImageView extends ImageView {
	
	/**
	 * Axis flags from the aspectMatch attribute. With both set the drawable is fitted inside the
	 * available box; with only one set, the other axis is derived from it.
	 */
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The aspectMatch attribute holds axis flags: 1 = match width, 2 = match height
		matchWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x01) == 0x01);
		matchHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x02) == 0x02);
		// NO_ID means no ancestor limit; onMeasure checks for exactly this value.
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		
		// Default size of the image view is defined by the measure specs
		double maxWidth = (double)widthSize - paddingWidth;
		double maxHeight = (double)heightSize - paddingHeight;

		// If necessary, limit size of the image view by ratio to the parent view if it's an ancestor
		if (this.parentViewId != View.NO_ID && (this.widthRatio != 1 || this.heightRatio != 1)) {
			// The walk ends at the first parent that is not a View. An id not found among the
			// ancestors leaves the limits unchanged.
			for (ViewParent ancestor = getParent(); ancestor instanceof View; ancestor = ancestor.getParent()) {
				View parent = (View)ancestor;
				
				if (parent.getId() == this.parentViewId) {
					
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						// A positive layout size is a fixed pixel size. MATCH_PARENT and
						// WRAP_CONTENT are negative, so those fall back to the measured size.
						// Example: width 400, ratio 0.5 and padding 20 give 180.
						double tmpWidth = ((params.width > 0) ? params.width : parent.getMeasuredWidth()) * this.widthRatio - paddingWidth;
						double tmpHeight = ((params.height > 0) ? params.height : parent.getMeasuredHeight()) * this.heightRatio - paddingHeight;
						// The ancestor limit can only shrink the space, and it is ignored when not
						// positive.
						if (tmpWidth > 0 && maxWidth > tmpWidth) {
							maxWidth = tmpWidth;
						}
						
						if (tmpHeight > 0 && maxHeight > tmpHeight) {
							maxHeight = tmpHeight;
						}
					}
					
					break;
				}
			}
		}
		
		Drawable d = getDrawable();
		if (d != null) {
			if (matchWidth && matchHeight) {
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
		
				// Intrinsic image size can be reported as -1,-1 for state lists, etc.
				if (w > 0 && h > 0) {
					// The smaller scale keeps both axes inside the box. Example: box 300x100 and
					// drawable 200x100 give scales 1.5 and 1.0, so the result is 200x100.
					double sizeMultiplier = Math.min(Math.abs(maxWidth/w), Math.abs(maxHeight/h));
					w *= sizeMultiplier;
					h *= sizeMultiplier;
					// Adding 0.5 before the int cast rounds to nearest. Padding is added back
					// because the limits excluded it.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(w + 0.5d) + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(h + 0.5d) + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) {
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
	
				// Intrinsic image size can be reported as -1,-1 for state lists, etc.
				if (w > 0) {
					// Only the height is forced; the width spec passes through unchanged. Example:
					// max width 300, drawable 200x100 and no padding give height 150.
					int newHeight = (int)((maxWidth * h / w) + 0.5d) + paddingHeight;
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) {
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
	
				// Intrinsic image size can be reported as -1,-1 for state lists, etc.
				if (h > 0) {
					// Mirror of the width case: the width is forced from the height.
					int newWidth = (int)((maxHeight * w / h) + 0.5d) + paddingWidth;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
}
