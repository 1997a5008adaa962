/*
 * On the UI thread, puts the bitmap decoded by a LoadBitmapUpdateListener into its ImageView and,
 * when the listener asks for it, applies the toolbar shadow to its activity; failures are logged,
 * not rethrown.
 */
package com.velbetro.sayhi;

import android.graphics.Bitmap;

import app.theme.ThemeHelper;

import app.util.LogUtil;

class SetBitmapUpdateRunnable implements Runnable {
    final LoadBitmapUpdateListener task;
    final Bitmap bitmap;
    SetBitmapUpdateRunnable(LoadBitmapUpdateListener task, Bitmap bitmap) {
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
