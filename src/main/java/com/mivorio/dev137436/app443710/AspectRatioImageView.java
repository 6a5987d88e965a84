/*
 * Image view that sizes itself from its drawable's shape. The constructor reads an adjust mode, an
 * optional ancestor id and two ratios from XML attributes once. onMeasure can shrink the available
 * space to a ratio of that ancestor's size when the ancestor is found. It then turns the
 * drawable's intrinsic aspect into exact width and height specs and passes them to ImageView's own
 * measurement.
 */
package com.mivorio.dev137436.app443710;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int ratioAnchorId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		int mode = a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0);
		
		// The mode is a bit set: 1 sets adjustWidth, 2 sets adjustHeight and 3 sets both. The
		// default 0 sets neither, so onMeasure falls back to plain ImageView measuring.
		adjustWidth = ((mode & 1) == 1);
		adjustHeight = ((mode & 2) == 2);

		// Defaults to NO_ID, which skips the ancestor search in onMeasure.
		ratioAnchorId = a.getResourceId(R.styleable.AspectRatioImageView_aspectAnchor, View.NO_ID);
		// Both ratios default to 1; if both stay 1, the anchor is ignored even when it is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatioX, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatioY, 1f);
		
        // Recycling returns the TypedArray to the framework, so every value is copied into a field
        // before this call.
        a.recycle();		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		// This is the content space left after padding, and it is negative if the padding exceeds
		// the spec size.
		double widthSizeMax = (double)MeasureSpec.getSize(widthMeasureSpec) - (double)hPadding;
		double heightSizeMax = (double)MeasureSpec.getSize(heightMeasureSpec) - (double)vPadding;

		if (ratioAnchorId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent parent = getParent();

			// Walks up the parents until the anchor id matches or a parent that is not a View ends
			// the search.
			while (parent != null) {
				if (parent instanceof View) {
					View anchor = (View) parent;

					if (anchor.getId() == ratioAnchorId) {
						ViewGroup.LayoutParams parms = anchor.getLayoutParams();

						if (parms != null) {
							double anchorWidth;
							double anchorHeight;

							// A fixed layout size wins. MATCH_PARENT and WRAP_CONTENT are
							// negative, so they fall back to the anchor's last measured size. For
							// example, width 400, ratio 0.5 and padding 20 give 180.
							if (parms.width > 0) {
								anchorWidth = parms.width * widthRatio - hPadding;
							} else {
								anchorWidth = anchor.getMeasuredWidth() * widthRatio - hPadding;
							}

							if (parms.height > 0) {
								anchorHeight = parms.height * heightRatio - vPadding;
							} else {
								anchorHeight = anchor.getMeasuredHeight() * heightRatio - vPadding;
							}

							// The anchor can only lower a limit, never raise it, and a result of
							// zero or less is ignored.
							heightSizeMax = (anchorHeight > 0.0 && heightSizeMax > anchorHeight ? anchorHeight : heightSizeMax);
							widthSizeMax = (anchorWidth > 0.0 && widthSizeMax > anchorWidth ? anchorWidth : widthSizeMax);

						}

						// Stops at the first ancestor with the id, even when its layout params are
						// null.
						break;
					}

					parent = anchor.getParent();
				} else {
					break;
				}
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double intrinsicWidth = (double) d.getIntrinsicWidth();
				double intrinsicHeight = (double) d.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1, which skips this branch and
				// measures normally.
				if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
					double widthScale = Math.abs(widthSizeMax / intrinsicWidth);
					double heightScale = Math.abs(heightSizeMax / intrinsicHeight);
					// The smaller scale keeps both limits. For example, 200 x 300 of space and a
					// 100 x 50 drawable give scales 2 and 6, so the result is 200 x 100.
					double scale = Math.min(widthScale, heightScale);
					// Adding 0.5 rounds to the nearest pixel before the int cast truncates.
					int width = (int)((intrinsicWidth * scale) + 0.5);
					int height = (int)((intrinsicHeight * scale) + 0.5);

					// Padding is added back because an exact spec covers the whole view, not just
					// the content.
					super.onMeasure(MeasureSpec.makeMeasureSpec(width + hPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(height + vPadding, MeasureSpec.EXACTLY));

					return;
				}
			} else if (adjustWidth) {
				double intrinsicWidth = (double) d.getIntrinsicWidth();

				if (intrinsicWidth > 0.0) {
					double intrinsicHeight = (double) d.getIntrinsicHeight();
					// Height follows the width limit; for example, 300 of width and a 100 x 50
					// drawable give 150. The width spec passes through unchanged.
					int height = (int)((intrinsicHeight * widthSizeMax / intrinsicWidth) + 0.5);

					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(height + vPadding, MeasureSpec.EXACTLY));

					return;
				}
			} else if (adjustHeight) {
				double intrinsicHeight = (double) d.getIntrinsicHeight();

				if (intrinsicHeight > 0.0) {
					double intrinsicWidth = (double) d.getIntrinsicWidth();
					// Width follows the height limit, and the height spec passes through
					// unchanged.
					int width = (int)((intrinsicWidth * heightSizeMax / intrinsicHeight) + 0.5);

					super.onMeasure(MeasureSpec.makeMeasureSpec(width + hPadding, MeasureSpec.EXACTLY),
							heightMeasureSpec);

					return;
				}
			}
		}

		// Reached with no drawable, with mode 0, or when the drawable lacks the intrinsic size
		// that the branch needs.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
