/*
 * Holds a picture send that sendPic queued while there was no session. When runPendingTasks calls
 * onReady, it posts a DeferredSendRunnable to the shared executor, which uploads with the stored
 * fields.
 */
package com.velbetro.sayhi;

import callback.FetchCallback;

class DeferredSendTask implements FetchCallback {
    final ServerStub owner;
    final String picName;
    final long sendTime;
    final String senderId;
    final TaskCallback callback;

    DeferredSendTask(ServerStub stub, String picPath, long timestamp, String userId, TaskCallback taskCallback) {
        this.owner = stub;
        this.picName = picPath;
        this.sendTime = timestamp;
        this.senderId = userId;
        this.callback = taskCallback;
    }

    @Override
    public void onReady() {
        ServerStub.executor.execute(new DeferredSendRunnable(this));
    }
}
