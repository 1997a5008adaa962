/*
 * Sizes a FrameLayout so that its content area, inside the padding, matches a width:height ratio
 * set through setAspectRatio. Until a positive ratio is set, onMeasure passes the parent's specs
 * through unchanged. After that, it replaces both specs with EXACTLY sizes worked out from the
 * available space, the measure type and the scale factor. Each setter calls requestLayout so that
 * the new value is used on the next measure pass.
 */
package com.faceunity.fulivedemo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.util.LogUtil;

/**
 * Resizes contents to achieve a target width:height ratio.
 */
public class AspectFrameLayout extends FrameLayout {

	public enum MeasureType {
		/**
		 * Crop the surface view to achieve aspect ratio.
		 */
		CENTER_CROP,
		/**
		 * Shrink the surface view to fit inside the available space.
		 */
		CENTER_INSIDE
	}

	private MeasureType measureType = MeasureType.CENTER_CROP;
	private float scaleFactor = 1.0f;
	
	/**
	 * Stays negative until a ratio is set. onMeasure only adjusts sizes when this is above zero,
	 * so a ratio of 0 also leaves the layout unconstrained.
	 */
	private double aspectRatio = -1.0;

	public AspectFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		LogUtil.logWarning("AFL",
				"onMeasure target=" + aspectRatio + " width=["
						+ MeasureSpec.toString(widthMeasureSpec) + "] height=["
						+ MeasureSpec.toString(heightMeasureSpec) + "]");

		if (aspectRatio > 0) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);

			// Available size without padding.
			int widthPadding = getPaddingLeft() + getPaddingRight();
			int heightPadding = getPaddingTop() + getPaddingBottom();
			int innerWidth = width - widthPadding;
			int innerHeight = height - heightPadding;

			double currentRatio = innerWidth / (double) innerHeight;

			// This is zero when the ratios match and positive when the target is wider than the
			// space. For example, a 16/9 target in 1080x1920 gives 1.778 / 0.5625 - 1 ≈ 2.16.
			// CENTER_CROP then gives 3413x1920, which is wider than the space, and CENTER_INSIDE
			// gives 1080x607.
			double diff = (aspectRatio / currentRatio) - 1;

			// Within 1% of the target, the incoming specs are kept as they are.
			if (Math.abs(diff) < 0.01) {
				LogUtil.logWarning(
						"AFL",
						"aspect ratio is good (target=" + aspectRatio
								+ ", view=" + innerWidth + "x" + innerHeight + ")");
			} else {

				int targetWidth;
				int targetHeight;

				if (diff > 0) {
					if (measureType.equals(MeasureType.CENTER_CROP)) {
						// image that's too wide
						targetWidth = (int) (innerHeight * aspectRatio);
						targetHeight = innerHeight;
					} else {
						// image that's too tall
						targetWidth = innerWidth;
						targetHeight = (int) (innerWidth / aspectRatio);
					}
				} else {
					if (measureType.equals(MeasureType.CENTER_CROP)) {
						// image that's too tall
						targetWidth = innerWidth;
						targetHeight = (int) (innerWidth / aspectRatio);
					} else {
						// image that's too wide
						targetWidth = (int) (innerHeight * aspectRatio);
						targetHeight = innerHeight;
					}
				}
				
				// The compound assignment casts the scaled float back to int, dropping the
				// fraction.
				targetWidth *= scaleFactor;
				targetHeight *= scaleFactor;

				LogUtil.logWarning("AFL", "new size=" + targetWidth + "x"
						+ targetHeight + " + padding " + widthPadding + "x"
						+ heightPadding);

				// Padding is added back so that the children get exactly the target content size.
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(targetWidth
						+ widthPadding, MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(targetHeight
						+ heightPadding, MeasureSpec.EXACTLY);
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Sets the desired aspect ratio. The value is <code>width / height</code>.
	 */
	public void setAspectRatio(double aspectRatio) {
		// Zero is accepted; like the initial -1, it turns the ratio off in onMeasure.
		if (aspectRatio < 0) {
			throw new IllegalArgumentException();
		}

		LogUtil.logWarning("AFL", "Setting aspect ratio to " + aspectRatio
				+ " (was " + this.aspectRatio + ")");
		if (this.aspectRatio != aspectRatio) {
			this.aspectRatio = aspectRatio;
			requestLayout();
		}
	}
	
	public void setMeasureType(MeasureType type) {
		if (!measureType.equals(type)) {
			this.measureType = type;
			requestLayout();
		}
	}
	
	public void setScaleFactor(float factor) {
		this.scaleFactor = factor;
		requestLayout();
	}
	
	
}
