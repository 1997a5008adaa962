/*
 * On the UI thread, makes the task's view invisible and starts its animation; any exception is
 * swallowed.
 */
package com.velbetro.sayhi;

import android.view.View;

class HideAnimationUiTask implements Runnable {
    final HideAnimationTask task;
    HideAnimationUiTask(HideAnimationTask task) {
        this.task = task;
    }
    @Override
    public void run() {
        try {
            task.view.setVisibility(View.INVISIBLE);
            task.view.startAnimation(task.animation);
        } catch (Exception ignored) {}
    }
}
