// Stand-in for SwipeBackLayout (me.imid.swipebacklayout, not served): holds an activity's content;
// a drag from the left edge moves it right over a fading scrim, and a release past a third of the
// width (or a fling) slides it out and finishes the activity.
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.customview.widget.ViewDragHelper;

public class SwipeBackLayout extends FrameLayout {
    /**
     * The finish threshold and the scrim colour are fixed here, while the library's layout lets
     * callers change them through setters such as setScrollThresHold and setScrimColor.
     */
    private static final float FINISH_THRESHOLD = 0.3f;
    private static final int SCRIM_COLOR = 0x99000000;

    private final ViewDragHelper dragHelper;
    private Activity activity;
    private View content;
    private int contentLeft;
    private float scrollPercent;

    public SwipeBackLayout(Context context) {
        super(context);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
        // Only the left edge is tracked here, with no setter to change it, unlike the library's
        // setEdgeTrackingEnabled, which also allows the right and bottom edges.
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
    }

    /** Moves the activity's content from its window into this layout, and this layout in its place. */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        final TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        final int background = a.getResourceId(0, 0);
        a.recycle();
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        final View decorChild = decor.getChildAt(0);
        if (background != 0) {
            decorChild.setBackgroundResource(background);
        }
        decor.removeView(decorChild);
        addView(decorChild);
        content = decorChild;
        decor.addView(this);
    }

    private void setTranslucent(boolean translucent) {
        // Lets the previous activity show under the sliding page (Android 11 and later).
        if (Build.VERSION.SDK_INT >= 30 && activity != null) {
            activity.setTranslucent(translucent);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return content != null && dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (content == null) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (content != null && contentLeft != 0) {
            content.offsetLeftAndRight(contentLeft - content.getLeft());
        }
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        final boolean drawn = super.drawChild(canvas, child, drawingTime);
        // Only the scrim is painted here; the library's layout also draws an edge shadow drawable
        // beside the sliding content.
        if (child == content && scrollPercent > 0 && dragHelper.getViewDragState() != ViewDragHelper.STATE_IDLE) {
            final int alpha = (int) ((SCRIM_COLOR >>> 24) * (1 - scrollPercent));
            canvas.save();
            canvas.clipRect(0, 0, child.getLeft(), getHeight());
            canvas.drawColor(alpha << 24 | (SCRIM_COLOR & 0xffffff));
            canvas.restore();
        }
        return drawn;
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // only drags that start at the left edge move the page
            return false;
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            setTranslucent(true);
            dragHelper.captureChildView(content, pointerId);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return Math.max(0, Math.min(left, getWidth()));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return 0;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            contentLeft = left;
            scrollPercent = getWidth() == 0 ? 0 : left / (float) getWidth();
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            final boolean out = xvel > 0 || (xvel == 0 && scrollPercent > FINISH_THRESHOLD);
            // Settles exactly at the layout width, where the library adds the shadow's width and
            // an overscroll distance to the target.
            dragHelper.settleCapturedViewAt(out ? getWidth() : 0, 0);
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state != ViewDragHelper.STATE_IDLE || content == null) {
                return;
            }
            if (contentLeft >= getWidth() && getWidth() > 0) {
                activity.finish();
                activity.overridePendingTransition(0, 0);
            } else if (contentLeft == 0) {
                setTranslucent(false);
            }
        }
    }
}
