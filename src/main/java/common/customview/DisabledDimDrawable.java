/*
 * Wraps one drawable in a single-layer LayerDrawable that reacts to view state: it applies a color
 * filter while the view is enabled and pressed, and lowers its alpha while disabled. isStateful
 * returning true makes views pass their state changes in, and onStateChange reads them.
 */
package common.customview;

import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class DisabledDimDrawable extends LayerDrawable
{
    protected ColorFilter disabledColorFilter = new LightingColorFilter(0xFFCCCCCC, 0x00000001);
    /**
     * Alpha set while disabled, on the 0–255 scale.
     */
    protected int disabledAlpha = 100;

    public DisabledDimDrawable(Drawable d)
    {
        super(new Drawable[] {d});
    }

    @Override
    public boolean isStateful()
    {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] states)
    {
        // Both flags start false and are set only when their attribute appears in the array, so an
        // empty state array is treated as disabled.
        boolean enabled = false;
        boolean pressed = false;

        for (int state : states)
        {
            if (state == android.R.attr.state_enabled)
            {
                enabled = true;
            }
            else if (state == android.R.attr.state_pressed)
            {
                pressed = true;
            }
        }

        // pressed: darken; disabled: fade out
        if(enabled && pressed) {
            setColorFilter(disabledColorFilter);
        } else if(!enabled) {
            setColorFilter(null);
            setAlpha(disabledAlpha);
        }else {
            setColorFilter(null);
        }

        invalidateSelf();

        // The filter and alpha have already been applied and the redraw requested, so the base
        // class then handles the state for its layer.
        return super.onStateChange(states);
    }
}
