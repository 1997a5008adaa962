/*
 * A horizontal tab row that draws a full-width bottom border and an indicator under the current
 * tab, and scales the tab contents as pages scroll. onPageScrolled stores the page index and
 * fraction and then invalidates. onDraw reads them to place and color the indicator, moving it
 * toward the next tab, and then calls updateTabViews to scale the children. Colors come from a
 * custom TabColorizer when one is set, otherwise from the built-in SimpleTabColorizer; setting
 * divider or indicator colors drops the custom one.
 */
package common.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

public class SlidingTabStrip extends LinearLayout {

	public interface OnIndicatorColorChangeListener {
	}

	private static final int DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS = 2;

	/**
	 * These static defaults are shared by every instance and read only in the constructor, so
	 * changing them affects only strips created later; a background of 0 leaves the background
	 * unset.
	 */
	public static int defaultBackgroundColor = 0;
	public static int defaultIndicatorColor = 0xFF56C5F0;
	public static int defaultDividerColor = 0xFF3D5054;

	private final SimpleTabColorizer colorizer;
	private final int bottomBorderThickness;
	private final Paint bottomBorderPaint;
	private final int bottomBorderColor;
	private final Paint indicatorPaint;

	private int position = 0;
	private int selectedPosition;
	private float selectionOffset;

	private SlidingTabLayout.TabColorizer tabColorizer;


	SlidingTabStrip(Context context) {
		this(context, null);
	}

	SlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without this, a LinearLayout skips onDraw and no border or indicator would appear.
		setWillNotDraw(false);

		final float density = getResources().getDisplayMetrics().density;

		bottomBorderColor = defaultDividerColor;

		colorizer = new SimpleTabColorizer();
		colorizer.setIndicatorColors(defaultIndicatorColor);

		// 2dp times the density, truncated; at density 2.75 this gives 5px.
		bottomBorderThickness = (int) (DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS * density);
		bottomBorderPaint = new Paint();
		bottomBorderPaint.setColor(bottomBorderColor);
		indicatorPaint = new Paint();

		if (defaultBackgroundColor != 0)
			setBackgroundColor(defaultBackgroundColor);
	}

	public void setOnIndicatorColorChangeListener(
			OnIndicatorColorChangeListener listener) {
	}

	/**
	 * Blend {@code color1} and {@code color2} using the given ratio.
	 *
	 * @param ratio of which to blend. 1.0 will return {@code color1}, 0.0 will return {@code color2}.
	 */
	private static int blendColors(int color1, int color2, float ratio) {
		// Each channel is mixed separately, and Color.rgb returns an opaque color; for example, at
		// ratio 0.25 the red values 200 and 40 give 50 + 30 = 80.
		final float inverseRatio = 1f - ratio;
		final float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
		final float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
		final float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
		return Color.rgb((int) r, (int) g, (int) b);
	}

	private void updateTabViews() {
		// A negative offset is rebased onto the previous tab: index 2 with offset -0.3 becomes
		// index 1 with offset 0.7.
		float temp = selectionOffset;
		int index = selectedPosition;
		if (temp < 0.0f) {
			temp = temp + 1.0f;
			index--;
		}
		for (int i = 0; i < getChildCount(); i++) {
			// Untouched tabs scale to 0.6. The tab at index is weighted by 1 - temp and the next
			// one by temp, so at temp 0.25 they scale to 0.9 and 0.7.
			float scaleDelta = 0.6f;
			float tempFactor = 0.0f;
			View tabView = getChildAt(i);
			// Only ViewGroup children are scaled, and the scaling applies to their first child.
			if (!(tabView instanceof ViewGroup)) {
				continue;
			} else {
				tabView = ((ViewGroup) tabView).getChildAt(0);
			}
			if (index == i) {
				tempFactor = 1-temp;
			} else if (index + 1 == i) {
				tempFactor = temp;
			}
			scaleDelta = scaleDelta + (1.0f - scaleDelta) * tempFactor;

			ViewCompat.setScaleX(tabView, scaleDelta);
			ViewCompat.setScaleY(tabView, scaleDelta);

			// A second child is scaled too when it is a TextView.
			if (((ViewGroup) tabView.getParent()).getChildCount() > 1
					&& (((ViewGroup) tabView.getParent())
					.getChildAt(1) instanceof TextView)) {
				ViewCompat.setScaleX(((ViewGroup) tabView.getParent())
						.getChildAt(1), scaleDelta);
				ViewCompat.setScaleY(((ViewGroup) tabView.getParent())
						.getChildAt(1), scaleDelta);
			}
		}
	}


	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * invalidate leads to onDraw, which repositions the indicator and rescales the tabs from these
	 * values.
	 */
	void onPageScrolled(int position, float positionOffset) {
		selectedPosition = position;
		selectionOffset = positionOffset;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int height = getHeight();
		final int tabCount = getChildCount();
		final SlidingTabLayout.TabColorizer tabColorizer = this.tabColorizer != null ? this.tabColorizer : colorizer;

		// Bottom border across the whole strip
		canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);

		if (tabCount > 0) {
			// While any tabs exist, selectedPosition must be a valid child index.
			View selectedTitle = getChildAt(selectedPosition);
			int left = selectedTitle.getLeft();
			int right = selectedTitle.getRight();
			int color = tabColorizer.getIndicatorColor(selectedPosition);

			// The indicator moves toward the next tab only when there is a next tab and the offset
			// is positive.
			if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
				int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
				if (color != nextColor) {
					// The argument order means an offset of 0 keeps the current color and an
					// offset near 1 reaches the next tab's color.
					color = blendColors(nextColor, color, selectionOffset);
				}

				// Draw the selection partway between the tabs
				View nextTitle = getChildAt(selectedPosition + 1);
				// Edges are interpolated linearly; for example, lefts of 0 and 120 at offset 0.5
				// give 60.
				left = (int) (selectionOffset * nextTitle.getLeft() +
						(1.0f - selectionOffset) * left);
				right = (int) (selectionOffset * nextTitle.getRight() +
						(1.0f - selectionOffset) * right);
			}

			indicatorPaint.setColor(color);

			// The indicator occupies the same bottom band as the border, painted over it.
			canvas.drawRect(left, height - bottomBorderThickness, right,
					height, indicatorPaint);
		}
		// Scaling runs on every draw, so it follows each invalidate caused by scrolling.
		updateTabViews();
	}

	void setCustomTabColorizer(SlidingTabLayout.TabColorizer tabColorizer) {
		this.tabColorizer = tabColorizer;
		invalidate();
	}

	void setDividerColors(int... colors) {
		// Clearing the custom colorizer lets the built-in colors take effect.
		tabColorizer = null;
		colorizer.setDividerColors(colors);
		invalidate();
	}

	void setSelectedIndicatorColors(int... colors) {
		// Make sure that the custom colorizer is removed
		tabColorizer = null;
		colorizer.setIndicatorColors(colors);
		invalidate();
	}

	private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
		private int[] indicatorColors;
		private int[] dividerColors;

		@Override
		public final int getIndicatorColor(int position) {
			// The modulo wraps positions around the color list; with three colors, position 4 uses
			// colors[1].
			return indicatorColors[position % indicatorColors.length];
		}

		void setDividerColors(int... colors) {
			dividerColors = colors;
		}

		void setIndicatorColors(int... colors) {
			indicatorColors = colors;
		}
	}
}
