/*
 * Performs a deferred group send: it builds a GroupMessageRequest from the owning callback's
 * fields, executes it, and reports the result code and the request through
 * EventHandlerBase.sendMsgResult.
 */
package com.velbetro.sayhi;

import app.chat.EventHandlerBase;

import app.request.JsonRequest;

import app.request2.GroupMessageRequest;

class DeferredUploadRunnable implements Runnable {
    final DeferredUploadCallback owner;

    DeferredUploadRunnable(DeferredUploadCallback ownerRef) {
        this.owner = ownerRef;
    }

    public void run() {
        DeferredUploadCallback callbackRef = owner;
        // The session token is read when the task runs, not when it was queued, so a token set by
        // a later login is the one used.
        JsonRequest request = new GroupMessageRequest(callbackRef.context, ServerStub.sessionToken,
                callbackRef.toId, 0, callbackRef.text);
        int resCode = request.execute();
        callbackRef = owner;
        EventHandlerBase.sendMsgResult(callbackRef.context, resCode,
                callbackRef.toId, ServerStub.sessionToken, callbackRef.time,
                callbackRef.text, callbackRef.callback, request);
    }
}
