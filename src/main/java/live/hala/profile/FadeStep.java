/*
 * Performs each slideshow frame from the state held by its SlideshowTask, including the two
 * single-element index arrays it shares with that task. After the first run it keeps the slideshow
 * going by reposting itself on the task's handler.
 */
package live.hala.profile;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

// Crossfades from the current drawable to the next one and schedules the following step.
class FadeStep implements Runnable {
    final SlideshowTask task;

    FadeStep(final SlideshowTask task) {
        this.task = task;
    }
    @Override
    public void run() {
        // The casts are needed because the task's list is raw; both indices are in range because
        // they wrap below.
        final Drawable a = (Drawable) task.drawables.get(task.currentIndex[0]);
        final Drawable b = (Drawable) task.drawables.get(task.nextIndex[0]);
        Drawable[] array = new Drawable[]{
                a,
                b
        };

        TransitionDrawable transitionDrawable = new TransitionDrawable(array);
        transitionDrawable.setCrossFadeEnabled(true);
        task.imageView.setImageDrawable(transitionDrawable);
        // The 100 ms fade takes half of each 200 ms period, so each image then stays fully shown
        // for about 100 ms.
        transitionDrawable.startTransition(100);

        task.currentIndex[0]++;
        task.nextIndex[0]++;

        // Wrapping keeps next one step ahead of current, modulo the size: with 3 drawables,
        // current 2 and next 0 become 0 and 1.
        if (task.nextIndex[0] == task.drawables.size()) {
            task.nextIndex[0] = 0;
        }
        if (task.currentIndex[0] == task.drawables.size()) {
            task.currentIndex[0] = 0;
        }

        // Posts itself rather than the task, so later steps run on the handler's thread without
        // going through runOnUiThread.
        task.handler.postDelayed(this, 200);
    }
}
