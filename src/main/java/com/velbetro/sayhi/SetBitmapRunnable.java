/*
 * On the UI thread, puts the bitmap decoded by a LoadBitmapTask into that task's ImageView and,
 * when the task asks for it, applies the toolbar shadow to its activity; failures are logged, not
 * rethrown.
 */
package com.velbetro.sayhi;

import android.graphics.Bitmap;

import app.theme.ThemeHelper;

import app.util.LogUtil;

class SetBitmapRunnable implements Runnable {
    final LoadBitmapTask task;
    final Bitmap bitmap;
    SetBitmapRunnable(LoadBitmapTask task, Bitmap bitmap) {
        this.task = task;
        this.bitmap = bitmap;
    }
    @Override
    public void run() {
        try{
            task.imageView.setImageBitmap(bitmap);
            if (task.applyShadow) ThemeHelper.setToolbarShadow(task.activity);
        }catch (Exception e) {
            LogUtil.logException("Crossing", e);
        }
    }
}
