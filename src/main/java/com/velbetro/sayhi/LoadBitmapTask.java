/*
 * Decodes an image file at ServerUrls.cacheDir plus the given path, stores it through
 * ServerStub.cacheBitmap, and posts a SetBitmapRunnable so the ImageView is updated on the
 * activity's UI thread. Decoding runs on whatever thread runs this task; only the view update
 * moves to the UI thread.
 */
package com.velbetro.sayhi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.chat.ServerUrls;

import app.util.LogUtil;

class LoadBitmapTask implements Runnable {
    final String path;
    final AppCompatActivity activity;
    final ImageView imageView;
    final boolean applyShadow;

    LoadBitmapTask(String path, AppCompatActivity activity, ImageView imageView, boolean applyShadow) {
        this.path = path;
        this.activity = activity;
        this.imageView = imageView;
        this.applyShadow = applyShadow;
    }

    @Override
    public void run() {
        try{
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel and has no alpha, halving memory compared with
            // ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeFile(ServerUrls.cacheDir + path, options);
            // decodeFile returns null when the file cannot be decoded, and then nothing is cached
            // or shown.
            if (bitmap!=null) {
                ServerStub.cacheBitmap(path, bitmap);
                activity.runOnUiThread(new SetBitmapRunnable(this, bitmap));
            }
        }catch (Exception e) {
            LogUtil.logException("Crossing", e);
        }
    }
}
