package app.util;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.AnimationSet;
import android.widget.ImageView;

import callback.UpdateListener;

/**
 * Plays one animation of a stamp plug-in in a view: its frames and, when the plug-in's config
 * gives one, its view animation. The config comes through AnimationLoader (the installed plug-in,
 * or the copy downloaded from the CDN).
 */
public class AnimPlayer {

    private final Activity activity;

    public AnimPlayer(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns false when the plug-in's config is not there yet (its download then starts) or has
     * no such animation. Otherwise the animation starts and listener gets 0 and the name once one
     * pass has played, unless host is finishing by then.
     */
    public boolean play(final String name, View target, final Activity host, String packageName,
                        boolean reset, final UpdateListener listener) {
        final AnimationLoader loader = new AnimationLoader(activity, packageName);
        if (loader.loadJsonAsync() == null) {
            return false;
        }
        final AnimationDrawable frames = loader.getFrameAnimation(name, reset);
        if (frames == null) {
            return false;
        }
        final AnimationSet moves = loader.getViewAnimation(name);
        if (target instanceof ImageView) {
            ((ImageView) target).setImageDrawable(frames);
        } else {
            target.setBackground(frames);
        }
        frames.start();
        long duration = 0;
        for (int i = 0; i < frames.getNumberOfFrames(); i++) {
            duration += frames.getDuration(i);
        }
        if (moves != null) {
            target.startAnimation(moves);
            duration = Math.max(duration, moves.computeDurationHint());
        }
        if (listener != null) {
            target.postDelayed(() -> {
                if (!host.isFinishing()) {
                    listener.onUpdate(0, name);
                }
            }, duration);
        }
        return true;
    }
}
