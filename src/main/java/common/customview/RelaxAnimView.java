/*
 * Draws one of several looping relax-page picture animations, chosen at run time by handing a
 * BackgroundAnimator to the view. The view forwards its size to the animator through setSize and
 * calls drawFrame on every onDraw with the current uptime. Each onDraw then invalidates again, so
 * frames keep coming for as long as an animator is set. Each animator scales its background to fit
 * the view, keeps the aspect ratio and centers it. It places its moving parts in that same scaled
 * space and animates them with time-based ping-pong or easing curves, counted from its own first
 * drawn frame.
 */
package common.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import live.hala.R;

/**
 * 负责绘制放松页面图片动画的view
 */
public class RelaxAnimView extends View {

    /**
     * 定义背景动画类，各成员实现具体的动画效果。
     */
    public abstract static class BackgroundAnimator {

        /** 维护当前要画的资源 */
        protected final androidx.collection.SparseArrayCompat drawables = new androidx.collection.SparseArrayCompat();

        /**
         * The context is not kept; subclasses load their resources in their own constructors,
         * before setSize or drawFrame can use them.
         */
        public BackgroundAnimator(Context context) {

        }

        /**
         * 在画布上绘制当前帧
         * @param canvas 画布
         */
        public abstract void drawFrame(Canvas canvas, long currentMills);

        /**
         * 和{@link android.graphics.drawable.Drawable#setBounds(Rect)}类似，用于设置资源在view上的尺寸。
         * @param width 绘制该资源的最大允许宽度
         * @param height 绘制该资源的最大允许高度
         */
        public abstract void setSize(int width, int height);

        /**
         * 给定一个时间点，时间盒[start, start+duration]，ping-pong往复运动，返回中间值。比如用来做图片闪烁
         * @param currentMills 当前时间，取系统时间即可
         * @param start 时间盒开始时间
         * @param duration 时间盒时间长度
         * @param max 往复运动的最大值
         * @param min 往复运动的最小值
         * @return 在{@code [min, max]}之间线形插值后的值，currentMills不晚于start时为0
         */
        protected static float pingPongRange(long currentMills, long start, int duration, float max, float min) {
            if (currentMills <= start) {
                return 0;
            }
            // Example: start 0, duration 5000, max 20, min 0. At 1250 ms normalRange is 0.25,
            // which gives 10; at 2500 ms it is 0.5, which gives the peak 20; at 3750 ms 0.75 folds
            // back to 0.25, which gives 10 again.
            long timeFromStart = currentMills - start;
            timeFromStart %= duration;
            float normalRange = timeFromStart / (float) duration;
            float normalPingPong = normalRange > 0.5f ? 1 - normalRange : normalRange;
            return normalPingPong / 0.5f * (max - min) + min;
        }

        /**
         * @param index 放置位置
         * @param resId drawable的资源id
         */
        protected void loadDrawable(Context context, int index, int resId) {
            // put replaces any drawable already stored at the same index, so indices act as fixed
            // slots that drawFrame and setSize read back by number.
            drawables.put(index, ContextCompat.getDrawable(context, resId));
        }
    }

    /**
     * 树叶摆动动画
     */
    public static class LeafAnimator extends BackgroundAnimator {

        /** 设置画笔画完Drawable后，不画Drawable区域之外的部分 */
        private static final PorterDuffXfermode srcAtopMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);

        /** 第一次计算角度时的时间，时间单位为毫秒。初始为-1 */
        private long startTime = -1;

        /**
         * scale and the offsets are written by setSize and read by drawScaled; until setSize runs,
         * scale is 0 and nothing visible is drawn.
         */
        private float scale;
        private float offsetX, offsetY;

        private final Paint paint = new Paint();
        private final Drawable leafBackground;

        private final Bitmap leftLeafBitmap;
        private final PointF leftLeafPos;
        private final Bitmap rightLeafBitmap;
        private final PointF rightLeafPos, rightLeafPivot;

        /**
         * Intrinsic size of the background, in unscaled pixels; it is both the layer bounds and
         * the coordinate space for the leaf positions below.
         */
        private final int width, height;

        public LeafAnimator(Context context) {
            super(context);
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);
            // SRC_ATOP makes each leaf show only where the background layer already has pixels, so
            // leaves are clipped to the background's shape.
            paint.setXfermode(srcAtopMode);

            leafBackground = ContextCompat.getDrawable(context, R.drawable.logo_anim_bkg_1);
            width = leafBackground.getIntrinsicWidth();
            height = leafBackground.getIntrinsicHeight();

            leafBackground.setBounds(0, 0, width, height);

            // The leaf resources must be bitmap drawables, otherwise this cast throws
            // ClassCastException.
            leftLeafBitmap = ((BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.logo_anim_bkg_1_leaf_left)).getBitmap();
            rightLeafBitmap = ((BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.logo_anim_bkg_1_leaf_right)).getBitmap();

            // Positions and the pivot are fixed fractions of the background size, so they stay put
            // relative to the background whatever the view size is.
            leftLeafPos = new PointF(-0.125f * width, 0.125f * height);
            rightLeafPivot = new PointF(width, 0.3125f * height);
            rightLeafPos = new PointF(width - rightLeafBitmap.getWidth() + 0.390625f * width,
                    height * 0.390625f);
        }

        /**
         * The translate and scale map the unscaled drawing space onto the centered fit computed by
         * setSize; the save/restore pair keeps the transform from leaking into the caller's
         * canvas.
         */
        private void drawScaled(Canvas canvas, long currentMills) {
            canvas.save();
            canvas.translate(offsetX, offsetY);
            canvas.scale(scale, scale);
            drawLeaves(canvas, currentMills);
            canvas.restore();
        }

        private void drawLeaves(Canvas canvas, long currentMills) {
            // An offscreen layer is needed so that SRC_ATOP composites the leaves against the
            // background alone and not against whatever the view drew below it.
            int saved = canvas.saveLayer(0, 0, width, height, null, Canvas.ALL_SAVE_FLAG);
            leafBackground.draw(canvas);

            canvas.save();
            // The left leaf rotates about the origin of the unscaled space, that is, the
            // background's top-left corner.
            canvas.rotate(leftLeafAngle(currentMills));
            canvas.drawBitmap(leftLeafBitmap, leftLeafPos.x, leftLeafPos.y, paint);
            canvas.restore();

            canvas.save();
            // The right leaf rotates about its pivot on the right edge, with a negated angle, so
            // it swings the opposite way to the left leaf.
            canvas.rotate(-rightLeafAngle(currentMills), rightLeafPivot.x, rightLeafPivot.y);
            canvas.drawBitmap(rightLeafBitmap, rightLeafPos.x, rightLeafPos.y, paint);
            canvas.restore();

            canvas.restoreToCount(saved);
        }

        /**
         * Triangle wave from 0 up to amp and back. Example: duration 5000, amp 15: 1250 ms gives
         * 7.5 degrees, 2500 ms gives 15, 3750 ms gives 7.5.
         */
        private static float pingPong(long currentTime, long startTime, int duration, float amp) {
            float rate = (currentTime - startTime) % duration / (float) duration;
            rate = rate > 0.5 ? 1 - rate : rate;
            return rate / 0.5f * amp;
        }

        /**
         * 根据播放时间获取左边的叶子旋转的角度
         */
        private float leftLeafAngle(long currentMills) {
            // Both angle methods share startTime. The left angle is computed first in drawLeaves
            // and starts the clock, so on the first frame the right angle sees zero elapsed time
            // and is also 0.
            if (startTime < 0) {
                startTime = currentMills;
                return 0f;
            }
            final float ampLeft = 15f;
            return pingPong(currentMills, startTime, 5000, ampLeft);
        }

        /**
         * 根据播放时间获取右边的叶子旋转的角度
         */
        private float rightLeafAngle(long currentMills) {
            if (startTime < 0) {
                startTime = currentMills;
                return 0f;
            }
            final float ampRight = 12f;
            return pingPong(currentMills, startTime, 5000, ampRight);
        }

        @Override
        public void drawFrame(Canvas canvas, long currentMills) {
            drawScaled(canvas, currentMills);
        }

        /**
         * Example: background 400x300 in an 800x900 view: scaleX 2, scaleY 3, scale 2, offsetX
         * (800-800)/2 = 0, offsetY (900-600)/2 = 150.
         */
        @Override
        public void setSize(int width, int height) {

            float scaleX, scaleY;
            scaleX = width / (float) this.width;
            scaleY = height / (float) this.height;

            scale = Math.min(scaleX, scaleY);

            offsetX = (width - scale * this.width) / 2;
            offsetY = (height - scale * this.height) / 2;
        }
    }

    /**
     * 跳人动画
     */
    public static class BounceManAnimator extends BackgroundAnimator {

        // required fields.
        private float scale = 1f;
        /**
         * Set on the first drawFrame, so the bounce phase is measured from when drawing began.
         */
        private long startTime = -1;

        // calculated fields.
        private final Rect bounds = new Rect();
        /**
         * Bounce height in view pixels, scale times 50, so the jump keeps the same size relative
         * to the background.
         */
        private float travel;

        public BounceManAnimator(Context context) {
            super(context);
            loadDrawable(context, 0, R.drawable.logo_anim_bkg_2); // 背景
            loadDrawable(context, 1, R.drawable.logo_anim_bkg_2_man); // 男人
        }

        @Override
        public void drawFrame(Canvas canvas, long currentTime) {

            // The background is drawn first so the man paints over it.
            Drawable background = (Drawable) drawables.get(0);
            background.draw(canvas);

            Drawable man = (Drawable) drawables.get(1);

            if (startTime < 0)
                startTime = currentTime;

            long timeFromStart = currentTime - startTime;
            final int duration = 3000;
            timeFromStart %= duration;

            // Over the first 1500 ms of each 3000 ms cycle, tweenValue ramps from 0 to 1; for the
            // rest of the cycle it stays at 1.
            float ratio = (float) timeFromStart / duration;
            float tweenValue = 1.0f;
            if (ratio < 0.5f) {
                tweenValue = ratio / 0.5f;
            }

            // easeInOutBounce gives 0 at tween 0, 0.5 at tween 0.5 and 0 again at tween 1. So the
            // man rises to about half of travel and lands again during the first half-cycle, then
            // rests; the sign flip makes "up" a smaller y.
            int offsetY = (int) (easeInOutBounce(tweenValue, 0.0, 1.0, 1.0) * travel);
            offsetY = -offsetY;

            // bounds holds the rest position from setSize, so each frame moves a copy of it and
            // the offset never builds up.
            man.setBounds(bounds.left, bounds.top + offsetY, bounds.right, bounds.bottom + offsetY);
            man.draw(canvas);
        }

        @Override
        public void setSize(int maxWidth, int maxHeight) {

            Drawable background = (Drawable) drawables.get(0);

            // Fits the background into the view without distortion. Its scaled, centered rectangle
            // is also the man's rest rectangle, because both get the same bounds.
            float widthScale = maxWidth / (float) background.getIntrinsicWidth();
            float heightScale = maxHeight / (float) background.getIntrinsicHeight();
            scale = Math.min(widthScale, heightScale);

            bounds.set(0, 0,
                    (int)(background.getIntrinsicWidth() * scale),
                    (int)(background.getIntrinsicHeight() * scale));
            int offsetX = (maxWidth - bounds.width()) / 2;
            int offsetY = (maxHeight - bounds.height()) / 2;
            bounds.offset(offsetX, offsetY);

            background.setBounds(new Rect(bounds));
            // Example: scale 2 gives travel 100 px, of which the curve uses about half at its
            // peak.
            travel = scale * 50f;

            ((Drawable) drawables.get(1)).setBounds(new Rect(bounds));
        }

        /**
         * Built by mirroring easeOutElastic in time: at currentTime 0 it returns change minus the
         * elastic end value, which is 0; near duration it approaches change.
         */
        private static double easeInBounce(double currentTime, double startValue, double change, double duration) {
            double value = change - easeOutElastic(duration - currentTime, 0, change, duration);
            return value + startValue;
        }

        /**
         * The first half is compressed into currentTime*2 and halved, and negative dips are
         * clamped to 0. The second half is 0.5 minus half of easeOutBounce, so with change 1 it
         * runs from 0.5 back down to 0.
         */
        private static double easeInOutBounce(double currentTime, double startValue, double change, double duration) {
            if(currentTime < duration / 2) {
                return Math.max(0, easeInBounce(currentTime*2, 0, change, duration) * .5 + startValue);
            }

            return -easeOutBounce(currentTime*2 - duration, 0, change, duration) * .5 + change*.5 + startValue;
        }

        /**
         * Four parabola pieces on the normalized time. Example at time 1: the last piece gives
         * 7.5625*(0.125/2.75)^2 + 0.984375 = 0.015625 + 0.984375 = 1.
         */
        private static double easeOutBounce(double currentTime, double startValue, double change, double duration) {
            double value;
            double time = currentTime / duration;
            if (time < (1.0/2.75)) {
                value = 7.5625 * time * time;
            } else if(time < (2.0/2.75)) {
                time -= 1.5/2.75;
                value = 7.5625 * time * time + .75;
            } else if(time < (2.5/2.75)) {
                time -= 2.25/2.75;
                value = 7.5625 * time * time + .9375;
            } else {
                time -= 2.625/2.75;
                value = 7.5625 * time * time + .984375;
            }

            return value * change + startValue;
        }


        private static double easeOutElastic(double currentTime, double startValue, double changeInValue, double duration) {
            return elasticOut(currentTime, startValue, changeInValue, duration, startValue + changeInValue, duration);
        }

        /**
         * With the arguments from easeOutElastic (amplitude 1, period equal to duration 1), the
         * else branch runs and s = 1/(2π)*asin(1) = 0.25, a quarter period.
         */
        private static double elasticOut(double currentTime, double startValue, double changeInValue, double duration, double amplitude, double period) {

            if (currentTime == 0.0) {
                return startValue;
            }

            double t = currentTime / duration;

            if (t == 1.0) {
                return startValue + changeInValue;
            }

            if ((period <= 0)) {
                period = duration * 0.3;
            }

            double s;
            if (amplitude <= 0 || amplitude < Math.abs(changeInValue)) {
                amplitude = changeInValue;
                s = period / 4;
            } else {
                s = period / (2 * Math.PI) * Math.asin(changeInValue/amplitude);
            }

            return (amplitude * Math.pow(2, -10 * t) * Math.sin((t * duration - s) * (2 * Math.PI) / period) + changeInValue + startValue);
        }
    }

    /**
     * 手机上下移动、眼睛睁闭的动画
     */
    public static class PhoneEyeAnimator extends BackgroundAnimator {

        // required fields.
        private long startTime = -1;
        /**
         * Fit factor from setSize; amplitude and the phone and eye rectangles are all derived from
         * it.
         */
        private float scale;

        // calculated fields.
        private Rect bounds = new Rect();
        /**
         * Phone travel in view pixels, scale times 20.
         */
        private float amplitude;

        public PhoneEyeAnimator(Context context) {
            super(context);
            loadDrawable(context, 0, R.drawable.logo_anim_bkg_3); // 背景
            loadDrawable(context, 1, R.drawable.logo_animbkg_3_phone); // 手机
            loadDrawable(context, 2, R.drawable.logo_anim_bkg_3_eye0); // 睁眼睛
            loadDrawable(context, 3, R.drawable.logo_anim_bkg_3_eye1); // 闭眼睛
        }

        @Override
        public void drawFrame(Canvas canvas, long currentTime) {

            Drawable background = (Drawable) drawables.get(0);
            background.draw(canvas);

            Drawable phone = (Drawable) drawables.get(1);

            // The clock starts on the first frame, so pingPongRange returns 0 then, because its
            // time is not after start.
            if (startTime < 0)
                startTime = currentTime;

            int offset = (int) pingPongRange(currentTime, startTime, 5000, amplitude, 0);
            // The eyes are closed while the phone sits near its lowest point. Example: scale 2
            // gives amplitude 40, and offset*10 < 40 holds only for offset 0 to 3.
            boolean closeEye = offset * 10 < amplitude;

            int idx = closeEye ? 3 : 2;
            Drawable eye = (Drawable) drawables.get(idx);
            // The eye is drawn before the phone, so the phone paints over it where they overlap.
            eye.draw(canvas);

            // bounds holds the phone's rest rectangle, replaced in setSize, and the phone moves up
            // by offset.
            phone.setBounds(bounds.left, bounds.top - offset, bounds.right, bounds.bottom - offset);
            phone.draw(canvas);
        }

        @Override
        public void setSize(int maxWidth, int maxHeight) {

            Drawable background = (Drawable) drawables.get(0);

            float widthScale = maxWidth / (float) background.getIntrinsicWidth();
            float heightScale = maxHeight / (float) background.getIntrinsicHeight();
            scale = Math.min(widthScale, heightScale);

            bounds.set(0, 0,
                    (int)(background.getIntrinsicWidth() * scale),
                    (int)(background.getIntrinsicHeight() * scale));
            int offsetX = (maxWidth - bounds.width()) / 2;
            int offsetY = (maxHeight - bounds.height()) / 2;
            bounds.offset(offsetX, offsetY);

            // The background gets its own Rect because the bounds field is repointed to the
            // phone's rectangle further down.
            background.setBounds(new Rect(bounds));

            amplitude = scale * 20f;

            float left, top, right, bottom;

            // 手机贴在背景右边，纵向位置按背景高度的比例计算
            Drawable phone = (Drawable) drawables.get(1);
            // The phone's right edge is flush with the scaled background's right edge; its top is
            // a fixed fraction of the background height, scaled and shifted by the centering
            // offset.
            float phoneY = background.getIntrinsicHeight() * 0.3125f;
            right = bounds.right;
            left = right - scale * phone.getIntrinsicWidth();
            top = phoneY * scale + offsetY;
            bottom = phoneY * scale + phone.getIntrinsicHeight() * scale + offsetY;
            phone.setBounds((int) left, (int) top, (int) right, (int) bottom);

            // From here on, bounds means the phone's rest rectangle, which drawFrame shifts each
            // frame.
            bounds = phone.copyBounds();

            // 眼睛位置按背景尺寸的比例计算
            Drawable eye = (Drawable) drawables.get(2);
            // The eye rectangle is a fixed fraction of the background size, scaled and centered
            // the same way, and the closed-eye drawable reuses it so the two frames swap in place.
            float eyeX = background.getIntrinsicWidth() * 0.3984375f;
            float eyeY = background.getIntrinsicHeight() * 0.40625f;
            left = eyeX * scale + offsetX;
            right = (eyeX + eye.getIntrinsicWidth()) * scale + offsetX;
            top = eyeY * scale + offsetY;
            bottom = (eyeY + eye.getIntrinsicHeight()) * scale + offsetY;
            eye.setBounds((int) left, (int) top, (int) right, (int) bottom);

            ((Drawable) drawables.get(3)).setBounds(eye.copyBounds());
        }
    }

    /**
     * 循环切换三帧烟雾，模拟烟雾
     */
    public static class SmokeAnimator extends BackgroundAnimator {

        // required fields.
        private long startTime = -1;
        private float scale;

        public SmokeAnimator(Context context) {
            super(context);
            loadDrawable(context, 0, R.drawable.logo_anim_bkg_4); // 背景
            loadDrawable(context, 1, R.drawable.logo_anim_bkg_4_smoke1); //烟雾第1帧
            loadDrawable(context, 2, R.drawable.logo_anim_bkg_4_smoke2); //烟雾第2帧
            loadDrawable(context, 3, R.drawable.logo_anim_bkg_4_smoke3); //烟雾第3帧
        }

        /**
         * Splits each 1000 ms cycle into thirds. Example: 500 ms gives remap 1.5, so slot 2; 200
         * ms gives 0.6, so slot 1; 900 ms gives 2.7, so slot 3. The boundaries are strict, so
         * exactly 1.0 still picks slot 1.
         */
        private Drawable selectSmoke(long currentTime) {
            long timeFromStart = currentTime - startTime;
            final int duration = 1000;
            timeFromStart %= duration;
            float remap = (float) timeFromStart / duration * 3;
            if (remap > 2) {
                return (Drawable) drawables.get(3);
            } else if (remap > 1) {
                return (Drawable) drawables.get(2);
            } else {
                return (Drawable) drawables.get(1);
            }
        }

        @Override
        public void drawFrame(Canvas canvas, long currentTime) {

            Drawable background = (Drawable) drawables.get(0);
            background.draw(canvas);

            // startTime has to be set before selectSmoke subtracts it; on the first frame the
            // elapsed time is 0, so smoke frame 1 shows.
            if (startTime < 0) {
                startTime = currentTime;
            }
            Drawable smoke = selectSmoke(currentTime);
            smoke.draw(canvas);
        }

        @Override
        public void setSize(int maxWidth, int maxHeight) {

            Drawable background = (Drawable) drawables.get(0);

            scale = Math.min(maxWidth / (float) background.getIntrinsicWidth(),
                    maxHeight / (float) background.getIntrinsicHeight());

            // The local rectangle is the background fitted and centered; the smoke offsets below
            // use the same centering.
            Rect bounds = new Rect(0, 0, (int)(scale * background.getIntrinsicWidth()),
                    (int)(scale * background.getIntrinsicHeight()));
            int offsetX = (maxWidth - bounds.width()) / 2;
            int offsetY = (maxHeight - bounds.height()) / 2;
            bounds.offset(offsetX, offsetY);

            // 烟雾位置按背景尺寸的比例计算
            float left, top, right, bottom;
            Drawable smoke = (Drawable) drawables.get(1);
            float smokeX = background.getIntrinsicWidth() * 0.140625f;
            float smokeY = background.getIntrinsicHeight() * 0.515625f;
            left = smokeX * scale + offsetX;
            right = (smokeX + smoke.getIntrinsicWidth()) * scale + offsetX;
            top = smokeY * scale + offsetY;
            bottom = (smokeY + smoke.getIntrinsicHeight()) * scale + offsetY;
            smoke.setBounds((int) left, (int) top, (int) right, (int) bottom);

            ((Drawable) drawables.get(2)).setBounds(smoke.copyBounds());
            ((Drawable) drawables.get(3)).setBounds(smoke.copyBounds());

            background.setBounds(bounds);
        }
    }

    // 当前使用的动画器
    private BackgroundAnimator animator = null;

    public RelaxAnimView(Context context, AttributeSet atSet) {
        this(context, atSet, 0);
    }

    public RelaxAnimView(Context context, AttributeSet attrSet, int i) {
        super(context, attrSet, i);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each frame calls invalidate, which keeps the animation running. Setting the animator to
        // null ends the loop, since nothing here invalidates again.
        if (animator != null) {
            animator.drawFrame(canvas, getCurrentTime());
            invalidate();
        }
    }


    private static long getCurrentTime() {
        // uptimeMillis is monotonic, so frame timing is not thrown off by wall-clock changes.
        return SystemClock.uptimeMillis();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (animator != null) {
            // Sizes the current animator whenever the view's size changes; an animator set later
            // is sized in setAnimator instead.
            animator.setSize(w, h);
        }
    }

    public void setAnimator(BackgroundAnimator animator) {
        this.animator = animator;

        // If the view already has a size, onSizeChanged will not fire again for this animator, so
        // it is sized here; otherwise it is sized at the next layout.
        if (this.animator != null && getWidth() > 0 && getHeight() > 0) {
            this.animator.setSize(getWidth(), getHeight());
            invalidate();
        }
    }
}
