package common.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.theme.ThemeHelper;

/**
 * Page dots of a pager. The current page's mark flows like a drop of water to the next dot while
 * the pager is dragged: in the first half of the drag its front edge stretches to the next dot, in
 * the second half its back edge follows.
 */
public class PagerIndicatorWaterView extends View {

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mark = new RectF();
    private final float radius;
    private final float gap;

    private int pagerCount;
    private int position;
    private float offset;

    public PagerIndicatorWaterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float density = getResources().getDisplayMetrics().density;
        radius = 3 * density;
        gap = 8 * density;
        dotPaint.setColor(0xFFCCCCCC);
    }

    public void setPagerCount(int count) {
        pagerCount = count;
        if (position >= count) {
            position = Math.max(count - 1, 0);
            offset = 0f;
        }
        requestLayout();
        invalidate();
    }

    /**
     * position is the page on the left of the drag, offset (0 to 1) how far the next page is in.
     */
    public void setScroll(int position, float offset) {
        this.position = position;
        this.offset = offset;
        invalidate();
    }

    private float dotCenterX(int index) {
        return getPaddingLeft() + radius + index * (2 * radius + gap);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = Math.max(pagerCount, 1);
        final int w = (int) Math.ceil(count * 2 * radius + (count - 1) * gap) + getPaddingLeft() + getPaddingRight();
        final int h = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pagerCount <= 0) {
            return;
        }
        final float cy = getPaddingTop() + radius;
        for (int i = 0; i < pagerCount; i++) {
            canvas.drawCircle(dotCenterX(i), cy, radius, dotPaint);
        }
        final int tint = ThemeHelper.getTintColor();
        markPaint.setColor(tint == 0 ? 0xFF34B6E4 : tint | 0xFF000000);
        final float from = dotCenterX(position);
        final float to = position + 1 < pagerCount ? dotCenterX(position + 1) : from;
        final float left, right;
        if (offset < 0.5f) {
            left = from;
            right = from + (to - from) * offset * 2;
        } else {
            left = from + (to - from) * (offset - 0.5f) * 2;
            right = to;
        }
        mark.set(left - radius, cy - radius, right + radius, cy + radius);
        canvas.drawRoundRect(mark, radius, radius, markPaint);
    }
}
