/*
 * Does the same decode, cache and display work as LoadBitmapTask, but is started as an
 * UpdateListener callback: only action 0 decodes the file at ServerUrls.cacheDir plus path and
 * posts a SetBitmapUpdateRunnable to the activity's UI thread.
 */
package com.velbetro.sayhi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import callback.UpdateListener;

import app.chat.ServerUrls;

import app.util.LogUtil;

class LoadBitmapUpdateListener implements UpdateListener {
    final String path;
    final AppCompatActivity activity;
    final ImageView imageView;
    final boolean applyShadow;
    LoadBitmapUpdateListener(String path, AppCompatActivity activity, ImageView imageView, boolean applyShadow) {
        this.path = path;
        this.activity = activity;
        this.imageView = imageView;
        this.applyShadow = applyShadow;
    }
    @Override
    public void onUpdate(final int action, final Object object) {
        // Any other action code is ignored, and the object argument is never read.
        if (action==0) {
            try {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                // Decoding happens on the thread that calls onUpdate; only the ImageView update is
                // moved to the UI thread.
                Bitmap bitmap = BitmapFactory.decodeFile(ServerUrls.cacheDir + path, options);
                if (bitmap!=null) {
                    ServerStub.cacheBitmap(path, bitmap);
                    activity.runOnUiThread(new SetBitmapUpdateRunnable(this, bitmap));
                }
            }catch (Exception e) {
                LogUtil.logException("Crossing", e);
            }
        }
    }
}
