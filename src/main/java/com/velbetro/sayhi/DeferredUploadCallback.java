/*
 * Holds the arguments of a group message send that was queued while logged out. When the
 * pending-task queue calls onReady, the send moves to a DeferredUploadRunnable on the shared
 * executor.
 */
package com.velbetro.sayhi;

import android.content.Context;

import callback.FetchCallback;
import listener.SendCallback;

class DeferredUploadCallback implements FetchCallback {
    final IMWrapper owner;
    final Context context;
    final String toId;
    final String text;
    /**
     * sendImage passes the inserted message row id here, not a clock time.
     */
    final long time;
    final SendCallback callback;

    DeferredUploadCallback(IMWrapper ownerRef,
                           Context ctx, String id, String msg, long ts, SendCallback cb) {
        this.owner = ownerRef;
        this.context = ctx;
        this.toId = id;
        this.text = msg;
        this.time = ts;
        this.callback = cb;
    }

    @Override
    public void onReady() {
        ServerStub.executor.execute(new DeferredUploadRunnable(this));
    }
}
