package common.customview;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Interpolator of the reveal ripple: fast at first, slowing down as it reaches its full size.
 */
public class InterpolatorFactory {

    public static Interpolator create() {
        return new DecelerateInterpolator(2f);
    }
}
