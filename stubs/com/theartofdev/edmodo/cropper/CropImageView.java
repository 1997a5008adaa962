// Stand-in for Android-Image-Cropper's CropImageView (not served): shows a bitmap under a crop
// window that is moved by dragging inside it and resized by its corners, keeping the aspect ratio
// when it is fixed, and cuts out the part of the bitmap under the window.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Unlike the library's CropImageView, this one has no zooming, rotating, flipping or shape
 * options, only a movable and resizable rectangle over the fitted bitmap.
 */
public class CropImageView extends View {

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    private static final int NONE = -1;
    private static final int MOVE = 4;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();
    private final float density;
    private Bitmap bitmap;
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private float aspect = 1f;
    private boolean fixedAspectRatio;
    private int handle = NONE;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        aspect = aspectRatioX / (float) aspectRatioY;
        resetCropRect();
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
        resetCropRect();
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        layoutImage(getWidth(), getHeight());
    }

    /** The part of the bitmap under the crop window. */
    public Bitmap getCroppedImage() {
        if (imageRect.isEmpty()) {
            layoutImage(bitmap.getWidth(), bitmap.getHeight());
        }
        final float scale = bitmap.getWidth() / imageRect.width();
        final int x = clamp(Math.round((cropRect.left - imageRect.left) * scale), 0, bitmap.getWidth() - 1);
        final int y = clamp(Math.round((cropRect.top - imageRect.top) * scale), 0, bitmap.getHeight() - 1);
        final int w = clamp(Math.round(cropRect.width() * scale), 1, bitmap.getWidth() - x);
        final int h = clamp(Math.round(cropRect.height() * scale), 1, bitmap.getHeight() - y);
        return Bitmap.createBitmap(bitmap, x, y, w, h);
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        layoutImage(w, h);
    }

    /** Fits the bitmap in the given size, centred, and puts the crop window back on it. */
    private void layoutImage(int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) {
            imageRect.setEmpty();
            return;
        }
        final float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        final float w = bitmap.getWidth() * scale;
        final float h = bitmap.getHeight() * scale;
        imageRect.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
        resetCropRect();
    }

    /** The largest window of the ratio (or the whole image) inside the image, shrunk by a tenth. */
    private void resetCropRect() {
        if (imageRect.isEmpty()) {
            return;
        }
        float w = imageRect.width();
        float h = imageRect.height();
        if (fixedAspectRatio) {
            if (w / h > aspect) {
                w = h * aspect;
            } else {
                h = w / aspect;
            }
        }
        w *= 0.9f;
        h *= 0.9f;
        cropRect.set(imageRect.centerX() - w / 2, imageRect.centerY() - h / 2,
                imageRect.centerX() + w / 2, imageRect.centerY() + h / 2);
        invalidate();
    }

    /** Corner 0..3 (top left, top right, bottom right, bottom left) near the point, MOVE inside, else NONE. */
    private int findHandle(float x, float y) {
        final float r = 24 * density;
        final float[][] corners = {{cropRect.left, cropRect.top}, {cropRect.right, cropRect.top},
                {cropRect.right, cropRect.bottom}, {cropRect.left, cropRect.bottom}};
        for (int i = 0; i < corners.length; i++) {
            if (Math.abs(x - corners[i][0]) <= r && Math.abs(y - corners[i][1]) <= r) {
                return i;
            }
        }
        return cropRect.contains(x, y) ? MOVE : NONE;
    }

    private void moveWindow(float dx, float dy) {
        dx = Math.max(imageRect.left - cropRect.left, Math.min(imageRect.right - cropRect.right, dx));
        dy = Math.max(imageRect.top - cropRect.top, Math.min(imageRect.bottom - cropRect.bottom, dy));
        cropRect.offset(dx, dy);
    }

    /** Drags a corner to the point; the opposite corner stays. */
    private void dragCorner(int corner, float x, float y) {
        final boolean left = corner == 0 || corner == 3;
        final boolean top = corner == 0 || corner == 1;
        final float ax = left ? cropRect.right : cropRect.left;
        final float ay = top ? cropRect.bottom : cropRect.top;
        final float maxW = left ? ax - imageRect.left : imageRect.right - ax;
        final float maxH = top ? ay - imageRect.top : imageRect.bottom - ay;
        final float min = 40 * density;
        float w = Math.max(min, Math.min(maxW, left ? ax - x : x - ax));
        float h = Math.max(min, Math.min(maxH, top ? ay - y : y - ay));
        if (fixedAspectRatio) {
            h = w / aspect;
            if (h > maxH) {
                h = maxH;
                w = h * aspect;
            }
        }
        cropRect.set(left ? ax - w : ax, top ? ay - h : ay, left ? ax : ax + w, top ? ay : ay + h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handle = findHandle(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (handle == MOVE) {
                    moveWindow(x - lastX, y - lastY);
                } else if (handle != NONE) {
                    dragCorner(handle, x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handle = NONE;
                break;
            default:
                return false;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || imageRect.isEmpty()) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(bitmap, null, imageRect, paint);
        paint.setColor(0x99000000);
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, paint);
        canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, paint);
        canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, paint);
        canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xffffffff);
        paint.setStrokeWidth(2 * density);
        canvas.drawRect(cropRect, paint);
        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && handle != NONE)) {
            paint.setStrokeWidth(density);
            for (int i = 1; i < 3; i++) {
                final float gx = cropRect.left + cropRect.width() * i / 3;
                final float gy = cropRect.top + cropRect.height() * i / 3;
                canvas.drawLine(gx, cropRect.top, gx, cropRect.bottom, paint);
                canvas.drawLine(cropRect.left, gy, cropRect.right, gy, paint);
            }
        }
    }
}
