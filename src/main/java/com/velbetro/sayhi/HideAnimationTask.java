/*
 * Waits 100 ms on the calling thread, then posts a HideAnimationUiTask to the activity's UI thread
 * to hide the view and run the animation.
 */
package com.velbetro.sayhi;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;

class HideAnimationTask implements Runnable {
    final Activity activity;
    final View view;
    final Animation animation;
    HideAnimationTask(Activity activity, View view, Animation animation) {
        this.activity = activity;
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        try{
            // An interrupted sleep or any other exception silently drops the hide.
            Thread.sleep(100);
            activity.runOnUiThread(new HideAnimationUiTask(this));
        }catch (Exception ignored) {
        }
    }
}
