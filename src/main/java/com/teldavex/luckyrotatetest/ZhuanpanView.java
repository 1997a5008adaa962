package com.teldavex.luckyrotatetest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * The prize wheel: ten 36° sectors, each with its prize image, drawn once into wheelBitmap and
 * shown turned by the degrees the user has dragged it. Sector p (0-based) is centred 36 * (p + 1)
 * + 18 degrees clockwise from the pointer at the top, so turning the wheel back by that angle
 * brings it under the pointer.
 */
public class ZhuanpanView extends View {

    private static final int SLOTS = 10;
    private static final float SLOT_DEGREES = 360f / SLOTS;
    private static final int[] SLOT_COLORS = {0xFFFFC107, 0xFFE53935};

    /** The drawn wheel; built again on the next draw after it is recycled and cleared. */
    public Bitmap wheelBitmap;

    private ArrayList items;
    private int wheelWidth;
    private int wheelHeight;
    /** The turn the wheel is drawn with, in degrees, clockwise. */
    private float baseDegree;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public ZhuanpanView(Context context) {
        super(context);
    }

    public ZhuanpanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void resetRotation() {
        baseDegree = 0;
        clearAnimation();
        invalidate();
    }

    /**
     * @param list the drawable ids of the prizes, one for each sector in order
     */
    public void setItem(ArrayList list) {
        items = list;
        releaseBitmap();
    }

    /**
     * Brings the drag turn into [0, 360) before a spin animation is added on top of it, so that a
     * clockwise spin of at least one round stays clockwise.
     */
    public void prepareSpin() {
        baseDegree = ((baseDegree % 360) + 360) % 360;
        invalidate();
    }

    public float getBaseDegree() {
        return baseDegree;
    }

    public void rotateBy(float degrees) {
        baseDegree += degrees;
        invalidate();
    }

    public void setWheelSize(int width, int height) {
        wheelWidth = width;
        wheelHeight = height;
        releaseBitmap();
    }

    private void releaseBitmap() {
        if (wheelBitmap != null) {
            wheelBitmap.recycle();
            wheelBitmap = null;
        }
        invalidate();
    }

    private Bitmap buildBitmap(int width, int height) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final float cx = width / 2f;
        final float cy = height / 2f;
        final float radius = Math.min(width, height) / 2f;
        final RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        final float imageSize = radius * 0.3f;
        final Paint sectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int p = 0; p < SLOTS; p++) {
            // Canvas angles start at 3 o'clock, so the pointer at the top is -90°.
            final float start = -90 + SLOT_DEGREES * (p + 1);
            sectorPaint.setColor(SLOT_COLORS[p % SLOT_COLORS.length]);
            canvas.drawArc(oval, start, SLOT_DEGREES, true, sectorPaint);
            if (p < items.size()) {
                final Drawable d = ContextCompat.getDrawable(getContext(), (Integer) items.get(p));
                if (d != null) {
                    canvas.save();
                    // Turned so that the top of the image faces the rim.
                    canvas.rotate(start + SLOT_DEGREES / 2 + 90, cx, cy);
                    final int top = (int) (cy - radius * 0.85f);
                    d.setBounds((int) (cx - imageSize / 2), top, (int) (cx + imageSize / 2), (int) (top + imageSize));
                    d.draw(canvas);
                    canvas.restore();
                }
            }
        }
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (items == null) {
            return;
        }
        final int width = wheelWidth > 0 ? wheelWidth : getWidth();
        final int height = wheelHeight > 0 ? wheelHeight : getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        if (wheelBitmap == null) {
            wheelBitmap = buildBitmap(width, height);
        }
        canvas.save();
        canvas.rotate(baseDegree, getWidth() / 2f, getHeight() / 2f);
        canvas.drawBitmap(wheelBitmap, (getWidth() - width) / 2f, (getHeight() - height) / 2f, paint);
        canvas.restore();
    }
}
