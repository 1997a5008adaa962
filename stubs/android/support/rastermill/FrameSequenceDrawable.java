// Stand-in for AOSP's rastermill FrameSequenceDrawable (not served): plays a FrameSequence's
// frames at their own delays (Glide's gifdecoder draws them into bitmaps from the BitmapProvider),
// optionally clipped to a circle, looping as the file says or as set.
package android.support.rastermill;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.nio.ByteBuffer;

public class FrameSequenceDrawable extends Drawable implements Animatable, Runnable {

    public interface BitmapProvider {
        Bitmap acquireBitmap(int minWidth, int minHeight);

        void releaseBitmap(Bitmap bitmap);
    }

    /** Play the frames once. */
    private static final int LOOP_ONCE = 1;
    /** Play the frames over and over. */
    private static final int LOOP_INF = 2;
    /** Loop as many times as the file says. */
    private static final int LOOP_DEFAULT = 3;

    private final FrameSequence frameSequence;
    private final BitmapProvider bitmapProvider;
    private final StandardGifDecoder decoder;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private Bitmap frame;
    private boolean circleMask;
    private int loopBehavior = LOOP_DEFAULT;
    private int loopsDone;
    private boolean running;

    public FrameSequenceDrawable(FrameSequence frameSequence, final BitmapProvider bitmapProvider) {
        if (frameSequence == null || bitmapProvider == null) {
            throw new IllegalArgumentException("frame sequence and bitmap provider are needed");
        }
        this.frameSequence = frameSequence;
        this.bitmapProvider = bitmapProvider;
        if (frameSequence.gifHeader == null) {
            decoder = null;
            frame = frameSequence.still;
            return;
        }
        decoder = new StandardGifDecoder(new GifDecoder.BitmapProvider() {
            @Override
            public Bitmap obtain(int width, int height, Bitmap.Config config) {
                return bitmapProvider.acquireBitmap(width, height);
            }

            @Override
            public void release(Bitmap bitmap) {
                bitmapProvider.releaseBitmap(bitmap);
            }

            @Override
            public byte[] obtainByteArray(int size) {
                return new byte[size];
            }

            @Override
            public void release(byte[] bytes) {
                // plain arrays: the garbage collector takes them
            }

            @Override
            public int[] obtainIntArray(int size) {
                return new int[size];
            }

            @Override
            public void release(int[] array) {
                // plain arrays: the garbage collector takes them
            }
        }, frameSequence.gifHeader, ByteBuffer.wrap(frameSequence.data));
        decoder.advance();
        showFrame(decoder.getNextFrame());
    }

    private void showFrame(Bitmap next) {
        if (next == null) {
            return;
        }
        final Bitmap old = frame;
        frame = next;
        if (old != null && old != frameSequence.still) {
            bitmapProvider.releaseBitmap(old);
        }
        invalidateSelf();
    }

    /** The frame shown now (the first one until the animation runs). */
    public Bitmap getCurrentFrame() {
        return frame;
    }

    public void setCircleMaskEnabled(boolean circleMaskEnabled) {
        circleMask = circleMaskEnabled;
        invalidateSelf();
    }

    public void setLoopBehavior(int loopBehavior) {
        this.loopBehavior = loopBehavior;
    }

    private boolean mayWrap() {
        if (loopBehavior == LOOP_INF) {
            return true;
        }
        if (loopBehavior == LOOP_ONCE) {
            return false;
        }
        final int total = decoder.getTotalIterationCount();
        return total == GifDecoder.TOTAL_ITERATION_COUNT_FOREVER || loopsDone + 1 < total;
    }

    @Override
    public void start() {
        if (running || decoder == null || decoder.getFrameCount() < 2) {
            return;
        }
        running = true;
        loopsDone = 0;
        scheduleSelf(this, SystemClock.uptimeMillis() + decoder.getNextDelay());
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        if (!running) {
            return;
        }
        final boolean lastFrame = decoder.getCurrentFrameIndex() == decoder.getFrameCount() - 1;
        if (lastFrame && !mayWrap()) {
            running = false;
            return;
        }
        if (lastFrame) {
            loopsDone++;
        }
        decoder.advance();
        showFrame(decoder.getNextFrame());
        scheduleSelf(this, SystemClock.uptimeMillis() + decoder.getNextDelay());
    }

    @Override
    public void draw(Canvas canvas) {
        if (frame == null || frame.isRecycled()) {
            return;
        }
        final Rect bounds = getBounds();
        if (!circleMask) {
            paint.setShader(null);
            canvas.drawBitmap(frame, null, bounds, paint);
            return;
        }
        final BitmapShader shader = new BitmapShader(frame, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shaderMatrix.setScale(bounds.width() / (float) frame.getWidth(), bounds.height() / (float) frame.getHeight());
        shaderMatrix.postTranslate(bounds.left, bounds.top);
        shader.setLocalMatrix(shaderMatrix);
        paint.setShader(shader);
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(),
                Math.min(bounds.width(), bounds.height()) / 2f, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return frameSequence.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return frameSequence.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
