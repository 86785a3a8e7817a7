/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio inside the space the layout
 * offers. The constructor reads fixed styled attributes once, and onMeasure uses them on every
 * measure pass. The available size can first be capped at a ratio of a named ancestor's size.
 * Then, depending on the fit flags, an exact width and/or height is derived from the drawable's
 * intrinsic proportions before ImageView measures with it.
 */
package com.NorriRix.healty.chudev;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, 
		int defaultStyle) {
		super(context, attrs, defaultStyle);
		TypedArray a = context.obtainStyledAttributes(
			attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);
		// The fitDimension value is a bit set: 1 fits width, 2 fits height, 3 fits both, and 0 or
		// a missing value leaves normal ImageView measuring.
		int fitDimensionFlags = a.getInt(
			R.styleable.AspectRatioImageView_fitDimension,
			0);
		fitWidth = ( fitDimensionFlags & 1 ) == 1;
		fitHeight = ( fitDimensionFlags & 2 ) == 2;
		// A parentId of -1 means no ancestor cap; both ratios default to 1, which also disables
		// the cap.
		parentId = a.getResourceId(
			R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = a.getFloat(
			R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(
			R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = 0;
		int heightSize = 0;
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		widthSize = MeasureSpec.getSize(widthMeasureSpec);
		heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Get the size available for content.
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) -
			paddingWidth;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) -
			paddingHeight;

		// If we have a parent, we want to ensure our size is equal to 
		// (or less than) than its size times a ratio.
		if (parentId != -1 && (
			widthRatio != 1 || heightRatio != 1)) {
			// Try to find our parent view.
			View parentView = null;
			ViewParent parent = getParent();
			// The window's root has a parent that is not a View, where the walk ends.
			while (parent instanceof View) {
				View view = (View)parent;
				if (view.getId() == parentId) {
					parentView = view;
					break;
				}
				parent = view.getParent();
			}

			// We might have a parent.
			if (parentView != null) {
				// Get the parent view's size including
				// its padding.
				ViewGroup.LayoutParams p =
					parentView.getLayoutParams();
				if (p != null) {
					double parentAvailableWidth;
					// A fixed layout size in pixels is preferred; MATCH_PARENT and WRAP_CONTENT
					// are negative, so those cases use the parent's last measured size, which is 0
					// before its first measure.
					if(p.width > 0) {
						parentAvailableWidth = p.width;
					} else {
						parentAvailableWidth =
							parentView.getMeasuredWidth();
					}
					// Example: a parent 1000 px wide, widthRatio 0.5 and 20 px of padding give a
					// cap of 480.
					parentAvailableWidth *= widthRatio;
					parentAvailableWidth -= paddingWidth;
					double parentAvailableHeight;
					if(p.height > 0) {
						parentAvailableHeight = p.height;
					} else {
						parentAvailableHeight =
							parentView.getMeasuredHeight();
					}
					parentAvailableHeight *= heightRatio;
					parentAvailableHeight -= paddingHeight;
					// A cap of zero or less is ignored, so an unmeasured parent never shrinks the
					// view to nothing.
					if(parentAvailableWidth > 0) {
						if(availableWidth > parentAvailableWidth) {
							availableWidth = parentAvailableWidth;
						}
					}
					if(parentAvailableHeight > 0) {
						if(availableHeight > parentAvailableHeight) {
							availableHeight = parentAvailableHeight;
						}
					}
				}
			}
		}

		Drawable d = this.getDrawable();
		if (d != null) {
			if (fitWidth && fitHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, and those fall back to default
				// measuring.
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Example: 480 by 800 available and a 200 by 100 drawable give factor min(2.4,
					// 8) = 2.4, so the content becomes 480 by 240, plus padding, with adding 0.5
					// rounding to the nearest pixel.
					double factor = Math.min(
						Math.abs(availableWidth / intrinsicWidth),
						Math.abs(availableHeight / intrinsicHeight));
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(
							(int)(factor * intrinsicWidth + 0.5) +
							paddingWidth,
							MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(
							(int)(factor * intrinsicHeight + 0.5) +
							paddingHeight,
							MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec,
						heightMeasureSpec);
				}
			} else if (fitWidth) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0) {
					// Use the specified width and adjust the height to match.
					super.onMeasure(widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(
							(int)(0.5 + availableWidth *
							intrinsicHeight / intrinsicWidth) +
							paddingHeight,
							MeasureSpec.EXACTLY
							));
				} else {
					super.onMeasure(widthMeasureSpec,
						heightMeasureSpec);
				}
			} else if (fitHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					// Use the specified height and adjust the width to match.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(
							(int)(0.5 + availableHeight *
							intrinsicWidth / intrinsicHeight) +
							paddingWidth,
							MeasureSpec.EXACTLY
							),
						heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec,
						heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec,
					heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
