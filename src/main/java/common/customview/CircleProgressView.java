/*
 * Indeterminate spinner: draws a full ring in the background colour and, over it, an arc of
 * darkAngle degrees in the progress colour, default a quarter turn. The whole view is rotated by a
 * RotateAnimation started in the constructor, one turn every 1500 ms, repeating forever.
 * onSizeChanged sets the stroke width and the arc bounds that onDraw uses.
 */
package common.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

public class CircleProgressView extends View {
    private final Paint paint;
    private final RectF oval = new RectF();
    private float darkAngle = 360f/4;
    private int progressColor = 0xFF647F85;
    private int backgroundColor = 0xFF82A5AC;
    private final Animation rotateAnimation;

    public CircleProgressView(final Context context, final AttributeSet attr) {
        this(context, attr, 0);
    }
    public CircleProgressView(final Context context, final AttributeSet attr, final int defStyle) {
        super(context, attr, defStyle);


        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(progressColor);



        // Rotates about the view's own centre, 0.5 of its width and height.
        Animation rotate = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1500);
        rotate.setRepeatCount(Animation.INFINITE);
        rotateAnimation = rotate;
        startAnimation(rotateAnimation);
    }
    public void setColors(int clr, int bgClr){
        progressColor = clr;
        backgroundColor  =bgClr;
        invalidate();
    }

    @SuppressWarnings("unused")
    public void startSpin(){
        clearAnimation();
        startAnimation(rotateAnimation);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(backgroundColor);
        // Arcs start at 0 degrees, the three o'clock position, and sweep clockwise, so the
        // progress arc always covers the same part of the view and only the animation makes it
        // turn.
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(progressColor);
        canvas.drawArc(oval, 0, darkAngle, false, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The stroke is 7.5 percent of the mean of width and height; a 100x100 view gets 7.5 px.
        // The oval is inset by half the stroke, 3.75 px, so the stroke stays inside the view.
        final float strokeSize = (w+h)*0.5f*0.075f;

        paint.setStrokeWidth(strokeSize);
        float d = strokeSize*0.5f;
        oval.set(d, d, w-d, h-d);
        invalidate();
    }
    @SuppressWarnings("unused")
    public void setDarkAngle(final float degree){
        darkAngle = degree;
    }


}
