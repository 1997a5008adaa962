/*
 * Saves a picked picture off the UI thread through Util.savePictureNamed, and only when a path
 * comes back does it pass that path to the activity for upload.
 */
package com.velbetro.sayhi;

import android.net.Uri;

import app.util.Util;

class UriLoadTask implements Runnable {
    final ChatActivity activity;
    final Uri uri;

    UriLoadTask(ChatActivity chatActivity, Uri uri) {
        this.activity = chatActivity;
        this.uri = uri;
    }

    @Override
    public void run() {
        final String savedPath = Util.savePictureNamed(this.activity, this.uri, true);
        if (savedPath != null) {
            ChatActivity.sendReceivedUri(this.activity, savedPath);
        }
    }
}
