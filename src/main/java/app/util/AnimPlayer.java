package app.util;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;

import callback.UpdateListener;

/**
 * Plays one animation of a config that AnimationLoader reads: its frames in an ImageView and its
 * view animation on the same view.
 */
public class AnimPlayer {
    private final Activity activity;

    public AnimPlayer(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param loop     repeat until the view is gone, else play once, hide the view and report 0
     * @return false when the package's config is not there yet (a plug-in's config is then
     * downloaded for a later try) or holds no animation of that name
     */
    public boolean play(final String name, final View target, Activity host, String packageName,
                        final boolean loop, final UpdateListener listener) {
        final AnimationLoader loader = new AnimationLoader(host == null ? activity : host, packageName);
        final String config = loader.loadJsonAsync();
        if (config == null || config.length() == 0) {
            return false;
        }
        final AnimationDrawable frames = loader.getFrameAnimation(name, true);
        final AnimationSet set = loader.getViewAnimation(name);
        if (frames == null && set == null) {
            return false;
        }
        target.setVisibility(View.VISIBLE);
        if (frames != null) {
            frames.setOneShot(!loop);
            ((ImageView) target).setImageDrawable(frames);
            frames.start();
        }
        if (set != null) {
            set.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (loop) {
                        target.startAnimation(set);
                    } else {
                        done(target, frames, listener);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            target.startAnimation(set);
        } else if (!loop) {
            int duration = 0;
            for (int i = 0; i < frames.getNumberOfFrames(); i++) {
                duration += frames.getDuration(i);
            }
            target.postDelayed(() -> done(target, frames, listener), duration);
        }
        return true;
    }

    private static void done(View target, AnimationDrawable frames, UpdateListener listener) {
        if (frames != null) {
            frames.stop();
        }
        target.setVisibility(View.GONE);
        if (listener != null) {
            listener.onUpdate(0, null);
        }
    }
}
