/*
 * Background task behind submitBuddyRequest. After network and login checks, it executes the
 * storage request the application object creates for the account. It then clears that account's
 * chat history, stores the returned sync version, and hands its type bits to LoginFinishRunnable
 * on the UI thread.
 */
package com.velbetro.sayhi;

import android.app.Activity;

import app.chat.MessageParser;

import app.request.JsonRequest;

import chat.model.Buddy;

import app.util.Util;

import live.hala.Tracking;

class LoginRunnable implements Runnable {
    final IMWrapper owner;
    final Activity activity;
    final TaskCallback.TaskCallbackStub callback;
    final String account;

    LoginRunnable(IMWrapper ownerRef, Activity ctx,
                  TaskCallback.TaskCallbackStub cb, String acct) {
        this.owner = ownerRef;
        this.activity = ctx;
        this.callback = cb;
        this.account = acct;
    }

    public void run() {
        try {
            // Network is checked before login, and both failure codes reach the callback on the
            // executor thread.
            if (!Util.isNetworkConnected(activity)) {
                callback.onTaskResult(19235, null);
                return;
            }
            if (!IMWrapper.isLoggedIn()) {
                callback.onTaskResult(103, null);
                return;
            }
            JsonRequest request = ((Tracking) activity.getApplicationContext()).createStorage(activity, account);
            int code = request.execute();
            if (code == 0) {
                ChatDataHelper.clearChatHistory(activity, account);
                Buddy user = ServerStub.getUserCached(activity.getContentResolver(), account, false);
                ServerStub.syncVersion = request.json.getLong("j");
                final int typeBits = MessageParser.extractTypeBits(ServerStub.syncVersion);
                activity.runOnUiThread(new LoginFinishRunnable(this, typeBits));
                // Success is reported only when the account resolves to a cached user; otherwise
                // the callback gets nothing on this path.
                if (user != null && callback != null) {
                    try {
                        callback.onTaskResult(0, null);
                    } catch (Exception ignore) {
                    }
                }
            } else {
                // Failure codes are forwarded unchanged, and only when a callback exists.
                if (callback == null) {
                    return;
                }
                try {
                    callback.onTaskResult(code, null);
                } catch (Exception ignore) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
