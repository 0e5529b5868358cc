/*
 * Image view that sizes itself to its drawable's aspect ratio along the axes chosen by the adjust
 * attribute, and can cap the space it uses by a fraction of an ancestor view's size. The
 * constructor reads the adjust bits, the reference view id and the two ratios once. onMeasure
 * first narrows the available content width and height using that ancestor, then turns them into
 * exact measure specs from the drawable's intrinsic size. It falls back to normal ImageView
 * measuring when no axis is adjusted or the drawable has no usable size.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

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
	private final double widthRatio;
	private final double heightRatio;
	private final int referenceViewId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// The attributes are read once into final fields, so later changes to them have no effect;
		// recycle must come after the last read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// adjust is a bit mask: 1 adjusts width, 2 adjusts height, 3 adjusts both, and the default
		// 0 leaves measuring to ImageView.
		adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
		adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceViewId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int extraWidth = getPaddingLeft() + getPaddingRight();
		int extraHeight = getPaddingTop() + getPaddingBottom();
		// Available content size is the spec size minus padding, taken whatever the spec mode is.
		double measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - extraWidth;
		double measuredHeight = MeasureSpec.getSize(heightMeasureSpec) - extraHeight;
		
		// The ancestor cap applies only when a reference id is set and the two ratios are not both
		// 1.
		if (referenceViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			ViewParent parent = getParent();
			
			do {
				// Stop at the top of the view hierarchy, where the parent is no longer a View
				if (!(parent instanceof View))
					break;
				
				View view = (View) parent;
				
				if (view.getId() == referenceViewId) {
					ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
					
					if (layoutParams != null) {
						// A positive layout size is used as given, otherwise the ancestor's last
						// measured size; e.g. a reference 400 wide with widthRatio 0.5 and 20
						// padding gives a test width of 180.
						double testWidth = ((layoutParams.width > 0) ? layoutParams.width : view.getMeasuredWidth()) * widthRatio - extraWidth;
						double testHeight = ((layoutParams.height > 0)
										? (layoutParams.height * heightRatio) - extraHeight
										: (view.getMeasuredHeight() * heightRatio) - extraHeight);

						// The cap can only shrink the available space; a zero or negative test
						// value is ignored.
						if ((testWidth > 0) && (measuredWidth > testWidth)) {
							measuredWidth = testWidth;
						}
	
						if ((testHeight > 0) && (measuredHeight > testHeight)) {
							measuredHeight = testHeight;
						}
					}
					
					// The search ends at the first ancestor with the id, even when that ancestor
					// has no layout params.
					break;
				}

				parent = view.getParent();
			} while (true);
		}
		
		Drawable drawable = getDrawable();
		
		if (drawable != null) {
			if (adjustWidth && adjustHeight) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				
				// Without an intrinsic size there is no ratio to keep, so plain measuring is used.
				if (drawableWidth <= 0 || drawableHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// Scaling by the smaller factor keeps the drawable inside both limits: 300 by
					// 300 space and a 200 by 100 drawable give factors 1.5 and 3, so the result is
					// 300 by 150 plus padding; adding 0.5 rounds before the cast.
					double multiple = Math.min(Math.abs(measuredWidth / drawableWidth), Math.abs(measuredHeight / drawableHeight));
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (drawableWidth * multiple + 0.5) + extraWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (drawableHeight * multiple + 0.5) + extraHeight, MeasureSpec.EXACTLY));
				}
			} else if (adjustWidth) {
				double drawableWidth = drawable.getIntrinsicWidth();
				
				if (drawableWidth <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// Width is the available one, capped by the reference; height follows from the
					// drawable ratio. E.g. width 300 and a 200x100 drawable give height 150 plus padding.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (measuredWidth + 0.5) + extraWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (0.5 + measuredWidth * drawable.getIntrinsicHeight() / drawableWidth) + extraHeight, MeasureSpec.EXACTLY));
				}
			} else if (adjustHeight) {
				double drawableHeight = drawable.getIntrinsicHeight();
				
				if (drawableHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// Height is the available one, capped by the reference; width follows from the drawable ratio.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + measuredHeight * drawable.getIntrinsicWidth() / drawableHeight) + extraWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (measuredHeight + 0.5) + extraHeight, MeasureSpec.EXACTLY));
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
