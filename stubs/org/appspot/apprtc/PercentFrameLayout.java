// Stand-in for AppRTC's PercentFrameLayout (as the app changed it: a vertical gravity for the
// children): a layout whose children fill a rectangle given in percent of its size, centred in it
// horizontally and placed at its top or centre vertically.
package org.appspot.apprtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PercentFrameLayout extends ViewGroup {

    public enum CHILD_VERTICAL_GRAVITY { TOP, CENTER }

    private int xPercent = 0;
    private int yPercent = 0;
    public int widthPercent = 100;
    private int heightPercent = 100;
    private CHILD_VERTICAL_GRAVITY verticalGravity = CHILD_VERTICAL_GRAVITY.CENTER;

    public PercentFrameLayout(Context context) {
        super(context);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPosition(int xPercent, int yPercent, int widthPercent, int heightPercent) {
        this.xPercent = xPercent;
        this.yPercent = yPercent;
        this.widthPercent = widthPercent;
        this.heightPercent = heightPercent;
        requestLayout();
    }

    public void setVerticalGravity(CHILD_VERTICAL_GRAVITY gravity) {
        verticalGravity = gravity;
        requestLayout();
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        final int childWidthSpec = MeasureSpec.makeMeasureSpec(width * widthPercent / 100, MeasureSpec.AT_MOST);
        final int childHeightSpec = MeasureSpec.makeMeasureSpec(height * heightPercent / 100, MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = right - left;
        final int height = bottom - top;
        final int subLeft = width * xPercent / 100;
        final int subTop = height * yPercent / 100;
        final int subWidth = width * widthPercent / 100;
        final int subHeight = height * heightPercent / 100;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            final int w = child.getMeasuredWidth();
            final int h = child.getMeasuredHeight();
            final int childLeft = subLeft + (subWidth - w) / 2;
            // With TOP the child is placed at the top edge of its rectangle, while AppRTC's public
            // PercentFrameLayout has no such setting and always centres the child vertically, as
            // CENTER does here.
            final int childTop = verticalGravity == CHILD_VERTICAL_GRAVITY.TOP ? subTop : subTop + (subHeight - h) / 2;
            child.layout(childLeft, childTop, childLeft + w, childTop + h);
        }
    }
}
