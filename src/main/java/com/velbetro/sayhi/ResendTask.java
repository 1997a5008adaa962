/*
 * Resends a stored message on a worker thread. ChatDataHelper builds a JsonRequest for the message
 * at the given timestamp, the request is executed, and its code goes through
 * ServerStub.handleSendResult. Code 44 instead drops the session through reconnect with a
 * ResendCallback, which re-executes the same request once the pending tasks run.
 */
package com.velbetro.sayhi;

import app.request.JsonRequest;

import app.util.LogUtil;

class ResendTask implements Runnable {
    final ServerStub owner;
    final String userId;
    final long timestamp;
    final boolean includeHistory;

    ResendTask(ServerStub server, String userId, long timestamp, boolean includeHistory) {
        this.owner = server;
        this.userId = userId;
        this.timestamp = timestamp;
        this.includeHistory = includeHistory;
    }

    @Override
    public void run() {
        ServerStub server = owner;
        JsonRequest request = ChatDataHelper.retrieveMsgByTS(server, server.context, ServerStub.sessionToken, ServerStub.getResolver(server), userId, timestamp, includeHistory);
        if (request != null) {
            int resultCode = request.execute();
            // Only code 44 defers the result. A failure inside reconnect is logged and leaves the
            // message status unchanged.
            if (resultCode == 44) {
                try {
                    owner.reconnect(new ResendCallback(this, request));
                } catch (Exception e) {
                    LogUtil.logException("ServStub", e);
                }
            } else {
                ServerStub.handleSendResult(owner, resultCode, userId, timestamp);
            }
        } else {
            LogUtil.logError("ServStub", "in resend: IRequestLine shouldn't be null here!!!");
        }
    }
}
