/*
 * Cross-fades a new drawable over whatever the view adapter currently shows, using a two-layer
 * TransitionDrawable started for the configured duration.
 */
package transition;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

/**
 * A {@link Transition} that produces a {@link TransitionDrawable} fading between the previous
 * {@link Drawable} in the {@link Transition.ViewAdapter} and the current resource.
 */
public class CrossFadeTransition implements Transition {
    private final int duration;
    private final boolean crossFadeEnabled;

    public CrossFadeTransition(int duration, boolean crossFadeEnabled) {
        this.duration = duration;
        this.crossFadeEnabled = crossFadeEnabled;
    }

    @Override
    public boolean transition(Object current, ViewAdapter adapter) {
        // Current must be a Drawable; any other type throws ClassCastException.
        return crossFade((Drawable)current, adapter);
    }
    public boolean crossFade(Drawable current, ViewAdapter adapter) {
        Drawable previous = adapter.getCurrentDrawable();
        // When the view is empty, the fade starts from a transparent layer.
        if (previous == null) {
            previous = new ColorDrawable(Color.TRANSPARENT);
        }

        TransitionDrawable result = new TransitionDrawable(new Drawable[] { previous, current });
        result.setCrossFadeEnabled(crossFadeEnabled);
        result.startTransition(duration);
        adapter.setDrawable(result);
        // Returns true to report that this transition set the view's drawable itself.
        return true;
    }
}
