/*
 * Forwards every upload status, success or failure, to the UI thread as an UploadResultRunnable,
 * keeping one activity for the presenter refresh and one for toasts.
 */
package com.velbetro.sayhi.profile;

import android.app.Activity;

import callback.UpdateListener;

/**
 * Callback after avatar upload completes.
 */
class UploadCallback implements UpdateListener {

    UploadCallback(final MyProfileActivity profileActivity , final Activity activity) {
        this.profileActivity = profileActivity;
        this.activity = activity;
    }

    @Override
    public void onUpdate(final int status, final Object object) {
        profileActivity.runOnUiThread(new UploadResultRunnable(this , status));
    }

    final MyProfileActivity profileActivity;
    final Activity activity;
}
