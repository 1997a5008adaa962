/*
 * Shows a floating view above a touched view inside a container and removes it when the touch
 * ends. On ACTION_DOWN the touched view's position is found relative to the container, and the
 * overlay is centered above it, clamped horizontally and given layout params that match the
 * container type. The overlay view comes from the callback and is kept for reuse: at most one
 * shown view and one cached view exist at a time. Releasing hands the view back through onRelease
 * and moves it to the cache. ACTION_UP clicks the touched view only if the shown overlay belongs
 * to it.
 */
package app.chat.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.util.Util;

public class DragOverlay {
    /**
     * Non-null only while an overlay is attached to the container.
     */
    private View overlayView = null;
    /**
     * Holds the last released view, so the next ACTION_DOWN reuses it instead of calling
     * createView.
     */
    private View cachedView = null;
    /**
     * The data last bound to the shown overlay, passed to onRelease if another ACTION_DOWN
     * replaces it.
     */
    private Object overlayTag = null;
    private final ViewGroup container;
    private final int overlayWidth;
    private final int overlayHeight;
    /**
     * Vertical gap between the overlay's bottom and the top of the touched view.
     */
    private final int edgeMargin;

    public DragOverlay(Context context, ViewGroup container, int width, int height) {
        this.container = container;
        this.overlayWidth = width;
        this.overlayHeight = height;
        this.edgeMargin = Util.dpToPx(context, 12);
    }

    private static FrameLayout.LayoutParams createFrameParams(int left, int top, int width, int height) {
        // container Is FrameLayout
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.leftMargin = left;
        lp.topMargin = top;
        return lp;
    }

    private static RelativeLayout.LayoutParams createRelativeParams(int left, int top, int width, int height) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.leftMargin = left;
        lp.topMargin = top;
        return lp;
    }

    /**
     * v must be the container or a view inside it: the position loop climbs parents until it
     * reaches the container.
     */
    public void onTouch(View v, MotionEvent event, Object data, OverlayCallback callback) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Starting at minus the margin leaves a 12dp gap once the overlay height is also
                // subtracted.
                int finalY = -edgeMargin;
                int finalX = 0;
                    // Adds each ancestor's offset minus its scroll, giving v's top-left in
                    // container coordinates.
                    for (View temp = v; temp != container; temp = (View) temp.getParent()) {
                        finalX += temp.getLeft() - temp.getScrollX();
                        finalY += temp.getTop() - temp.getScrollY();
                    }

                    finalY -= overlayHeight;
                    // Centers on v. For v at x 40 with width 100 and an overlay 200 wide, 40 +
                    // (100 - 200) / 2 = -10, which is clamped to 0 below. The vertical position is
                    // not clamped and may be negative.
                    finalX  += ((v.getWidth() - overlayWidth) /2);
                    // keep the overlay horizontally inside the container
                    if (finalX < 0) {
                        finalX = 0;
                    } else if (finalX + overlayWidth > container.getWidth()) {
                        finalX = container.getWidth() - overlayWidth;
                    }
                    final ViewGroup.MarginLayoutParams lp;
                    // RelativeLayout and FrameLayout get params with top-start alignment. Any
                    // other container gets plain margin params.
                    if (container instanceof RelativeLayout) {
                        lp =  createRelativeParams(finalX, finalY, overlayWidth, overlayHeight);
                    } else if (container instanceof FrameLayout) {
                        lp = createFrameParams(finalX, finalY, overlayWidth, overlayHeight);
                    } else {
                        lp = new ViewGroup.MarginLayoutParams(overlayWidth, overlayHeight);
                        lp.topMargin = finalY;
                        lp.leftMargin = finalX;
                    }
                    // A second ACTION_DOWN with no release in between detaches the current overlay
                    // and releases its old data, then binds the same view again.
                    if (overlayView == null) {
                        if (cachedView != null) {
                            overlayView = cachedView;
                            cachedView = null;
                        } else {
                            overlayView = callback.createView();
                        }
                    } else {
                        container.removeView(overlayView);
                        callback.onRelease(overlayView, overlayTag);
                    }
                // The tag is replaced with the new data before binding.
                overlayTag = data;
                callback.bindView(overlayView, overlayTag);
                container.addView(overlayView, lp);
                // The overlay's view tag records which view it belongs to, for the check on
                // ACTION_UP.
                overlayView.setTag(v);
            }
                break;

            case MotionEvent.ACTION_UP:
                if (overlayView != null) {
                    // A click fires only when the release happens for the same view the overlay
                    // was shown for.
                    if (overlayView.getTag() == v) {
                        v.performClick();
                    }
                }
                // fall through to release the overlay
            case MotionEvent.ACTION_CANCEL:
                // Shared by UP and CANCEL. onRelease receives this event's data, then the view
                // moves to the cache.
                if (overlayView != null) {
                    container.removeView(overlayView);
                    callback.onRelease(overlayView, data);
                    cachedView = overlayView;
                    overlayView = null;
                    overlayTag = null;
                }
                break;
        }
    }

    public interface OverlayCallback {
        View createView();
        void bindView(View v, Object tag);
        void onRelease(View v, Object tag);
    }
}
