/*
 * Continues a resend after the session was dropped. ServerStub.reconnect queues this callback to
 * run with the pending tasks. When it runs, it executes the same JsonRequest again and ignores the
 * code and result it is given.
 */
package com.velbetro.sayhi;

import app.request.JsonRequest;

class ResendCallback extends TaskCallback.TaskCallbackStub {
    final ResendTask task;
    final JsonRequest request;

    ResendCallback(ResendTask task, JsonRequest request) {
        this.task = task;
        this.request = request;
    }

    @Override
    public void onTaskResult(int code, String result) {
        int resultCode = this.request.execute();
        // Code 555 sets the message to status 4 and broadcasts the long under "d" in the response
        // as the error text. Any other code goes through the normal send-result handling.
        if (resultCode == 555) {
            try {
                ChatDataHelper.updateMessageStatus(ServerStub.getResolver(this.task.owner), this.task.userId, (short) 4, this.task.timestamp);
                long postTime = this.request.json.getLong("d");
                ServerStub.messageHandler.broadcastErrorCode(resultCode, "" + postTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ServerStub.handleSendResult(this.task.owner, resultCode, this.task.userId, this.task.timestamp);
        }

    }
}
