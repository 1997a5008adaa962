/*
 * Handles an upload status on the UI thread. It always dismisses the waiting dialog shown before
 * the upload and logs the code first.
 */
package com.velbetro.sayhi.profile;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.ServerStub;

import live.hala.R;

import app.util.LogUtil;
import app.util.Util;

/**
 * Runnable to handle upload result on the main thread.
 */
class UploadResultRunnable implements Runnable {

    UploadResultRunnable(final UploadCallback callback, final int statusCode) {
        this.callback = callback;
        this.code = statusCode;
    }

    @Override
    public void run() {
        try {
            ChatDataHelper.dismissWaitingDialog();
            LogUtil.logInfo("MyProfileActivity", "upload result:" + code);
            // Status 0 logs ServerStub.lastMessageText and refreshes the presenter; 19235 and 103
            // show the network and connection toasts; any other code only closes the dialog.
            switch (code) {
                case 0:
                    LogUtil.logInfo("MyProfileActivity", "selfie link:" + ServerStub.lastMessageText);
                    MyProfileActivity.getPresenter(callback.profileActivity).refresh(true, false);
                    break;
                case 19235:
                    Util.showLongToastRes(callback.activity, R.string.error_network_not_available);
                    break;
                case 103:
                    Util.showLongToastRes(callback.activity, R.string.error_not_connected);
                    break;
            }
        } catch (final Exception e) {
            (e).printStackTrace();
        }
    }

    final UploadCallback callback;
    final int code;
}
