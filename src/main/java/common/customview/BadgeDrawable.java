/*
 * Draws a small rounded badge that shows a count, sized from the number it is given. The static
 * factory builds it, and the constructor fixes width, height and corner radius once. Draw fills a
 * rounded rectangle with the background paint and then centres the digits on it. Intrinsic size
 * comes from those fixed fields, while alpha and color filter reach only the text paint.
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

public class BadgeDrawable extends Drawable {

    private final int width;
    private final int height;
    private final int radius;
    private final Context context;
    private Paint textPaint;
    private Paint backgroundPaint;
    private CharSequence text;

    private BadgeDrawable(Context context, int number) {
        this.context = context;
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(ThemeHelper.getThemeStyle(context));
        textPaint.setTextAlign(Paint.Align.CENTER);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(ThemeHelper.getDefaultColor(context));

        // A count of -1, or any count above 50, gives a textless dot: a 12dp square with a 6dp
        // radius, which draws as a circle.
        if (number == -1 || number > 50) {
            text = "";
            width = height = Util.dpToPx(context, 12);
            radius = Util.dpToPx(context, 6);
        } else {
            text = String.valueOf(number);
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics()));
            // Width is the measured text width rounded to the nearest pixel plus 13dp of padding;
            // for example, text measuring 14.6px gives 15px plus the padding.
            width = (int) (textPaint.measureText(text, 0, text.length()) + 0.5) + Util.dpToPx(context, 13);
            // Height is the font's line spacing plus 6dp of padding.
            height = textPaint.getFontMetricsInt(null) + Util.dpToPx(context, 6);
            radius = Util.dpToPx(context, 10);
        }
    }

    public static BadgeDrawable create(Context context, int number) {
        // A count of zero yields null rather than a badge, so callers must handle having no
        // drawable.
        if (number == 0) {
            return null;
        }
        return new BadgeDrawable(context, number);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        // If the bounds are empty in either dimension, this falls back to a square of twice the
        // radius around the bounds' centre; otherwise the badge fills the bounds.
        RectF rect = (bounds.width() == 0 || bounds.height() == 0) ?
                new RectF(bounds.centerX() - radius, bounds.centerY() - radius, bounds.centerX() + radius, bounds.centerY() + radius) : new RectF(bounds);

        canvas.drawRoundRect(rect, radius, radius, backgroundPaint);
        if (text.length() > 0) {
            // The y argument of drawText is the baseline, so it sits 5dp below the vertical centre
            // to keep the digits visually centred.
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
