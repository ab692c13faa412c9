package com.evnotro.nickyjamnewsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself to the aspect ratio of its drawable,
 * optionally limited to a fraction of the size of a given ancestor view.
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean		fixWidth;	// keep the measured width and derive the height from the drawable's aspect ratio
	private final boolean		fixHeight;	// keep the measured height and derive the width from the drawable's aspect ratio
	/**
	 * Resource id of the ancestor whose size limits this view; -1 when parent_id is unset, which
	 * turns the limit off.
	 */
	private final int			parentId;
	/**
	 * Fractions of the ancestor's size, both defaulting to 1; the limit applies only when one of
	 * them differs from 1.0.
	 */
	private final double		widthRatio;
	private final double		heightRatio;
	
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}


	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		
		// Parse the XML attributes
		final TypedArray arr =
				context.obtainStyledAttributes(attrs,
						R.styleable.AspectRatioImageView, defStyleAttr, 0);
		
		// fix_dimensions is a bit set: 0x01 fixes width, 0x02 fixes height, 3 fixes both, and 0
		// leaves plain ImageView measuring.
		fixWidth = (arr.getInt(R.styleable.AspectRatioImageView_fix_dimensions, 0) & 0x01) == 0x01;
		fixHeight = (arr.getInt(R.styleable.AspectRatioImageView_fix_dimensions, 0) & 0x02) == 0x02;
		parentId = arr.getResourceId(R.styleable.AspectRatioImageView_parent_id, View.NO_ID);
		widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_width_ratio, 1);
		heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_height_ratio, 1);

		arr.recycle();
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		@SuppressWarnings("unused")
		final int boundsWidth = MeasureSpec.getSize(widthMeasureSpec);
		@SuppressWarnings("unused")
		final int boundsHeight = MeasureSpec.getSize(heightMeasureSpec);

		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();

		// These are content sizes with padding excluded; padding is added back before a spec goes
		// to super.
		double finalWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double finalHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		// Limit the size to the given fraction of the size of the ancestor with the configured id.
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parent = (View) getParent();
			while (parent != null) {
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
					if (layoutParams != null) {
						double width;
						double height;
						// A positive layout size wins; match_parent or wrap_content fall back to
						// the ancestor's measured size.
						if (layoutParams.width > 0) {
							width = layoutParams.width;
						} else {
							width = parent.getMeasuredWidth();
						}
						if (layoutParams.height > 0) {
							height = layoutParams.height;
						} else {
							height = parent.getMeasuredHeight();
						}
						// Example: ancestor 1000 wide, widthRatio 0.5 and padding 20 give a
						// content width limit of 480. A non-positive limit is ignored.
						width *=  widthRatio;
						width -= horizontalPadding;
						height *= heightRatio;
						height -= verticalPadding;
						double maxWidth = width;
						double maxHeight = height;
						if (maxWidth > 0) {
							if (finalWidth > maxWidth) {
								finalWidth = maxWidth;
							}
						}
						if (maxHeight > 0) {
							if (finalHeight > maxHeight) {
								finalHeight = maxHeight;
							}
						}
					}
					// Only the nearest ancestor with the id counts; with no match the size is not
					// limited.
					break;
				}
				parent = (View) parent.getParent();
			}
		}

		final Drawable d = this.getDrawable();
		if (d != null) {
			if (fixWidth && fixHeight) {
				final double intrinsicWidth = d.getIntrinsicWidth();
				final double intrinsicHeight = d.getIntrinsicHeight();
				// Drawables with no intrinsic size report -1 and fall through to the default
				// measure.
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// An unspecified side, such as the height inside a vertical scroll view, sets no
					// limit.
					final double scaleW = widthMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : finalWidth / intrinsicWidth;
					final double scaleH = heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : finalHeight / intrinsicHeight;
					// Fit inside the box keeping the ratio: box 400x300 and drawable 200x100 give
					// scales 2 and 3, so 400x200 plus padding. With neither side limited the
					// drawable keeps its own size.
					double bScale = Math.min(Math.abs(scaleW), Math.abs(scaleH));
					if (bScale == Double.MAX_VALUE) {
						bScale = 1d;
					}
					finalWidth = (int)(intrinsicWidth * bScale + 0.5d) + horizontalPadding;
					finalHeight = (int)(intrinsicHeight * bScale + 0.5d) + verticalPadding;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) finalWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)finalHeight, MeasureSpec.EXACTLY));
					return;
				}
			} else if (fixWidth) {
				final double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// Width is the given one (capped by the ancestor limit, set exactly) and height
					// follows the ratio, rounded: width 300 and drawable 200x100 give 150.
					finalHeight = (int)(0.5d + finalWidth * d.getIntrinsicHeight() / intrinsicWidth) + verticalPadding;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) finalWidth + horizontalPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)finalHeight, MeasureSpec.EXACTLY));
					return;
				}
			} else if (fixHeight) {
				final double intrinsicHeight = d.getIntrinsicHeight();
				// An unspecified height (inside a vertical scroll view) gives no height to derive
				// the width from, so the default measure applies.
				if (intrinsicHeight > 0 && heightMode != MeasureSpec.UNSPECIFIED) {
					finalWidth = (int)(0.5d + finalHeight * d.getIntrinsicWidth() / intrinsicHeight) + horizontalPadding;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) finalWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) finalHeight + verticalPadding, MeasureSpec.EXACTLY));
					return;
				}
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
