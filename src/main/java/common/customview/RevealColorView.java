/*
 * Draws a filled circle that grows from a given point until it covers the farthest corner, while
 * fading out over 350 ms. startReveal records the center, start time, color and final radius and
 * invalidates; onDraw then works out the elapsed fraction, runs it through the interpolator and
 * draws one frame. It keeps invalidating until the fraction passes 1.
 */
package common.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import app.theme.ThemeHelper;

/**
 * 从view上一点开始，涟漪式扩散并淡出。颜色跟随app的tint color。
 */
public class RevealColorView extends View {

    private long startTime;
    private int duration = 350;
    private Interpolator interpolator;

    private float radius;
    private int centerX, centerY;

    private final Paint paint = new Paint();

    public RevealColorView(Context context, AttributeSet attrSet) {
        this(context, attrSet, 0);
    }

    public RevealColorView(Context context, AttributeSet attrSet, int i) {
        super(context, attrSet, i);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        interpolator = InterpolatorFactory.create();
    }

    private static float elapsedFraction(long startTime, long currentTime, long duration) {
        long elapsed = currentTime - startTime;
        if (elapsed <= 0)
            return 0f;
        return elapsed / (float) duration;
    }

    // 最长半径，需要覆盖到view最远的角
    private static float maxRadius(int centerX, int centerY, int width, int height) {
        // Example: center (100,50) in a 400x300 view: dx 300, dy 250, sqrt(152500) ≈ 390.5, plus
        // 30 gives about 420.5.
        int maxDeltaX = Math.max(centerX, width - centerX);
        int maxDeltaY = Math.max(centerY, height - centerY);
        return (float) Math.sqrt(maxDeltaX * maxDeltaX + maxDeltaY * maxDeltaY) + 30;
    }

    public void startReveal(int centerX, int centerY) {

        int tintColor = ThemeHelper.getTintColor();
        // A zero tint falls back to a fixed ARGB constant; otherwise the tint is forced fully
        // opaque, and onDraw then sets the alpha per frame.
        if (tintColor == 0)
            tintColor = 0xaf34b6e4;
        else
            tintColor = tintColor | 0xff000000;

        this.centerX = centerX;
        this.centerY = centerY;
        this.startTime = AnimationUtils.currentAnimationTimeMillis();
        paint.setColor(tintColor);
        radius = maxRadius(centerX, centerY, getWidth(), getHeight());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final long uptime = AnimationUtils.currentAnimationTimeMillis();
        float fraction = elapsedFraction(startTime, uptime, duration);
        // Before any startReveal, startTime is 0, so the fraction is far above 1 and nothing is
        // drawn. Example: a fraction of 0.5 after interpolation gives radius/2 and alpha
        // round(127.5) = 128.
        if (fraction <= 1f) {
            fraction = interpolator.getInterpolation(fraction);
            float r = radius * fraction;
            int a = Math.round(255 * (1 - fraction));
            paint.setAlpha(a);
            canvas.drawCircle(centerX, centerY, r, paint);
            invalidate();
        }
    }
}
