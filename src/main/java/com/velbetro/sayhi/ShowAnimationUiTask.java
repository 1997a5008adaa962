/*
 * On the UI thread, makes the task's view visible and starts its animation; any exception is
 * swallowed.
 */
package com.velbetro.sayhi;

import android.view.View;

class ShowAnimationUiTask implements Runnable {
    final ShowAnimationTask task;
    ShowAnimationUiTask(ShowAnimationTask task) {
        this.task = task;
    }
    @Override
    public void run() {
        try {
            task.view.setVisibility(View.VISIBLE);
            task.view.startAnimation(task.animation);
        } catch (Exception ignored) {}
    }
}
