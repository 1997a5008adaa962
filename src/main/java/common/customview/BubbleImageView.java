/*
 * Draws an image clipped to a chat-bubble outline: a rounded rectangle with a triangular arrow on
 * the start or end side, mirrored for right-to-left layouts. getDisplayBitmap picks the bitmap,
 * fills the matrix with a centre-crop transform and builds the path in bitmap coordinates.
 * drawBubble creates a BitmapShader when none exists and paints the path through that matrix. The
 * shader is cleared whenever the image, arrow side or drawable state changes, so the next draw
 * rebuilds the bitmap, matrix and path. With no usable bitmap or a zero-sized view, drawing falls
 * back to the normal ImageView path.
 */
package common.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.ViewCompat;

import chat.model.ImageCache;

import live.hala.R;

import app.util.Util;

public class BubbleImageView extends AppCompatImageView {

    /**
     * Maps bitmap coordinates to view pixels: crop offsets in bitmap units, then uniform scale,
     * then padding.
     */
    protected final Matrix matrix;
    protected final Paint paint;
    /**
     * Null means the bitmap, matrix and path must be rebuilt on the next draw.
     */
    protected BitmapShader shader;
    /**
     * Holds the bubble outline in bitmap coordinates, so it is drawn through the matrix.
     */
    private final Path path;
    private final RectF rect;
    /**
     * Only ever set to 0 in this class, so the size reduction and padding translation have no
     * effect.
     */
    private int padding;
    private int arrowWidth;
    private int arrowLength;
    private ArrowPosition arrowPosition = ArrowPosition.START;
    private final int cornerRadius = 100;
    /**
     * Scales each colour channel to 0xCC/0xFF, about 80 percent, giving the pressed look.
     */
    private final ColorFilter pressedFilter = new LightingColorFilter(0xFFCCCCCC, 1);

    public BubbleImageView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public BubbleImageView(Context context, AttributeSet attr,int defStyle) {
        super(context,attr,defStyle);


        this.path = new Path();
        this.padding = 0;
        this.matrix = new Matrix();
        this.rect = new RectF();
        this.arrowWidth = Util.dpToPx(context, 7);
        this.arrowLength = this.arrowWidth;
        // The arrow ends up 7dp in width and 20dp in length, both converted to pixels for this
        // device.
        this.arrowLength = Util.dpToPx(context, 20);

        this.paint = new Paint();
        this.paint.setAntiAlias(true);
    }

    // Builds a rounded rectangle with a triangular arrow on the start or end side
    private void buildBubblePath(int mw, int mh, float w, float h, float ratio,
                              float dx, float dy){
        path.reset();
        // dx and dy are zero or negative crop offsets, so their negation is the left or top edge
        // of the visible part of the bitmap. x1 and y1 are the visible width and height in bitmap
        // units. Example: a 400x200 bitmap in a 100x100 view has scale 0.5 and dx -100, so the
        // visible strip starts at x=100 and is 200 wide.
        final float lpadding = -dx;
        final float tpadding = -dy;
        // Arrow sizes are divided by the scale so that, after the matrix, they measure arrowWidth
        // and arrowLength in screen pixels. The arrow spans hh plus or minus wWidth vertically.
        final float wWidth = arrowWidth/ratio;
        final float x1 = mw + 2f * dx;
        final float y1 = mh + 2f * dy;
        final float hh = (arrowLength/ratio) + wWidth;
        path.setFillType(Path.FillType.EVEN_ODD);
        // The arrow goes on the left for START in left-to-right layouts and for END in
        // right-to-left layouts; otherwise it goes on the right.
        if((ArrowPosition.START.equals(arrowPosition) && ViewCompat.getLayoutDirection(BubbleImageView.this)==View.LAYOUT_DIRECTION_LTR)
                || (ArrowPosition.END.equals(arrowPosition) && ViewCompat.getLayoutDirection(BubbleImageView.this)==View.LAYOUT_DIRECTION_RTL)
        ){
            // The rectangle is shifted right by wWidth, leaving a strip whose left edge holds the
            // arrow tip, while its base lies on the rectangle's edge.
            final float xx = lpadding + wWidth;
            final float x2 = x1 + xx - wWidth;
            rect.set(xx, tpadding, x2, y1+tpadding);
            // The corner radius is the bitmap width divided by 16 in bitmap units; for a 400-wide
            // bitmap at scale 0.5 that gives 25, or 12.5 screen pixels.
            final int r = mw>> 4;
            path.addRoundRect(rect, r , r , Path.Direction.CW);
            path.moveTo(lpadding , hh );
            path.lineTo(xx, hh-wWidth);
            path.lineTo(xx, hh+wWidth);
            path.lineTo( lpadding, hh);
        }else{
            // Mirror case: the rectangle stops wWidth short of the visible right edge xx, where
            // the arrow tip sits.
            final float x2 = x1 + lpadding - wWidth;
            final float xx = lpadding + x1;
            rect.set(lpadding, tpadding, x2, y1+tpadding);
            final int r = mw>> 4;
            path.addRoundRect(rect, r , r , Path.Direction.CW);
            path.moveTo(xx, hh );
            path.lineTo(x2, hh-wWidth);
            path.lineTo(x2, hh+wWidth );
            path.lineTo(xx, hh);
        }
    }

    private Bitmap getDisplayBitmap(){
        Bitmap bitmap;
        // With no drawable, a placeholder resource is used, looked up in ImageCache under its
        // resource id as a string and decoded and cached on a miss.
        if(getDrawable()==null){
            final String ZIMG_ID = String.valueOf(R.drawable.zimg_photo);
            bitmap = ImageCache.getBitmap(ZIMG_ID);
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zimg_photo);
                if(bitmap!=null){
                    ImageCache.putBitmap(ZIMG_ID, bitmap);
                }
            }
        }else {
            Drawable drawable = getDrawable().getCurrent();
            // Only a BitmapDrawable in the current state yields a bitmap; anything else leads to
            // the fallback drawing.
            if (drawable != null && drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }else {
                bitmap = null;
            }
        }
        if(bitmap!=null) {
            final int bmpWidth = bitmap.getWidth(), bmpHeight = bitmap.getHeight();
            if (bmpWidth > 0 && bmpHeight > 0) {
                final int len = (padding << 1);
                final float width = Math.round(getWidth() - len);
                final float height = Math.round(getHeight() - len);
                float scale;
                float dx = 0f, dy = 0f;
                // Compares aspect ratios by cross-multiplying. A relatively wider bitmap is scaled
                // to the view height and centred horizontally; otherwise it is scaled to the width
                // and centred vertically. Either way the image covers the view and is cropped.
                if (((float) bmpWidth * height > width * (float) bmpHeight) ) {
                    scale = height / bmpHeight;
                    dx = Math.round((width/scale - bmpWidth) * 0.5f);
                } else {
                    scale = width / bmpWidth;
                    dy = Math.round((height/scale - bmpHeight) * 0.5f);
                }
                matrix.setScale(scale, scale);
                // preTranslate applies the offsets before scaling, so dx and dy are in bitmap
                // units.
                matrix.preTranslate(dx, dy);
                matrix.postTranslate(padding, padding);
                buildBubblePath(bmpWidth, bmpHeight, width, height, scale, dx, dy);
                return bitmap;
            }
        }
        // With no usable bitmap, the path is emptied and null is returned, so no shader gets
        // built.
        path.reset();
        bitmap = null;
        return bitmap;
    }

    private boolean drawBubble(Canvas canvas) {
        if(shader==null) {
            final Bitmap bitmap = getDisplayBitmap();
            if(bitmap!=null && bitmap.getWidth()>0 && bitmap.getHeight()>0) {
                shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                paint.setShader(shader);
            }
        }
        // Returning false sends onDraw to the regular ImageView drawing.
        if (shader == null || getWidth()<=0 || getHeight()<=0)
            return false;

        canvas.save();
        canvas.concat(matrix);
        final int[] stateArr = getDrawableState();
        boolean enbaleFlag = false, pressFlag = false;
        for(int stat : stateArr){
            if(stat==android.R.attr.state_enabled){
                enbaleFlag = true;
            }else if(stat==android.R.attr.state_pressed){
                pressFlag = true;
            }
        }

        // Enabled and pressed uses the darkening filter; disabled draws with alpha 100 out of 255.
        if(enbaleFlag && pressFlag){
            paint.setColorFilter(pressedFilter);
        }else if(!enbaleFlag){
            paint.setColorFilter(null);
            paint.setAlpha(100);
        }else{
            paint.setColorFilter(null);
        }
        canvas.drawPath(path, paint);
        canvas.restore();
        return true;
    }

    /**
     * Clears the shader without requesting a redraw; the setImage overrides call this after the
     * superclass has already updated the drawable.
     */
    private void resetShader() {
        shader = null;
        if (paint != null)
            paint.setShader(null);
    }

    private void invalidateShader() {
        shader = null;
        if (paint != null)
            paint.setShader(null);
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Press and enable changes must rebuild and redraw so that the colour filter in drawBubble
        // follows the new state.
        invalidateShader();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!drawBubble(canvas)) {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only when a shader already exists are the matrix and path recomputed for the new size,
        // reusing that shader; otherwise the first draw builds everything.
        if (shader != null) {
            getDisplayBitmap();
        }
    }

    /**
     * A null position is ignored; a new one forces a rebuild and redraw.
     */
    public void setArrowPosition(final ArrowPosition position){
        if(position!=null) {
            arrowPosition = position;
            invalidateShader();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        resetShader();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetShader();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetShader();
    }

    /**
     * Relative to layout direction: START is the left side in left-to-right layouts and the right
     * side in right-to-left ones.
     */
    public enum ArrowPosition {
        START, END
    }
}
