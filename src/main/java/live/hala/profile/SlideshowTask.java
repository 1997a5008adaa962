/*
 * Holds the shared state of one slideshow: the drawable list, the current and next index arrays,
 * the target view, the handler and the activity. Its run only hands a new FadeStep to the
 * activity's UI thread, and from then on that FadeStep reposts itself.
 */
package live.hala.profile;

import android.os.Handler;
import android.widget.ImageView;

import java.util.List;

// Runs one slideshow step on the UI thread.
class SlideshowTask implements Runnable {
    final List drawables;
    final int[] currentIndex;
    final int[] nextIndex;
    final ImageView imageView;
    final Handler handler;
    final SelfiePreviewActivity activity;

    SlideshowTask(
            final SelfiePreviewActivity activity,
            final List drawables,
            final int[] currentIndex,
            final int[] nextIndex,
            final ImageView imageView,
            final Handler handler) {
        this.activity = activity;
        this.drawables = drawables;
        this.currentIndex = currentIndex;
        this.nextIndex = nextIndex;
        this.imageView = imageView;
        this.handler = handler;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new FadeStep(this));
    }
}
