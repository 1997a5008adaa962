/*
 * Waits 100 ms on the calling thread, then posts a ShowAnimationUiTask to the activity's UI thread
 * to show the view and run the animation.
 */
package com.velbetro.sayhi;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;

class ShowAnimationTask implements Runnable {
    final Activity activity;
    final View view;
    final Animation animation;
    ShowAnimationTask(Activity activity, View view, Animation animation) {
        this.activity = activity;
        this.view = view;
        this.animation = animation;
    }
    @Override
    public void run() {
        try {
            // An interrupted sleep or any other exception silently drops the show.
            Thread.sleep(100L);
            activity.runOnUiThread(new ShowAnimationUiTask(this));
        } catch (Exception ignored) {}
    }
}
