// Stand-in for hearsilent's DiscreteSlider (not served): a horizontal slider with count tick marks;
// the thumb snaps to a tick, shows the formatted value above it while dragged, and reports moves.
package hearsilent.discreteslider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * This stub has a single thumb only, while the library also offers a range mode with two thumbs
 * and a minimum and maximum progress.
 */
public class DiscreteSlider extends View {

    public interface ValueLabelFormatter {
        String getLabel(int input);
    }

    public interface OnValueChangedListener {
        void onValueChanged(int progress, boolean fromUser);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int count = 2;
    private int progress;
    private boolean pressed;
    private ValueLabelFormatter formatter;
    private OnValueChangedListener listener;
    private int trackColor = 0xff3f51b5;
    private int inactiveTrackColor = 0x7f3f51b5;
    private int thumbColor = 0xff3f51b5;
    private int thumbPressedColor = 0x1f3f51b5;
    private int tickMarkColor = 0xff3f51b5;
    private int tickMarkInactiveColor = 0x7f3f51b5;
    private int valueLabelTextColor = 0xffffffff;

    public DiscreteSlider(Context context) {
        this(context, null);
    }

    /**
     * The attrs go only to View here, and none of the slider's own XML attributes are read, unlike
     * the library, which applies them. Count, progress and colours must therefore be set in code.
     */
    public DiscreteSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * density);
    }

    /** Number of ticks; progress runs from 0 to count - 1. */
    public void setCount(int count) {
        this.count = Math.max(2, count);
        setProgress(progress);
    }

    public void setProgress(int progress) {
        moveTo(progress, false);
    }

    public int getProgress() {
        return progress;
    }

    public void setValueLabelFormatter(ValueLabelFormatter formatter) {
        this.formatter = formatter;
        invalidate();
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    public void setTrackColor(int color) {
        trackColor = color;
        invalidate();
    }

    public void setInactiveTrackColor(int color) {
        inactiveTrackColor = color;
        invalidate();
    }

    public void setThumbColor(int color) {
        thumbColor = color;
        invalidate();
    }

    public void setThumbPressedColor(int color) {
        thumbPressedColor = color;
        invalidate();
    }

    public void setTickMarkColor(int color) {
        tickMarkColor = color;
        invalidate();
    }

    public void setTickMarkInactiveColor(int color) {
        tickMarkInactiveColor = color;
        invalidate();
    }

    public void setValueLabelTextColor(int color) {
        valueLabelTextColor = color;
        invalidate();
    }

    private void moveTo(int value, boolean fromUser) {
        final int clamped = Math.max(0, Math.min(count - 1, value));
        final boolean changed = clamped != progress;
        progress = clamped;
        invalidate();
        if (changed && listener != null) {
            listener.onValueChanged(progress, fromUser);
        }
    }

    private float pad() {
        return 16 * density;
    }

    private float tickX(int i) {
        return pad() + (getWidth() - 2 * pad()) * i / (count - 1);
    }

    private float trackY() {
        return getHeight() - pad();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int w = resolveSize((int) (200 * density), widthMeasureSpec);
        final int h = resolveSize((int) (64 * density), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        final float span = getWidth() - 2 * pad();
        final int nearest = span <= 0 ? progress : Math.round((event.getX() - pad()) / span * (count - 1));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                moveTo(nearest, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(nearest, true);
                return true;
            case MotionEvent.ACTION_UP:
                moveTo(nearest, true);
                performClick();
                // fall through
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                invalidate();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float y = trackY();
        final float thumbX = tickX(progress);
        paint.setStrokeWidth(4 * density);
        paint.setColor(inactiveTrackColor);
        canvas.drawLine(thumbX, y, tickX(count - 1), y, paint);
        paint.setColor(trackColor);
        canvas.drawLine(tickX(0), y, thumbX, y, paint);
        for (int i = 0; i < count; i++) {
            paint.setColor(i <= progress ? tickMarkColor : tickMarkInactiveColor);
            canvas.drawCircle(tickX(i), y, 3 * density, paint);
        }
        if (pressed) {
            paint.setColor(thumbPressedColor);
            canvas.drawCircle(thumbX, y, 14 * density, paint);
        }
        paint.setColor(thumbColor);
        canvas.drawCircle(thumbX, y, 7 * density, paint);
        if (pressed && formatter != null) {
            // value label: a bubble above the thumb with the formatted value
            final float cy = y - 28 * density;
            canvas.drawCircle(thumbX, cy, 14 * density, paint);
            paint.setColor(valueLabelTextColor);
            canvas.drawText(formatter.getLabel(progress), thumbX, cy - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }
}
