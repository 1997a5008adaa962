/*
 * Runs a queued picture upload on a worker thread by handing its DeferredSendTask's fields to
 * ServerStub.doSendPic, which uploads and reports the result.
 */
package com.velbetro.sayhi;

class DeferredSendRunnable implements Runnable {
    final DeferredSendTask task;

    DeferredSendRunnable(DeferredSendTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        DeferredSendTask deferred = this.task;
        ServerStub.doSendPic(deferred.owner, deferred.picName, deferred.sendTime, deferred.senderId, deferred.callback);
    }
}
