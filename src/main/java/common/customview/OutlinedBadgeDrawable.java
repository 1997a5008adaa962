/*
 * Draws a count badge with a thin outline and the same size rules as BadgeDrawable. Draw paints
 * two rounded rectangles with one reused paint: first the full bounds in the outer color, then the
 * bounds inset by a 1dp border in the inner color. The strip left between them forms the ring, and
 * the digits are centred on top. Alpha and color filter reach only the text paint.
 */
package common.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import app.theme.ThemeHelper;
import app.util.Util;

public class OutlinedBadgeDrawable extends Drawable {

    private final int width;
    private final int height;
    private final int radius;
    private final int borderWidth;
    private final int outerColor;
    private final Context context;
    /**
     * This rectangle is reused on every draw so that draw allocates nothing.
     */
    private final RectF rect;
    private Paint textPaint;
    /**
     * A single paint serves both layers; draw sets its color before each fill.
     */
    private Paint ringPaint;
    private final int innerColor;
    private CharSequence text;

    private OutlinedBadgeDrawable(Context context, int number) {
        this.context = context;

        rect = new RectF();
        this.borderWidth = Util.dpToPx(context, 1);
        this.outerColor = ThemeHelper.getPrimaryColor();

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(ThemeHelper.getThemeStyle(context));
        textPaint.setTextAlign(Paint.Align.CENTER);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerColor = ThemeHelper.getDefaultColor(context);

        // A count of -1, or any count above 50, gives a textless 12dp dot whose 6dp radius makes
        // it a circle.
        if (number == -1 || number > 50) {
            text = "";
            width = height = Util.dpToPx(context, 12);
            radius = Util.dpToPx(context, 6);
        } else {
            text = String.valueOf(number);
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics()));
            // The width is the text width rounded to the nearest pixel plus 13dp, and the height
            // is the line spacing plus 6dp.
            width = (int) (textPaint.measureText(text, 0, text.length()) + 0.5) + Util.dpToPx(context, 13);
            height = textPaint.getFontMetricsInt(null) + Util.dpToPx(context, 6);
            radius = Util.dpToPx(context, 10);
        }
    }

    public static OutlinedBadgeDrawable create(Context context, int number) {
        // A count of zero yields null, so callers must handle having no badge.
        if (number == 0) {
            return null;
        }
        return new OutlinedBadgeDrawable(context, number);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        RectF rect = this.rect;

        // The outer fill must come first, because the inset inner fill covers all of it except the
        // border band; in the reverse order the inner color would be hidden.
        ringPaint.setColor(outerColor);
        rect.set(bounds);
        canvas.drawRoundRect(rect, radius, radius, ringPaint);

        ringPaint.setColor(innerColor);
        // Each edge moves in by one border width; for example, bounds 0,0,40,24 with a 2px border
        // become 2,2,38,22.
        rect.set(
                bounds.left + borderWidth,
                bounds.top + borderWidth,
                bounds.right - borderWidth,
                bounds.bottom - borderWidth
        );
        canvas.drawRoundRect(rect, radius, radius, ringPaint);

        if (text.length() > 0) {
            // The baseline sits 5dp below the centre so the digits appear vertically centred.
            canvas.drawText(text, 0, text.length(), bounds.centerX(), bounds.centerY() + Util.dpToPx(context, 5), textPaint);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getOpacity() {
        return textPaint.getAlpha();
    }

    @Override
    public void setAlpha(int alpha) {
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        textPaint.setColorFilter(colorFilter);
    }
}
