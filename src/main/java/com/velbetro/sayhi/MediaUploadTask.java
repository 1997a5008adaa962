/*
 * Saves a picked picture on the thread started by uploadMedia and, only when Util returns a path,
 * hands it with the activity's group id and update callback to the group manager's handleAck.
 */
package com.velbetro.sayhi;

import android.net.Uri;

import app.util.Util;

class MediaUploadTask implements Runnable {
    private final Uri uri;
    private final ChatGroupActivity activity;

    MediaUploadTask(ChatGroupActivity activity, Uri uri) {
        super();
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public void run() {
        String path = Util.savePictureNamed(activity, uri, true);
        if (path != null)
            ChatGroupActivity.getGroupManager(activity).handleAck(activity.group.getGroupId(), path, ChatGroupActivity.getUpdateCallback(activity));
    }
}
